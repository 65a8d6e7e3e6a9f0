/*
 * Helpers to read a whole stream into a UTF-8 string and to hex-encode an MD5 digest.
 */
package eu.galrezo.primaerp.time.android.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Reads the whole stream as UTF-8; null or an unreadable stream gives what was read, or "".
     */
    public static String convertStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each read fills at most 8192 bytes, and only -1 ends the loop, so a large body takes
        // several reads.
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bytes are decoded once, at the end, so a multi-byte character split across two reads
        // still decodes whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The MD5 of the text as 32 lower-case hex digits.
     */
    public static String getMd5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the 16 digest bytes as a positive number. %032x pads with leading
            // zeros, which a bare toString(16) would drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this exception is not
            // expected.
            throw new IllegalStateException(e);
        }
    }
}
