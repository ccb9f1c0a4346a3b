/*
 * Body of the delivered request, holding the code that the server validates.
 */
package br.com.ralvavan

data class ErpDeliverData(val delivery_code: String)
