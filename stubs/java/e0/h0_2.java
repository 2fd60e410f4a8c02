package e0;

import java.util.Locale;

/**
 * Stand-in for the media library's MIME type helper: normalises a MIME type to lower case.
 */
public final class h0_2 {

    public static String l(String mimeType) {
        return mimeType.toLowerCase(Locale.ROOT);
    }
}
