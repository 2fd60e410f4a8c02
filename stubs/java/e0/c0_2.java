package e0;

import java.util.Objects;

/**
 * Stand-in for the media library's metadata builder; only the artwork part that Picture fills.
 */
public final class c0_2 {
    public byte[] artworkData;
    public Integer artworkDataType;

    /**
     * Keeps a copy of the artwork when none is kept yet, when the new one is a front cover (type
     * 3), or when the kept one is not.
     */
    public c0_2 a(byte[] data, int pictureType) {
        if (artworkData == null || pictureType == 3 || !Objects.equals(artworkDataType, 3)) {
            artworkData = data.clone();
            artworkDataType = pictureType;
        }
        return this;
    }
}
