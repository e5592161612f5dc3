package auth

import credentials.CredentialCallback
import java.util.concurrent.Executor
import results.SuccessResult

/**
 * A credential request in flight; what it yields reaches [callback] on [executor].
 */
class CredentialSession(private val executor: Executor, val callback: CredentialCallback) {

    /**
     * The executor is private; callers reach it only through this accessor.
     */
    fun callbackExecutor(): Executor = executor
}

/**
 * Hands the value of [result] to the session's callback; kind 1 is its only kind.
 */
class ResultTask(private val session: CredentialSession, private val result: SuccessResult, kind: Int) : Runnable {

    override fun run() {
        // The callback gets the unwrapped value, never the SuccessResult itself.
        session.callback.onResult(result.value)
    }
}
