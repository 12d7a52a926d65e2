/*
 * Builds the filter and intent for USB permission replies, both keyed on the dalbelor-usb scheme
 * and permission authority.
 */
@file:JvmName("UsbPrinterServiceKt")

package cl.dalbelor.till

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

fun usbPermissionFilter(action: String): IntentFilter =
    IntentFilter(action).apply {
        addDataScheme("dalbelor-usb")
        addDataAuthority("permission", null)
    }

fun usbPermissionIntent(context: Context, action: String, session: String, token: Int): Intent =
    Intent(action)
        .setPackage(context.packageName)
        .setData(Uri.parse("dalbelor-usb://permission/$session/$token"))
        .putExtra("session", session)
        .putExtra("requestToken", token)
