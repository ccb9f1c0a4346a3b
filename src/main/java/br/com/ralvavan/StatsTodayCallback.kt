/*
 * Puts today's stats into Compose state when the request succeeds and leaves the previous value
 * untouched otherwise.
 */
package br.com.ralvavan

import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StatsTodayCallback(
    private val statsToday: MutableState<DriverStatsToday?>
) : Callback<DriverStatsToday> {
    override fun onResponse(call: Call<DriverStatsToday>, response: Response<DriverStatsToday>) {
        // A successful response with an empty body still sets the state to null.
        if (response.isSuccessful) {
            statsToday.value = response.body()
        }
    }

    override fun onFailure(call: Call<DriverStatsToday>, t: Throwable) {
        // silent
    }
}
