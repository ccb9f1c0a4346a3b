/*
 * Describes one queued order, where every field except id may be null.
 */
package br.com.ralvavan

data class QueueOrderItem(
    val id: String,
    val order_index: Int?,
    val customer_name: String?,
    val address_neighborhood: String?,
    val total: Int?
)
