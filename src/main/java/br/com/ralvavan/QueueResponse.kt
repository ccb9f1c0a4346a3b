/*
 * Holds pending and ready counts plus the ready orders list, all defaulting to zero or empty.
 */
package br.com.ralvavan

data class QueueResponse(
    val pending: Int = 0,
    val ready: Int = 0,
    val orders_ready: List<QueueOrderItem> = emptyList()
)
