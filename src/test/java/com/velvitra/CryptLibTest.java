/*
 * Checks that CryptLib reads back what it wrote with the same key and iv, for an empty iv and a
 * 16-character one, and that decryption with another key does not return normally.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pad fields' encryption: what one key writes, only that key reads. */
@RunWith(RobolectricTestRunner.class)
public class CryptLibTest {

    @Test
    public void readsBackWithTheSameKeyAndIvOfAnyLength() throws Exception {
        CryptLib crypt = new CryptLib();
        // CryptLib pads the empty iv with zeros to 16 bytes, and the other has exactly 16 bytes,
        // so both go through Arrays.copyOf.
        for (String iv : new String[]{"", "1337733113377331"}) {
            String encrypted = crypt.encryptSimple("sonne 2024 ü", "SECRET_KEY_PLACEHOLDER", iv);
            // The ü makes the round trip cover a multi-byte UTF-8 character.
            assertNotEquals("sonne 2024 ü", encrypted);
            assertEquals("sonne 2024 ü", crypt.decryptSimple(encrypted, "SECRET_KEY_PLACEHOLDER", iv));
        }
    }

    @Test
    public void anotherKeyCannotRead() throws Exception {
        CryptLib crypt = new CryptLib();
        String encrypted = crypt.encryptSimple("sonne2024", "SECRET_KEY_PLACEHOLDER", "1337733113377331");
        try {
            crypt.decryptSimple(encrypted, "YOUR_SECRET_KEY", "1337733113377331");
            // fail throws an AssertionError, which catch (Exception) does not catch, so a normal
            // return fails the test.
            fail("decrypting with another key must fail");
        } catch (Exception expected) {
        }
    }
}
