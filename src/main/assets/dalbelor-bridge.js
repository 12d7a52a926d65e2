// Page-side bridge over the DalbelorNative object, injected at document start by NativeBridge.
//
//   dalbelor.version, dalbelor.scanner   the app's version and whether this device has a scanner
//   dalbelor.call(op, fields)            sends {id, op, ...fields}; the promise resolves with the
//                                        reply's result or rejects with its error ({code})
//                                        e.g. call("print", {printer, bytes}), call("device.info", {args: {}})
//   dalbelor.onScan(listener)            subscribes to scans; listener({code, source})
//   dalbelor.offScan(listener)           unsubscribes when the last listener goes
//
// Self-update: when an update is waiting, the app dispatches a "dalbelor:update" event on window
// with detail {requestId}. The page answers with
//   dalbelor.call("update.guard", {args: {ready, busy, language: "zh" | "es", requestId}})
// and it sends the same report without requestId whenever its state changes, and more often than
// every 15 s: an install goes ahead only on a report at most 15 s old (UpdateSafety).
(function () {
  "use strict";
  var native = window.DalbelorNative;
  if (!native || window.dalbelor) return;
  var pending = {};
  var scanListeners = [];
  var next = 0;

  function receive(event) {
    var message;
    try { message = JSON.parse(event.data); } catch (e) { return; }
    if (!message) return;
    if (message.event === "scan") {
      scanListeners.slice().forEach(function (listener) { listener(message.data); });
      return;
    }
    var waiter = pending[message.id];
    if (!waiter) return;
    delete pending[message.id];
    if (message.ok) waiter.resolve(message.result); else waiter.reject(message.error);
  }

  if (typeof native.addEventListener === "function") native.addEventListener("message", receive);
  else window.addEventListener("DalbelorNative", receive);

  function call(op, fields) {
    return new Promise(function (resolve, reject) {
      var id = "p" + (++next);
      var request = { id: id, op: op };
      for (var key in fields) request[key] = fields[key];
      pending[id] = { resolve: resolve, reject: reject };
      native.postMessage(JSON.stringify(request));
    });
  }

  window.dalbelor = {
    version: __DALBELOR_VERSION_JSON__,
    scanner: __DALBELOR_SCANNER__,
    call: call,
    onScan: function (listener) {
      scanListeners.push(listener);
      return scanListeners.length === 1 ? call("subscribe", { event: "scan" }) : Promise.resolve({ ok: true });
    },
    offScan: function (listener) {
      scanListeners = scanListeners.filter(function (other) { return other !== listener; });
      return scanListeners.length === 0 ? call("unsubscribe", { event: "scan" }) : Promise.resolve({ ok: true });
    }
  };
})();
