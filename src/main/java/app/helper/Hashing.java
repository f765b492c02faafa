/*
 * Hashes the UTF-8 bytes, so the result for a given string does not depend on the platform's
 * default charset; a null value throws.
 */
package app.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The request token's hash: the MD5 digest of a string as 32 lower-case hex digits.
 */
public class Hashing {

    public static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff turns a negative byte into 0 to 255, and %02x pads to two digits;
            // for example -1 gives "ff" and 10 gives "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
