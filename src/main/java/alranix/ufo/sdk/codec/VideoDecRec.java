/*
 * Decodes an H.264 stream frame by frame into a Bitmap that the caller supplies, and separately
 * muxes raw frames into an MP4 file, both through jcodec. All state is in static fields and every
 * method is synchronized on the class, so decode calls and record calls made from different
 * threads run one at a time. On the decoder side, openDecoder must run before decodeToBitmap, and
 * saveToPicture writes whichever bitmap last received a frame. On the recorder side, openRecord
 * comes first, then record once per frame, then closeRecord, which finishes the file only if at
 * least one frame was written.
 */
package alranix.ufo.sdk.codec;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AndroidUtil;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 decoding into a Bitmap and MP4 recording of the stream's frames, through jcodec. Static,
 * one decoder and one recording at a time.
 */
public final class VideoDecRec {
    /**
     * Timescale of the recording: each frame lasts 1/25 s, so frame n is stamped at n/25 s; for
     * example, frame 50 lands at 2 s.
     */
    private static final int RECORD_FPS = 25;

    private static H264Decoder decoder;
    private static Picture picture;
    /**
     * Holds a reference to the caller's bitmap from the last successful decode, not a copy, so
     * saveToPicture writes the pixels that bitmap holds when it is called.
     */
    private static Bitmap lastFrame;

    private static SeekableByteChannel recordChannel;
    private static MP4Muxer muxer;
    private static MuxerTrack track;
    /**
     * Number of frames added since openRecord; it serves as both the timestamp and the frame
     * number of the next packet.
     */
    private static int recordedFrames;

    public static synchronized void openDecoder(int codecType, int mode, int width, int height) {
        decoder = new H264Decoder();
        // Width and height are rounded up to a multiple of 16, the H.264 macroblock size, so the
        // planes hold whole macroblocks; for example, (1080 + 15) & ~15 = 1088, while 320 stays
        // 320.
        picture = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J);
        lastFrame = null;
    }

    /** Returns 1 when a frame was decoded into the bitmap, 0 otherwise. */
    public static synchronized int decodeToBitmap(byte[] data, int length, Bitmap bitmap) {
        if (decoder == null || bitmap == null) {
            return 0;
        }
        try {
            // The decoder writes into the planes of the preallocated picture; a null result means
            // no frame came out of this data.
            Picture decoded = decoder.decodeFrame(ByteBuffer.wrap(data, 0, length), picture.getData());
            if (decoded == null) {
                return 0;
            }
            AndroidUtil.toBitmap(decoded, bitmap);
            // The bitmap is remembered only after conversion succeeds, so a failed decode leaves
            // the previous frame for saveToPicture.
            lastFrame = bitmap;
            return 1;
        } catch (RuntimeException e) {
            // Decoder failures surface as runtime exceptions; they are logged and reported as 0,
            // the same as an empty result.
            Log.e("SDK_LOG_TAG: ", "decode error " + e);
            return 0;
        }
    }

    public static synchronized void closeDecoder() {
        // lastFrame is kept, so a picture can still be saved after close; decodeToBitmap returns 0
        // until openDecoder runs again.
        decoder = null;
        picture = null;
    }

    /** Writes the last decoded frame as a PNG. */
    public static synchronized boolean saveToPicture(String path) {
        if (lastFrame == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect; the result is false if
            // compress fails, and try-with-resources closes the stream either way.
            return lastFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("SDK_LOG_TAG: ", "save picture error " + e);
            return false;
        }
    }

    public static synchronized boolean openRecord(String path, int type, int width, int height) {
        try {
            recordChannel = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4MuxerToChannel(recordChannel);
            track = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            recordedFrames = 0;
            return true;
        } catch (IOException e) {
            Log.e("SDK_LOG_TAG: ", "open record error " + e);
            // Releases whatever was opened before the failure, such as the channel when creating
            // the muxer throws.
            closeRecord();
            return false;
        }
    }

    /** Adds one Annex-B H.264 frame to the recording. */
    public static synchronized boolean record(byte[] frame, int length) {
        if (track == null) {
            return false;
        }
        ByteBuffer data = ByteBuffer.wrap(frame, 0, length);
        // IDR detection reads a duplicate, so the buffer's position, which the packet hands to the
        // muxer, stays at the start.
        boolean key = H264Utils.isByteBufferIDRSlice(data.duplicate());
        try {
            // Timestamp and frame number are both recordedFrames, with timescale RECORD_FPS and
            // duration 1, which gives a constant 25 fps timeline.
            track.addFrame(Packet.createPacket(data, recordedFrames, RECORD_FPS, 1, recordedFrames,
                    key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            // The counter advances only after the muxer accepts the frame, so a failed write
            // leaves no gap in the timestamps.
            recordedFrames++;
            return true;
        } catch (IOException e) {
            Log.e("SDK_LOG_TAG: ", "record error " + e);
            return false;
        }
    }

    public static synchronized void closeRecord() {
        try {
            if (muxer != null && recordedFrames > 0) {
                // finish writes the MP4 index; it is skipped when no frame was recorded.
                muxer.finish();
            }
        } catch (IOException e) {
            Log.e("SDK_LOG_TAG: ", "close record error " + e);
        } finally {
            // The finally block releases the channel and clears the fields even when finish
            // throws, so record returns false until the next openRecord.
            NIOUtils.closeQuietly(recordChannel);
            recordChannel = null;
            muxer = null;
            track = null;
        }
    }
}
