/*
 * Wraps a single status string as the request's only field.
 */
package br.com.ralvavan

data class DriverStatusRequest(val status: String)
