package com.brisatro.osorio.host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in, not the app's code: the device's biometric prompt. A shadow of the framework
 * BiometricPrompt that keeps what authenticate was given and, when a run calls succeed() or
 * error(), answers on the given executor; a success hands back the CryptoObject it was given, as a
 * device does.
 */
@Implements(BiometricPrompt.class)
public class HostBiometricPrompt {

    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        HostBiometricPrompt.crypto = crypto;
        HostBiometricPrompt.executor = executor;
        HostBiometricPrompt.callback = callback;
    }

    /** Whether a prompt waits for the sensor's answer. */
    public static boolean isShowing() {
        return callback != null;
    }

    /** The sensor accepts: the waiting prompt succeeds with the CryptoObject it was given. */
    public static void succeed() {
        BiometricPrompt.AuthenticationCallback target = callback;
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        Executor on = executor;
        reset();
        on.execute(() -> target.onAuthenticationSucceeded(result));
    }

    /** The waiting prompt ends with an error, such as a cancel. */
    public static void error(int code, String message) {
        BiometricPrompt.AuthenticationCallback target = callback;
        Executor on = executor;
        reset();
        on.execute(() -> target.onAuthenticationError(code, message));
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
