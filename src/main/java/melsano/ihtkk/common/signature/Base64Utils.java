/*
 * Encodes bytes as standard, padded Base64 text without line breaks.
 */
package melsano.ihtkk.common.signature;

import java.util.Base64;

public class Base64Utils {

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
