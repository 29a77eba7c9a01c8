package com.sap.dtr.console.basis;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * URL encoding of request targets, hrefs and query values, and base64
 * (Basic authentication, obfuscation of the saved sessions).
 */
public class Codecs {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /** Characters besides letters and digits that are not percent-encoded. */
    private static final String UNENCODED = "-._~/:$@";

    /**
     * Percent-encodes the bytes of <code>s</code> in the given charset, except letters, digits
     * and the characters <code>- . _ ~ / : $ @</code>; a space becomes <code>%20</code>.
     * Example: <code>/dtr/a b/&auml;</code> becomes <code>/dtr/a%20b/%C3%A4</code> in UTF-8.
     * @throws IllegalArgumentException if the charset is not supported
     */
    public static String URLEncode(String s, String charset) {
        byte[] bytes;
        try {
            bytes = s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        StringBuffer result = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || UNENCODED.indexOf(b) != -1) {
                result.append((char) b);
            } else {
                result.append('%').append(HEX_DIGITS.charAt(b >> 4)).append(HEX_DIGITS.charAt(b & 0x0F));
            }
        }
        return result.toString();
    }

    /**
     * Base64 of the UTF-8 bytes of <code>s</code>, standard alphabet with padding and without
     * line breaks; <code>null</code> for <code>null</code>.
     */
    public static String base64Encode(String s) {
        if (s == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The inverse of {@link #base64Encode(String)}; <code>null</code> for <code>null</code>. */
    public static String base64Decode(String s) {
        if (s == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
