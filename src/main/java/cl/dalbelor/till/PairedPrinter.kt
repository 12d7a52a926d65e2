package cl.dalbelor.till

internal data class PairedPrinter(val deviceName: String, val address: String, val major: Int) {
    /**
     * For example, "AA:BB:CC:DD:EE:FF" gives "EE:FF".
     */
    val suffix: String get() = address.takeLast(5)

    val name: String
        get() {
            // The label is capped so that it plus this suffix stays within 253 characters.
            val suffix = " (${this.suffix})"
            // Truncation may split a surrogate pair, so dangling high surrogates are dropped.
            val label = deviceName.filterNot(Char::isISOControl).trim().ifEmpty { "打印机" }.take(253 - suffix.length).trimEnd()
                .dropLastWhile(Char::isHighSurrogate)
            return "蓝牙 $label$suffix"
        }
}
