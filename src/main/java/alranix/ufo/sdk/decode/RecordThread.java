/*
 * Records queued video frames to a new timestamp-named .mp4 file through VideoDecRec on its own
 * thread. Producers call enqueue; run opens the recorder, polls every 20 ms and passes each frame
 * to record. After halt, run clears the queue and closes the recorder. Unless recordType is 0,
 * frames are discarded until the first whose fifth byte isn't 0x41.
 */
package alranix.ufo.sdk.decode;

import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;
import alranix.ufo.sdk.util.StoragePaths;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RecordThread extends Thread {

    private LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>();
    private int recordType;
    private String name;
    private String filePath;
    private int width, height;
    private volatile boolean running = true;
    /**
     * Starts true only for recordType 0, so the leading 0x41 frames are recorded in that mode.
     */
    private boolean gotKeyFrame;

    public RecordThread(String name, int recordType, int width, int height) {
        this.recordType = recordType;
        this.name = name;
        this.width = width;
        this.height = height;
        // The name becomes a folder under the storage root, and the file is named to the second,
        // so two recordings with one name in the same second share a path.
        filePath = StoragePaths.createFilePath(this.name, StoragePaths.videoDir, ".mp4");
        if(recordType == 0) {
            gotKeyFrame = true;
        }
    }

    public void halt() {
        running = false;
    }

    public void enqueue(byte[] frame) {
        // Frames offered after halt are ignored, and those still queued are cleared when run ends.
        if (running) {
            if (!gotKeyFrame) {
                if (frame[4] != 0x41)
                    gotKeyFrame = true;
                else
                    return;
            }
            frameQueue.offer(frame);
        }
    }

    public String getPngPath() {
        // String.replace changes every ".mp4" in the path, including one inside a folder name.
        return filePath.replace(".mp4", ".png");
    }

    @Override
    public void run() {
        Log.e("SDK_LOG_TAG: ", "start recording" + width + height);
        VideoDecRec.openRecord(filePath, recordType, width, height);
        while (running) {
            try {
                // The timed poll lets the loop see halt within about 20 ms when no frames come.
                byte[] frame = frameQueue.poll(20, TimeUnit.MILLISECONDS);
                if(frame == null) {
                    continue;
                }
                VideoDecRec.record(frame, frame.length);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        frameQueue.clear();
        VideoDecRec.closeRecord();
        Log.e("SDK_LOG_TAG: ", "end recording");
    }
}
