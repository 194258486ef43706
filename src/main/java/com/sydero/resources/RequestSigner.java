/*
 * Computes an HMAC-SHA256 signature of a string and returns it as lowercase hex. The key is the
 * caller's keyBody followed by a suffix that buildKeySuffix assembles from the letter and symbol
 * tables and the hex-decoded encodedKey. sign returns null when building the key or the MAC throws
 * an unchecked exception. hmacSha256 returns an empty string when the key or the algorithm is
 * rejected.
 */
package com.sydero.resources;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    private static String TAG = RequestSigner.class.getCanonicalName();
    private static char[] LETTERS = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] SYMBOLS = "`~!@#$%^&*()_+[]\\;',./{}|:\"<>?=-".toCharArray();
    protected static String encodedKey = "243c48607b713d51393b3a3e2671257273736a6b6d2e37653a696b";

    /**
     *
     * @return obfuscated string
     */
    private static String buildKeySuffix() {

        // Any exception while assembling, such as an index past the end of a table, leaves the
        // result null.
        String result = null;
        try {

            result = LETTERS[2] + "$"
                    + String.valueOf(LETTERS[3]).toUpperCase() + "$"
                    + String.valueOf(LETTERS[0]).toUpperCase()
                    + String.valueOf(LETTERS[5]) + Long.toString(Math.round(6.6)) + LETTERS[6]
                    + Character.toString(SYMBOLS[22])
                    + SYMBOLS[12] + LETTERS[22] + SYMBOLS[12] + " "
                    + String.valueOf(LETTERS[1]).toUpperCase()
                    + String.valueOf(LETTERS[19]).toUpperCase()
                    + String.valueOf(LETTERS[6]).toUpperCase() + LETTERS[8] + SYMBOLS[7]
                    + String.valueOf(LETTERS[16]).toUpperCase()
                    + String.valueOf(LETTERS[22]).toUpperCase()
                    + String.valueOf(LETTERS[18]).toUpperCase() + SYMBOLS[19]
                    + String.valueOf(LETTERS[4]).toUpperCase() + SYMBOLS[11]
                    + String.valueOf(LETTERS[0]).toUpperCase() + String.valueOf(LETTERS[13])
                    + String.valueOf(LETTERS[24]).toUpperCase()
                    + String.valueOf(LETTERS[18]).toUpperCase()
                    + Long.toString(Math.round(7.6)) + SYMBOLS[7]
                    + String.valueOf(LETTERS[5]).toUpperCase()
                    + String.valueOf(LETTERS[2])
                    + String.valueOf(LETTERS[0]).toUpperCase()
                    + String.valueOf(SYMBOLS[30]).toUpperCase()
                    + String.valueOf(LETTERS[20]).toUpperCase()
                    + String.valueOf(LETTERS[3])
                    + String.valueOf(LETTERS[9]).toUpperCase()
                    + String.valueOf(SYMBOLS[31]).toUpperCase() + " " + SYMBOLS[9]
                    + String.valueOf(LETTERS[0]).toUpperCase()
                    + String.valueOf(LETTERS[13]) + String.valueOf(LETTERS[13]) + SYMBOLS[3]
                    + String.valueOf(LETTERS[0]).toUpperCase() + SYMBOLS[15]
                    + String.valueOf(LETTERS[9]).toUpperCase() + SYMBOLS[23] + SYMBOLS[10]
                    + String.valueOf(LETTERS[3]) + String.valueOf(SYMBOLS[21])
                    + String.valueOf(LETTERS[19]).toUpperCase()
                    + String.valueOf(SYMBOLS[8]) + String.valueOf(LETTERS[23])
                    + SYMBOLS[15] + String.valueOf(LETTERS[13])
                    + String.valueOf(LETTERS[13]) + hexToString(encodedKey);

        } catch (Exception e) {
            result = null;
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     *
     * @param hex String
     * @return String
     */
    private static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();

        // Reads two hex digits per character, so "41" becomes 65, which is 'A'. An odd length
        // makes substring throw, and non-hex digits make parseInt throw.
        for (int i = 0; i < hex.length(); i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }

        return sb.toString();
    }

    /**
     * Creates a hmacSHA256 signature,
     *  keyBody[keySuffix]|data
     * @param keyBody String
     * @param data String
     * @return hex encoded signature, or null on failure
     */
    public static String sign(String keyBody, String data) {
        String signature = null;
        try {
            // The key bytes come from getBytes() in the platform default charset, so the same key
            // text gives the same bytes only under the same charset.
            String key = keyBody + buildKeySuffix();
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            signature = hmacSha256(secretKeySpec, data);
        } catch (Exception e) {
            new StringBuilder("SYDERO-SDK: ").append(TAG);
            e.getMessage();
            // Unchecked exceptions from building the key or from hmacSha256 end up here and yield
            // null.
            signature = null;
        }
        return signature;
    }
    /**
     *
     * HmacSHA256
     *
     * @param secret SecretKeySpec
     * @param data String
     * @return hex encoded String
     */
    private static String hmacSha256(SecretKeySpec secret, String data) {
        String result = "";
        try {
            // Only the two checked exceptions are caught here; they leave the result as "". Others
            // propagate to sign.
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(secret);
            byte[] mac = sha256_HMAC.doFinal(data.getBytes());
            // Signum 1 reads the bytes as a positive number, and toString(16) drops leading zeros.
            // The loop pads to two hex digits per byte: a 32-byte MAC whose first byte is 0x0a
            // gives 63 digits, so one "0" is prepended to reach 64.
            result = new BigInteger(1, mac).toString(16);
            while (result.length() < mac.length * 2) {
                result = "0" + result;
            }

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

}
