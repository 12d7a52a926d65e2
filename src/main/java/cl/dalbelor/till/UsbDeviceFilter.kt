/*
 * Reads the bundled device_filter XML, turns each usb-device element's attributes into a
 * name-to-value map, and passes the list to UsbPrinterRules.fromFilterEntries.
 */
package cl.dalbelor.till

import android.content.res.Resources
import org.xmlpull.v1.XmlPullParser

object UsbDeviceFilter {
    fun load(resources: Resources): UsbPrinterRules {
        val entries = buildList {
            resources.getXml(R.xml.device_filter).use { parser ->
                while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "usb-device") {
                        val entry = mutableMapOf<String, String>()
                        for (index in 0 until parser.attributeCount) {
                            entry[parser.getAttributeName(index)] = parser.getAttributeValue(index)
                        }
                        add(entry)
                    }
                    // next() runs after every event, including matched tags, so the loop always
                    // advances to END_DOCUMENT.
                    parser.next()
                }
            }
        }
        return UsbPrinterRules.fromFilterEntries(entries)
    }
}
