/*
 * Reports whether fingerprint unlock can be used and converts the PIN to and from the Base64 text
 * kept for it. checkSensorState answers NOT_SUPPORTED below API 23 or when there is no service or
 * hardware, NO_FINGERPRINTS when none are enrolled, and READY otherwise; isSensorStateAt compares
 * that answer with the wanted state.
 */
package com.valrovel.mymoney;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The fingerprint sensor's state, from the platform's fingerprint service, and the form in which
 * the PIN is kept for a fingerprint unlock ("PIN_FINGER").
 */
class FingerHelper {

    enum mSensorState {
        NOT_SUPPORTED,
        NO_FINGERPRINTS,
        READY
    }

    static mSensorState checkSensorState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return mSensorState.NOT_SUPPORTED;
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fm == null || !fm.isHardwareDetected())
            return mSensorState.NOT_SUPPORTED;
        if (!fm.hasEnrolledFingerprints())
            return mSensorState.NO_FINGERPRINTS;
        return mSensorState.READY;
    }

    static boolean isSensorStateAt(mSensorState state, Context context) {
        return checkSensorState(context) == state;
    }

    /**
     * Base64 of the UTF-8 bytes, with NO_WRAP so there is no line break; decode undoes it, so
     * decode(encode("1234")) gives "1234".
     */
    static String encode(String pin) {
        return Base64.encodeToString(pin.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
