// Stand-in for the Harmony Base64 support class, which no registry serves: only the two members
// that oracle.adfmf.misc.Base64 calls, handing the work on to java.util.Base64.
package org.apache.harmony.luni.util;

import java.io.UnsupportedEncodingException;

public class Base64 {

    /** Throws IllegalArgumentException for input that is no Base64. */
    public static byte[] decode(byte[] in) {
        return java.util.Base64.getDecoder().decode(in);
    }

    public static String encode(byte[] in, String charsetName) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getEncoder().encode(in), charsetName);
    }
}
