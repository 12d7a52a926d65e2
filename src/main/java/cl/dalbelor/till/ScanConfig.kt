package cl.dalbelor.till

data class ScanConfig(
  val action: String = DEFAULT_ACTION,
  val key: String = "data",
) {
  companion object {
    const val DEFAULT_ACTION = "cl.dalbelor.scanner.SCAN"

    // Accepts 1 to 256 characters, none of them whitespace or control characters.
    fun valid(value: String) = value.length in 1..256 && value.none { it.isWhitespace() || it.isISOControl() }
  }
}
