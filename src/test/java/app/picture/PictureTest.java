package app.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.util.ParsableByteArray;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /** A picture block: type 3, the MIME type and description, 16 x 8, depth 24, no colours, data. */
    private static ParsableByteArray block(String mimeType, String description, int dataLength, byte[] data) {
        byte[] mime = mimeType.getBytes(StandardCharsets.US_ASCII);
        byte[] desc = description.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(32 + mime.length + desc.length + data.length);
        buffer.putInt(3).putInt(mime.length).put(mime).putInt(desc.length).put(desc);
        buffer.putInt(16).putInt(8).putInt(24).putInt(0).putInt(dataLength).put(data);
        return new ParsableByteArray(buffer.array());
    }

    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 31 + i / 256);
        }
        return data;
    }

    @Test
    public void parseReadsEachFieldInOrder() {
        Picture picture = Picture.parse(block("Image/PNG", "封面 é", 5, bytes(5)));

        assertEquals(new Picture(3, "image/png", "封面 é", 16, 8, 24, 0, bytes(5)), picture);
        assertEquals("Picture: mimeType=image/png, description=封面 é", picture.toString());
    }

    @Test
    public void parseCopiesLongDataInChunksAndRejectsNegativeLength() {
        assertArrayEquals(bytes(20000), Picture.parse(block("image/jpeg", "", 20000, bytes(20000))).data);
        assertArrayEquals(new byte[0], Picture.parse(block("image/jpeg", "", 0, new byte[0])).data);
        assertThrows(NegativeArraySizeException.class,
                () -> Picture.parse(block("image/jpeg", "", -1, new byte[0])));
    }

    @Test
    public void parcelRoundTripGivesAnEqualPicture() {
        Picture picture = new Picture(3, "image/png", "cover", 16, 8, 24, 2, bytes(300));
        Parcel parcel = Parcel.obtain();
        picture.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        assertEquals(picture, Picture.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void putsItsArtworkIntoTheMetadataBuilder() {
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        new Picture(4, "image/png", "back", 16, 8, 24, 0, bytes(10)).populateMediaMetadata(builder);
        MediaMetadata metadata = builder.build();

        assertArrayEquals(bytes(10), metadata.artworkData);
        assertEquals(Integer.valueOf(4), metadata.artworkDataType);
    }

    @Test
    public void equalsAndHashCodeCoverEveryField() {
        Picture picture = new Picture(3, "image/png", "cover", 16, 8, 24, 2, bytes(10));
        Picture same = new Picture(3, "image/png", "cover", 16, 8, 24, 2, bytes(10));
        assertEquals(picture, same);
        assertEquals(picture.hashCode(), same.hashCode());

        Picture[] others = {
            new Picture(4, "image/png", "cover", 16, 8, 24, 2, bytes(10)),
            new Picture(3, "image/jpeg", "cover", 16, 8, 24, 2, bytes(10)),
            new Picture(3, "image/png", "back", 16, 8, 24, 2, bytes(10)),
            new Picture(3, "image/png", "cover", 17, 8, 24, 2, bytes(10)),
            new Picture(3, "image/png", "cover", 16, 9, 24, 2, bytes(10)),
            new Picture(3, "image/png", "cover", 16, 8, 32, 2, bytes(10)),
            new Picture(3, "image/png", "cover", 16, 8, 24, 3, bytes(10)),
            new Picture(3, "image/png", "cover", 16, 8, 24, 2, bytes(11)),
        };
        for (Picture other : others) {
            assertNotEquals(picture, other);
            assertNotEquals(picture.hashCode(), other.hashCode());
        }
    }
}
