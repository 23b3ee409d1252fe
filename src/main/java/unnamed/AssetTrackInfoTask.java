package unnamed;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the first MPEG audio Layer III (MP3) frame header of an asset, after any ID3v2 tag: bit
 * rate, sample rate, channels and format. A first frame holding a "Xing" tag marks a VBR file
 * (its bit rate is then the average the tag gives), one holding "Info" a CBR file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private static final int[] BIT_RATES_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BIT_RATES_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        this.source = params[0].toString();
        try {
            return read(params[0].createInputStream());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the first frame of the MP3 bytes the stream gives and closes it; an EOFException when
     * there is none.
     */
    static StreamInfo read(InputStream input) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(input))) {
            in.mark(10);
            byte[] id3 = new byte[10];
            in.readFully(id3);
            if (id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
                // The tag size is a syncsafe integer (7 bits a byte), not counting the header and
                // the footer that flag 0x10 announces.
                int size = (id3[6] & 0x7f) << 21 | (id3[7] & 0x7f) << 14 | (id3[8] & 0x7f) << 7 | (id3[9] & 0x7f);
                if ((id3[5] & 0x10) != 0) {
                    size += 10;
                }
                while (size > 0) {
                    int skipped = in.skipBytes(size);
                    if (skipped == 0) {
                        throw new EOFException();
                    }
                    size -= skipped;
                }
            } else {
                in.reset();
            }
            int header = in.readInt();
            while (!isLayer3Header(header)) {
                header = (header << 8) | in.readUnsignedByte();
            }
            return readFrame(header, in);
        }
    }

    /**
     * Frame sync (11 bits set), a known version, Layer III, a bit rate index other than free (0)
     * or bad (15), and a known sample rate index.
     */
    private static boolean isLayer3Header(int header) {
        return (header & 0xffe00000) == 0xffe00000 && ((header >> 19) & 3) != 1 && ((header >> 17) & 3) == 1
                && ((header >> 12) & 15) != 0 && ((header >> 12) & 15) != 15 && ((header >> 10) & 3) != 3;
    }

    private static StreamInfo readFrame(int header, DataInputStream in) throws IOException {
        // Version bits: 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5.
        int version = (header >> 19) & 3;
        boolean mpeg1 = version == 3;
        boolean mono = ((header >> 6) & 3) == 3;
        StreamInfo info = new StreamInfo();
        info.onDemand = 1;
        info.bitRate = (mpeg1 ? BIT_RATES_MPEG1 : BIT_RATES_MPEG2)[(header >> 12) & 15];
        info.sampleRate = SAMPLE_RATES[(header >> 10) & 3] / (mpeg1 ? 1 : version == 2 ? 2 : 4);
        info.channels = mono ? 1 : 2;
        info.format = (mpeg1 ? "MPEG-1" : version == 2 ? "MPEG-2" : "MPEG-2.5") + " Layer III";
        info.bitRateMode = "CBR";
        // A Xing or Info tag follows the CRC (when the protection bit is 0) and the side information.
        int sideInfo = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        byte[] frame = new byte[(((header >> 16) & 1) == 0 ? 2 : 0) + sideInfo + 16];
        in.readFully(frame);
        int tag = frame.length - 16;
        if (frame[tag] == 'X' && frame[tag + 1] == 'i' && frame[tag + 2] == 'n' && frame[tag + 3] == 'g') {
            info.bitRateMode = "VBR";
            // Flags 1 and 2: the frame count and the byte count follow, giving the average rate.
            long frames = readInt(frame, tag + 8);
            if ((frame[tag + 7] & 3) == 3 && frames > 0) {
                long bytes = readInt(frame, tag + 12);
                int samplesPerFrame = mpeg1 ? 1152 : 576;
                info.bitRate = (int) (bytes * 8 * info.sampleRate / (frames * samplesPerFrame) / 1000);
            }
        }
        return info;
    }

    private static long readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }
}
