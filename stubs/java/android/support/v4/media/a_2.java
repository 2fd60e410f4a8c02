package android.support.v4.media;

import android.os.Parcel;
import android.os.Parcelable;

import app.picture.Picture;

/**
 * Stand-in for the media library's shared Parcelable.Creator, made with a kind number; kind 16 is
 * Picture.
 */
@SuppressWarnings("rawtypes")
public final class a_2 implements Parcelable.Creator {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        if (kind == 16) {
            return new Picture(source);
        }
        throw new IllegalStateException("unknown kind " + kind);
    }

    @Override
    public Object[] newArray(int size) {
        if (kind == 16) {
            return new Picture[size];
        }
        throw new IllegalStateException("unknown kind " + kind);
    }
}
