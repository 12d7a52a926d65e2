// Stand-in for androidx.webkit (not served by Maven Central): a message's text, as the page posted it.
package androidx.webkit

class WebMessageCompat(val data: String?)
