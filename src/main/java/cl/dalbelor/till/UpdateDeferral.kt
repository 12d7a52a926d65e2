package cl.dalbelor.till

data class UpdateDeferral(val version: Long, val day: String) {
  // Suppresses only the deferred version, and only on the same day.
  fun suppress(candidate: Long, today: String) = candidate == version && today == day
}
