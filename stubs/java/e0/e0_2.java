package e0;

import android.os.Parcelable;

/**
 * Stand-in for the media library's metadata entry: a Parcelable that puts itself into a metadata
 * builder.
 */
public interface e0_2 extends Parcelable {
    void b(c0_2 builder);
}
