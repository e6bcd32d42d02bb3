/*
 * Encodes the UTF-8 bytes of a text with non-ASCII letters and checks the result against a fixed
 * Base64 string. It then checks that decoding returns the original bytes.
 */
package oracle.adfmf.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Base64Test {

    @Test
    void encodesAndDecodesBack() {
        byte[] text = "Grüße, world".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = Base64.encode(text);
        assertEquals("R3LDvMOfZSwgd29ybGQ=", new String(encoded, StandardCharsets.UTF_8));
        assertArrayEquals(text, Base64.decode(encoded));
    }
}
