/*
 * Checks that GetUniqueID sends the device id that MediaDrm reports for the Widevine scheme.
 */
package com.syralin.mahjongsoulsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UniqueIdTest {

    @Test
    public void getUniqueIdSendsTheWidevineDeviceId() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().get().GetUniqueID();
        UUID widevine = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
        byte[] id = new MediaDrm(widevine).getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
        assertNotNull(id);
        // The message is Arrays.toString of the id bytes, as in "[1, -2, 3]".
        assertEquals(Arrays.toString(id), GameMessages.sent("UniqueID").get(0));
    }
}
