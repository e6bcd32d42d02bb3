package oracle.adfmf.misc;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Example, kept beside the tests: a Base64 round trip, and an ISO-8601 value parsed and formatted.
 */
public class MiscExample {

    public static void main(String[] args) throws Exception {
        byte[] encoded = Base64.encode("Hello, Base64!".getBytes(StandardCharsets.UTF_8));
        System.out.println("encoded: " + new String(encoded, StandardCharsets.UTF_8));
        System.out.println("decoded: " + new String(Base64.decode(encoded), StandardCharsets.UTF_8));
        Date date = ISO8601DateTimeUtil.parse("2026-12-18T10:20:30.250+01:00");
        System.out.println("parsed: " + date);
        System.out.println("formatted: " + ISO8601DateTimeUtil.format(date));
    }
}
