package credentials

/**
 * What sessions and clients deliver a credential result or failure to.
 */
interface CredentialCallback {

    fun onResult(result: Any?)

    /**
     * Gets the failure, which may be null when the result carried none.
     */
    fun onError(error: Throwable?)
}

/**
 * Told when a clear-credential request is done.
 */
fun interface ClearCallback {

    fun onResult(result: Any?)
}

class CredentialResponse(val credential: Any?)

class CredentialError(message: String?) : Exception(message)
