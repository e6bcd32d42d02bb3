package oracle.adfmf.misc;

import java.io.UnsupportedEncodingException;

/**
 * Wrapper around Harmony Base64 support class, providing the ability to
 * translate binary data to strings so that it can be sent across character
 * oriented networks, such as email messages.
 * The encoded string produced by the underlying Harmony Base64 class is
 * converted back into bytes using the UTF8 charset encoding.
 */
public class Base64 {
  public static final Class CLASS_INSTANCE = Base64.class;

  /**
   * Delegates directly; any decoding rules and errors are those of the Harmony decoder.
   */
  public static byte[] decode(byte [] base64_encoded_chunk) {
    return (org.apache.harmony.luni.util.Base64.decode(base64_encoded_chunk));
  }
  
  // Encodes to a string using "UTF8" and returns that string's bytes in the
  // same encoding.
  public static byte[] encode(byte[] decoded_chunk) {
    byte[] retchunk = null;
    try {
      String encodingUsedByByteBuffer = "UTF8";
      String strchunk = org.apache.harmony.luni.util.Base64.encode(decoded_chunk, encodingUsedByByteBuffer);
      retchunk = strchunk.getBytes(encodingUsedByByteBuffer);
    } 
    catch (UnsupportedEncodingException e) {
      // Returns null instead of throwing when the "UTF8" charset is unavailable, so callers must
      // check for null.
      retchunk = null;
    }
    return retchunk;
  }  
}
