/*
 * Checks that LkTokenStorage gives null before anything is saved, that a token saved through one
 * instance is read back by a new instance on the same context, and that the dump of the
 * "lk_encrypted_prefs" preferences does not contain the token in plain text.
 */
package com.syvador.velograph_ii.lk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidkeystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cabinet token is kept encrypted under a key of the device keystore. */
@RunWith(RobolectricTestRunner.class)
public class LkTokenStorageTest {

    @Before
    public void installKeystore() {
        // LkTokenStorage needs the keystore provider in place first; install registers it once per
        // process, so calling it before each test adds nothing after the first.
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void tokenIsStoredEncryptedAndReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(new LkTokenStorage(ctx).getAccessToken());

        new LkTokenStorage(ctx).saveAccessToken("token-123");

        assertEquals("token-123", new LkTokenStorage(ctx).getAccessToken());
        String raw = ctx.getSharedPreferences("lk_encrypted_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw.contains("token-123"));
    }
}
