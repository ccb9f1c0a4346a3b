/*
 * Holds a delivery count defaulting to zero and a km_today value defaulting to null.
 */
package br.com.ralvavan

data class DriverStatsToday(
  val deliveries_count: Int = 0,
  val km_today: Double? = null
)
