package h0;

import android.os.Build;

/**
 * Stand-in for the media library's utility constants: the device's SDK level.
 */
public final class w_2 {
    public static final int a_3 = Build.VERSION.SDK_INT;
}
