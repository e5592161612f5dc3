package signin

import credentials.CredentialCallback
import java.util.concurrent.Executor
import results.PendingResult

/**
 * A sign-in client; what it yields reaches [callback] on [executor].
 */
class SignInClient(val executor: Executor, val callback: CredentialCallback)

/**
 * Hands the value of [result] to the client's callback; kind 1 is its only kind.
 */
class ClientTask(private val client: SignInClient, private val result: PendingResult, kind: Int) : Runnable {

    override fun run() {
        // Delivers the pending result's value unwrapped; client errors go through DeliveryTask.
        client.callback.onResult(result.value)
    }
}
