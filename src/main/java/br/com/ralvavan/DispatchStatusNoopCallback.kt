/*
 * Ignores both the response and the failure of a status update whose outcome the caller does not
 * act on.
 */
package br.com.ralvavan

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DispatchStatusNoopCallback : Callback<ErpSimpleResponse> {
    override fun onResponse(call: Call<ErpSimpleResponse>, resp: Response<ErpSimpleResponse>) {}
    override fun onFailure(call: Call<ErpSimpleResponse>, t: Throwable) {}
}
