/*
 * Represents one embedded picture as a media metadata entry, built either by parsing a binary
 * block or by restoring it from a Parcel. parse reads fields in a fixed order of big-endian ints
 * and length-prefixed strings, and readData copies the trailing image bytes. writeToParcel and the
 * Parcel constructor use one shared field order, so an entry survives being passed through a
 * Parcel. populateMediaMetadata hands the image bytes and picture type to a metadata builder as
 * artwork.
 */
package app.picture;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;

import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class Picture implements Metadata.Entry {

    /**
     * Rebuilds entries through the Parcel constructor, which must read fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel source) {
            return new Picture(source);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
    public final int colorCount;
    public final int colorDepth;
    public final int height;
    public final byte[] data;
    public final String description;
    public final String mimeType;
    public final int pictureType;
    public final int width;

    /**
     * Reads in exactly the order writeToParcel writes: type, MIME, description, width, height,
     * depth, count, then bytes; changing one side alone breaks the round trip.
     */
    public Picture(Parcel parcel) {

        this.pictureType = parcel.readInt();
        this.mimeType = parcel.readString();
        this.description = parcel.readString();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.colorDepth = parcel.readInt();
        this.colorCount = parcel.readInt();
        this.data = parcel.createByteArray();
    }

    public Picture(
            int pictureType,
            String mimeType,
            String description,
            int width,
            int height,
            int colorDepth,
            int colorCount,
            byte[] data) {
        this.pictureType = pictureType;
        this.mimeType = mimeType;
        this.description = description;
        this.width = width;
        this.height = height;
        this.colorDepth = colorDepth;
        this.colorCount = colorCount;
        this.data = data;
    }

    /**
     * Expects this layout: int type, int length plus that many ASCII MIME bytes, int length plus
     * UTF-8 description bytes, four ints for width, height, depth and color count, then an int
     * length and the image bytes; a MIME length of 9 consumes the next 9 bytes.
     */
    public static Picture parse(ParsableByteArray source) {

        int pictureType = source.readInt();
        String mimeType = MimeTypes.normalizeMimeType(source.readString(source.readInt(), Charsets.US_ASCII));
        String description = source.readString(source.readInt(), Charsets.UTF_8);
        int width = source.readInt();
        int height = source.readInt();
        int colorDepth = source.readInt();
        int colorCount = source.readInt();
        int dataLength = source.readInt();
        byte[] data = readData(source, dataLength);

        return new Picture(
                pictureType, mimeType, description, width, height, colorDepth, colorCount, data);
    }

    /**
     * Returns exactly length bytes: up to 8192 are read in one go, and longer data is copied in
     * 8192-byte chunks, so 20000 reads as 8192, 8192 and 3616; a length of zero yields an empty
     * array.
     */
    private static byte[] readData(ParsableByteArray source, int length) {
        int chunkSize = 8192;
        if (length <= chunkSize) {
            byte[] data = new byte[length];
            source.readBytes(data, 0, length);
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, chunkSize);
            source.readBytes(buffer, 0, count);
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    @Override
    public final void populateMediaMetadata(MediaMetadata.Builder target) {
        // Passes the picture type with the bytes so the builder can decide whether this picture
        // becomes the artwork.
        target.maybeSetArtworkData(this.data, this.pictureType);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Requires the exact same class, and compares data by content rather than by array
        // identity.
        if (Picture.class != other.getClass()) {
            return false;
        }
        Picture picture = (Picture) other;
        if (this.pictureType != picture.pictureType) {
            return false;
        }
        if (!this.mimeType.equals(picture.mimeType)) {
            return false;
        }
        if (!this.description.equals(picture.description)) {
            return false;
        }

        if (this.width != picture.width) {
            return false;
        }

        return this.height == picture.height
                && this.colorDepth == picture.colorDepth
                && this.colorCount == picture.colorCount
                && Arrays.equals(this.data, picture.data);
    }

    /**
     * Mixes the same fields that equals compares, so equal entries hash equally: ((527 + type) *
     * 31 + mime) * 31 + description, then width, height, depth and count are each folded in with *
     * 31, followed by a final * 31 and the data hash; overflow wraps silently.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.data)
                + ((((((this.description.hashCode()
                                                + ((this.mimeType.hashCode() + ((this.pictureType + 527) * 31))
                                                * 31))
                                        * 31
                                        + this.width)
                                * 31
                                + this.height)
                        * 31
                        + this.colorDepth)
                * 31
                + this.colorCount)
        * 31);
    }

    @Override
    public final String toString() {
        return "Picture: mimeType=" + this.mimeType + ", description=" + this.description;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Must mirror the Parcel constructor's read order field for field.
        parcel.writeInt(this.pictureType);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.description);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.colorDepth);

        parcel.writeInt(this.colorCount);
        parcel.writeByteArray(this.data);
    }
}
