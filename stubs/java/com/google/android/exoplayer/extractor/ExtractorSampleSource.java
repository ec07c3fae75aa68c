// Stands in for ExoPlayer v1's ExtractorSampleSource with its MP3 (MPEG Layer III) and ADTS AAC extractors: the media at a URI, read through the data source frame by frame, ID3 tags passed over; the frame headers give the media's time read so far (nothing is decoded here); other input fails as an unrecognised format.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.DataInputStream;
import java.io.IOException;

public class ExtractorSampleSource implements SampleSource {

    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_LSF_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MP3_RATES = {44100, 48000, 32000};
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final Uri mUri;
    private final DataSource mDataSource;
    private DataInputStream mInput;
    private long mReadUs;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        mUri = uri;
        mDataSource = dataSource;
    }

    @Override
    public long prepare() throws IOException {
        mInput = new DataInputStream(mDataSource.open(mUri.toString()));
        return -1;
    }

    // One frame a read: its header tells its length and how many samples it holds
    @Override
    public int read(byte[] buffer) throws IOException {
        int first = mInput.read();
        if (first == -1) {
            return -1;
        }
        buffer[0] = (byte) first;
        mInput.readFully(buffer, 1, 6);
        // An ID3 tag where a frame is due is read past: ID3v2 by the size in its 10-byte header (syncsafe, a footer flagged),
        // ID3v1 as its 128 bytes from TAG
        if (first == 'I' && buffer[1] == 'D' && buffer[2] == '3' || first == 'T' && buffer[1] == 'A' && buffer[2] == 'G') {
            int skip = 128 - 7;
            if (first == 'I') {
                mInput.readFully(buffer, 7, 3);
                skip = (buffer[6] & 0x7F) << 21 | (buffer[7] & 0x7F) << 14 | (buffer[8] & 0x7F) << 7 | (buffer[9] & 0x7F);
                skip += (buffer[5] & 0x10) != 0 ? 10 : 0;
            }
            mInput.readFully(new byte[skip]);
            return read(buffer);
        }
        int header = (first << 24) | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
        int version = header >>> 19 & 3, layer = header >>> 17 & 3, bitrate = header >>> 12 & 15, rate = header >>> 10 & 3;
        int length, samples, sampleRate;
        if ((header & 0xFFE00000) == 0xFFE00000 && version != 1 && layer == 1 && bitrate != 0 && bitrate != 15 && rate != 3) {
            sampleRate = MP3_RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            samples = version == 3 ? 1152 : 576;
            length = samples / 8 * (version == 3 ? MP3_KBPS : MP3_LSF_KBPS)[bitrate] * 1000 / sampleRate + (header >>> 9 & 1);
        } else if ((header & 0xFFF60000) == 0xFFF00000 && (header >>> 18 & 15) < ADTS_RATES.length) {
            sampleRate = ADTS_RATES[header >>> 18 & 15];
            samples = 1024 * ((buffer[6] & 3) + 1);
            length = (header & 3) << 11 | (buffer[4] & 0xFF) << 3 | (buffer[5] & 0xFF) >>> 5;
        } else {
            throw new IOException("None of the available extractors (Mp3Extractor, AdtsExtractor) could read the stream.");
        }
        mInput.readFully(buffer, 7, length - 7);
        mReadUs += samples * 1000000L / sampleRate;
        return length;
    }

    @Override
    public long getReadMs() {
        return mReadUs / 1000;
    }

    @Override
    public void release() {
        if (mInput != null) {
            try {
                mInput.close();
            } catch (IOException ignored) {
            }
            mInput = null;
        }
    }
}
