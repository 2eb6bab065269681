/*
 * Produces lower-case hex digests of UTF-8 text: a plain MD5 of one string, or an HMAC-SHA1 of a
 * message keyed by a secret. Each digest byte becomes two hex characters, so md5 yields 32
 * characters and createSHA1 yields 40.
 */
package com.evlalio.leamos.utils.Network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Hashes as lower-case hex: md5 names cache entries, createSHA1 signs a message body with a secret
 * (HMAC-SHA1).
 */
public class Crypt {

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer MD5, so its absence is rethrown unchecked and callers
            // need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String createSHA1(String message, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Hex.encodeHexString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }
}
