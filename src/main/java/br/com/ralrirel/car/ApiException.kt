package br.com.ralrirel.car

/**
 * A refusal from the server; its message is shown to the driver as is.
 */
class ApiException(message: String) : Exception(message)
