package tasks

import auth.CredentialSession
import credentials.ClearCallback
import kotlin.jvm.internal.Ref
import results.FailureResult
import signin.SignInClient

/**
 * Tells [callback] that a clear finished; kind 0 is its only kind.
 */
class CallbackTask(kind: Int, private val callback: ClearCallback) : Runnable {

    override fun run() {
        // A clear carries no value, so the callback always gets null.
        callback.onResult(null)
    }
}

/**
 * Delivers [input] to the callback of [owner]: kind 2 hands a result to a session, 3 a ref's error to a
 * session, 4 a failure's error to a session, and any other kind an error to a sign-in client.
 */
class DeliveryTask(private val kind: Int, private val owner: Any, private val input: Any?) : Runnable {

    override fun run() {
        when (kind) {
            // An owner or input of another type than the kind expects throws ClassCastException.
            2 -> (owner as CredentialSession).callback.onResult(input)
            // The ref's element must be a Throwable or null, or the cast throws.
            3 -> (owner as CredentialSession).callback.onError((input as Ref.ObjectRef<*>).element as Throwable?)
            4 -> (owner as CredentialSession).callback.onError((input as FailureResult).error)
            else -> (owner as SignInClient).callback.onError(input as Throwable?)
        }
    }
}
