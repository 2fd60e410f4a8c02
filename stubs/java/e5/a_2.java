package e5;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a library's charset constant: UTF-8.
 */
public final class a_2 {
    public static final Charset a = StandardCharsets.UTF_8;
}
