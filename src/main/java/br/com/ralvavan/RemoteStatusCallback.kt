/*
 * Bridges a Retrofit callback to a suspended coroutine, resuming it with the status from the
 * response body. An error response, a missing body and a network failure all resume it with null.
 */
package br.com.ralvavan

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoteStatusCallback(
    private val cont: CancellableContinuation<String?>
) : Callback<DriverMeResponse> {
    override fun onResponse(call: Call<DriverMeResponse>, response: Response<DriverMeResponse>) {
        val s = response.body()?.status
        cont.resume(s)
    }

    override fun onFailure(call: Call<DriverMeResponse>, t: Throwable) {
        cont.resume(null)
    }
}
