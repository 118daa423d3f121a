/*
 * Decodes H.264 NAL units on its own thread through VideoDecRec into one reused Bitmap and hands
 * each decoded picture to a DecodeListener. Producers call pushFrame. With codecType 1, data
 * passes a start-code check and a filter that drops frames and sheds backlog; with other types it
 * is queued unchanged. run opens the decoder and polls the queue about every 25 ms. With codecType
 * 1 it also counts runs of 0x41 frames and decode failures, asks for a key frame and repaints the
 * last good input. halt ends the loop, then the decoder is closed and the queue cleared.
 */
package alranix.ufo.sdk.decode;

import android.graphics.Bitmap;
import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * H264 解码线程
 */
public class DecodeThread extends Thread {

    /**
     * onFrame is only called from run on this thread, while onKeyFrameRequest can also come from
     * pushFrame on the caller's thread. The listener is used without a null check, so setListener
     * must come before frames arrive.
     */
    public interface DecodeListener {
        void onKeyFrameRequest();
        void onFrame(Bitmap bitmap);
    }

    /**
     * Created only when mode is 1; otherwise decodeFrame passes null. The same instance goes to
     * every onFrame, so its pixels change on the next decode.
     */
    private Bitmap bitmap;

    private int codecType;
    private int mode;
    private int width, height;

    private DecodeListener listener;

    /**
     * Shared between pushFrame callers and run. It is unbounded; only filterFrame limits it to
     * about 30 entries.
     */
    private LinkedBlockingQueue<byte[]> frameQueue = null;
    /**
     * Volatile because halt is called from another thread than run.
     */
    private volatile boolean running = true;
    private boolean skipping = false;
    private boolean started = false;
    private boolean stalled = false;
    /**
     * Last sequence accepted by pushFrame, starting at 0.
     */
    private int sequence;

    public DecodeThread(int codecType, int mode, int width, int height) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
        this.mode = mode;
        frameQueue = new LinkedBlockingQueue<>();
        if (this.mode==1) {
            bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        }
    }

    private void enqueue(byte[] data) {
        frameQueue.offer(data);
    }

    private void dispatchNal(byte[] data) {
        // data needs at least five bytes, since filterFrame then reads data[4].
        if (data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x00 && data[3] == 0x01) {
            filterFrame(data);
        } else {
            Log.e("SDK_LOG_TAG: ", " VIDEO ERROR not 0001 start");
        }
    }

    /**
     * Until started is set, frames whose fifth byte is 0x41 are dropped, so queuing begins with
     * the first frame of another type.
     */
    private void filterFrame(byte[] data) {
        if(!stalled) {
            if (!started) {
                if (data[4] == 0x41) {
                    return;
                } else {
                    started = true;
                }
            }
        }

        // With 31 frames waiting, the whole queue is emptied and 0x41 frames are dropped until the
        // next frame of another type, which is queued and ends skipping.
        if (frameQueue.size() > 30) {
            skipping = true;
            frameQueue.clear();
        }
        if (skipping) {
            if (data[4] == 0x41) {
                return;
            } else {
                skipping = false;
                frameQueue.offer(data);
            }
        } else {
            frameQueue.offer(data);
        }
    }

    /**
     * Type 1 selects the filtered path in pushFrame and the key-frame tracking in run.
     */
    private boolean isHardwareDecode() {
        return codecType == 1;
    }

    /**
     * Only a positive return from decodeToBitmap counts as success and triggers onFrame.
     */
    private boolean decodeFrame(byte[] data) {
        if (VideoDecRec.decodeToBitmap(data, data.length, bitmap) > 0) {
            listener.onFrame(bitmap);
            return true;
        }
        return false;
    }

    public void halt() {
        running = false;
    }

    /**
     * Any drop in sequence counts, with no wrap handling. For example, 5 after 900 requests a key
     * frame and drops that frame, but stores 5, so 6, 7 and so on pass again. An equal sequence
     * passes.
     */
    public void pushFrame(int sequence, byte[] data) {
        if (isHardwareDecode()) {

            if(sequence < this.sequence) {
                listener.onKeyFrameRequest();
                this.sequence = sequence;
                Log.e("SDK_LOG_TAG: ", " sequence : " + sequence + " mSequence" + this.sequence);
            }else {
                this.sequence = sequence;
                dispatchNal(data);
            }
        } else {
            enqueue(data);
        }
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Lets 0x41 frames through filterFrame before any other frame type has been seen.
     */
    public void markStarted() {
        this.started = true;
    }

    @Override
    public void run() {
        Log.e("SDK_LOG_TAG: ", " start decoding");

        int count = 0;
        int misskey = 0;

        int skipMissKey = 0;
        // Opened on the decode thread; closed at the end of run on the same thread.
        VideoDecRec.openDecoder(codecType, mode, width, height);
        byte[] lastFrame = null;

        while (running) {
            long ts = System.currentTimeMillis();
            byte[] frameData = frameQueue.poll();
            if (isHardwareDecode()) {
                if (frameData != null) {
                    // misskey counts consecutive 0x41 frames; any other frame resets it.
                    if (frameData[4] != 0x41) {
                        misskey = 0;
                    } else {
                        misskey++;
                    }
                    // From the 60th 0x41 frame in a row, every further one requests a key frame
                    // and repaints lastFrame instead of being decoded, until a different frame
                    // resets misskey.
                    if (misskey > 59) {
                        listener.onKeyFrameRequest();
                        if (lastFrame != null) {
                            decodeFrame(lastFrame);
                        }
                        count = 0;
                    } else if (!decodeFrame(frameData)) {
                        if (lastFrame != null) {
                            decodeFrame(lastFrame);
                            skipMissKey++;
                            if (skipMissKey > 5) {
                                skipMissKey = 0;
                                listener.onKeyFrameRequest();
                            }
                        }
                        count = 0;
                    } else {
                        lastFrame = frameData;
                        count = 0;
                        skipMissKey = 0;
                    }

                } else {
                    // Counts empty polls; every third one resets the counter.
                    count++;
                    if (count > 2) {
                        if(stalled && lastFrame != null) {
                            decodeFrame(lastFrame);
                        }
                        count = 0;
                    }
                }
            } else {
                if (frameData != null)
                    decodeFrame(frameData);
            }
            // Each pass lasts at least 25 ms, so at most about 40 frames are decoded per second. A
            // pass that took 30 ms gives delta -5 and no sleep.
            long delta = 25 - (System.currentTimeMillis() - ts);
            if (delta > 0) {
                try {
                    Thread.sleep(delta);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        VideoDecRec.closeDecoder();
        frameQueue.clear();
        Log.e("SDK_LOG_TAG: ", " stop decoding");
    }
}
