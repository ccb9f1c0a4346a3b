/*
 * Ignores both the response and the failure of a request whose outcome the caller does not act on.
 */
package br.com.ralvavan

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EntregaStatusNoopCallback : Callback<ErpSimpleResponse> {
    override fun onResponse(call: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
    override fun onFailure(call: Call<ErpSimpleResponse>, t: Throwable) {}
}
