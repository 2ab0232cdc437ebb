/*
 * Stand-in for the device's Widevine DRM module: a Robolectric shadow of android.media.MediaDrm,
 * registered through shadows= in robolectric.properties. It answers PROPERTY_DEVICE_UNIQUE_ID with
 * this device's id, 32 bytes made once per run, as a device keeps one id.
 */
package widevine;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;

@Implements(MediaDrm.class)
public class ShadowWidevineMediaDrm {

    private static final byte[] DEVICE_UNIQUE_ID = new byte[32];

    static {
        new SecureRandom().nextBytes(DEVICE_UNIQUE_ID);
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        // The copy keeps a caller that writes into the array from changing later answers.
        return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName) ? DEVICE_UNIQUE_ID.clone() : null;
    }
}
