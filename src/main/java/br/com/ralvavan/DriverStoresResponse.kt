/*
 * Pairs a list of StoreOption entries with current_loja_id, which may be null.
 */
package br.com.ralvavan

data class DriverStoresResponse(
  val current_loja_id: String?,
  val stores: List<StoreOption>
)
