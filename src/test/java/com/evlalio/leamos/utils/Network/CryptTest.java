package com.evlalio.leamos.utils.Network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The feedback's x-message-token and the HTTP cache keys are these hashes, as lower-case hex. */
public class CryptTest {

    @Test
    public void signsWithHmacSha1AndNamesCacheEntriesWithMd5() throws Exception {
        // RFC 2202, test case 2
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                Crypt.createSHA1("what do ya want for nothing?", "Jefe"));
        // RFC 1321 test suite
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypt.md5("abc"));
    }
}
