/*
 * Checks that UrlEncoder.encrypt gives a fixed expected text for a loopback URL, and that decrypt
 * turns the output back for text with a non-ASCII letter and symbols.
 */
package com.synolix.xciptw.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlEncoderTest {

    @Test
    public void encryptIsBase64AndDecryptTurnsItBack() {
        assertEquals("aHR0cDovLzEyNy4wLjAuMTo4MDgw", UrlEncoder.encrypt("http://127.0.0.1:8080"));
        assertEquals("Zoë & co", UrlEncoder.decrypt(UrlEncoder.encrypt("Zoë & co")));
    }
}
