/*
 * Tests the callback-based Java facade: each call hands its result to a callback, which here
 * stores it in a shared AtomicReference that the helpers poll and reset. Calls that launch the
 * authenticator are answered through SystemStandIn once the new launch is seen. A host destroyed
 * before the answer must leave the reference empty.
 */
package com.adyen.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import stubs.SystemStandIn;

@RunWith(RobolectricTestRunner.class)
public class JavaFacadeTest {

    private final ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
    private final FragmentActivity activity = host.get();
    private final AdyenAuthenticationJava authentication = new AdyenAuthenticationJava(activity);
    /**
     * Holds the one pending result; both callback types write here, so each result must be read
     * before the next call.
     */
    private final AtomicReference<Object> received = new AtomicReference<>();
    private final AdyenAuthenticationJava.AuthenticationResultCallback onResult = received::set;
    private final AdyenAuthenticationJava.HasCredentialCallback onChecked = received::set;

    @Before
    public void secureDevice() {
        host.start().resume();
        TestHostKt.clearStoredCredentials();
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    private Object callback() {
        TestHostKt.idleUntil(() -> received.get() != null);
        // getAndSet clears the slot, so the next call's result is not mistaken for this one; a
        // call that never answers ends in idleUntil's timeout.
        return received.getAndSet(null);
    }

    /** The result of a call that launches the authenticator, once the stand-in system answers it. */
    private Object answeredCallback(Runnable call) {
        // Compared by identity with the request seen before the call, so the wait ends only on a
        // new launch, not on an earlier one still recorded.
        ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
        call.run();
        TestHostKt.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
        SystemStandIn.answerLastLaunch(activity);
        return callback();
    }

    @Test
    public void everyCallDeliversItsResultToItsCallback() {
        // isAvailable launches nothing, so its result is read straight from the callback.
        authentication.isAvailable(received::set);
        assertTrue(((AvailabilityResult) callback()).isAvailable());

        Object registration = answeredCallback(() -> authentication.register("Y2hhbGxlbmdl", "example.com", onResult));
        String rawId = ((AuthenticationResult.RegistrationSuccessful) registration).getRawId();
        String registerInput = TestHostKt.encode("{\"challenge\":\"AAEC\",\"rpId\":\"example.com\"}");
        assertTrue(answeredCallback(() -> authentication.register(registerInput, onResult))
                instanceof AuthenticationResult.RegistrationSuccessful);

        String sdkInput = TestHostKt.encode(
                "{\"challenge\":\"AAECAw\",\"rpId\":\"example.com\",\"registeredCredentials\":[\"" + rawId + "\"]}");
        authentication.hasCredential(sdkInput, onChecked);
        assertEquals(true, callback());
        authentication.hasCredential(List.of(rawId), onChecked);
        assertEquals(true, callback());

        Object withSdkInput = answeredCallback(() -> authentication.authenticate(sdkInput, onResult));
        assertEquals(rawId, ((AuthenticationResult.AuthenticationSuccessful) withSdkInput).getCredentialId());
        Object withIds = answeredCallback(
                () -> authentication.authenticate("AAECAw", "example.com", List.of(rawId), null, onResult));
        assertEquals(rawId, ((AuthenticationResult.AuthenticationSuccessful) withIds).getCredentialId());
    }

    @Test
    public void aDestroyedHostGetsNoResult() {
        authentication.register("Y2hhbGxlbmdl", "example.com", onResult);
        // The launch is answered only after the activity is destroyed; idling the looper then
        // delivers nothing to the callback, as the null check shows.
        host.pause().stop().destroy();
        SystemStandIn.answerLastLaunch(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received.get());
    }
}
