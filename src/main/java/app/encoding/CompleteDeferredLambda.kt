/*
 * Hands a captured authentication result to the authenticator's pending deferred once an optional
 * job has finished. It logs an error instead when nothing is pending.
 */
package app.encoding

import android.util.Log
import com.adyen.authentication.AuthenticationResult
import kotlinx.coroutines.Job

class CompleteDeferredLambda(
    private val job: Job?,
    private val handler: PasskeyAuthenticator,
    private val authResult: AuthenticationResult,
) {
    suspend operator fun invoke() {
        job?.join()

        val pendingResult = handler.pendingResult
        if (pendingResult != null) {
            pendingResult.complete(authResult)
        } else {
            Log.e(PasskeyAuthenticator.logTag, "NO DEFERRED on handleCreateCredentialResult")
        }
    }
}
