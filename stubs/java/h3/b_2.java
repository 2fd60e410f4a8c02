package h3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a library's charset constants.
 */
public final class b_2 {
    public static final Charset a = StandardCharsets.US_ASCII;
    public static final Charset c = StandardCharsets.UTF_8;
}
