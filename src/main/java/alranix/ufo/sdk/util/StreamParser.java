/*
 * Cuts a byte stream into payloads. feed appends bytes to a 512 KiB buffer and finds each 22-byte
 * header with findStartCode. It reads the body length at header offset 20 and either emits the
 * body or gathers it in fragmentBuffer when header byte 12 marks a fragment. handleHeader reports
 * changes of the type byte and gaps in the channel-1 sequence. Between calls, unparsed bytes sit
 * at the start of buffer; reset drops them and all state.
 */
package alranix.ufo.sdk.util;

import android.util.Log;

public final class StreamParser {

    public interface ParserListener {
        void onPayload(int channel, int sequence, byte[] payload, int length);

        void onFrameType(int channel, int type);

        void onSeqLost();
    }

    /**
     * Starts at 0, so the first channel-1 header must carry 1 or onSeqLost fires.
     */
    private int lastSeq;

    /**
     * -1 so the first header always reports its type.
     */
    private int lastType=-1;
    private int curPos;
    /**
     * Count of unparsed bytes from curPos, not an end index; each feed returns with curPos 0 so
     * new data can be appended at bufferLength.
     */
    private int bufferLength;

    private byte[] buffer;
    protected byte[] fragmentBuffer;
    protected int fragmentLength;

    private ParserListener listener;

    public StreamParser(ParserListener listener) {
        this.listener = listener;
        buffer = new byte[512 * 1024];
        fragmentBuffer = new byte[512 * 1024];
    }

    public void reset() {
        curPos = 0;
        bufferLength = 0;
        lastSeq = 0;
        fragmentLength = 0;
        lastType = -1;
    }

    void handleHeader(int ptr, int channel) {
        // The type byte is at header offset 14 and the sequence is read big-endian at offset 2.
        byte frameType = buffer[ptr + 14];

        if (lastType != frameType) {
            lastType = frameType;
            listener.onFrameType(channel, lastType);
        }

        if (channel == 1) {
            int sequence = ByteUtils.readShortBe(buffer, ptr + 2);
            // The 16-bit sequence wraps from 0xffff to 0.
            int next = (lastSeq + 1) & 0xffff;
            // lastSeq 0xffff followed by 0 counts as in order, but 10 followed by 12 calls
            // onSeqLost.
            if (sequence != next && listener != null) {
                listener.onSeqLost();
            }

            if (sequence<lastSeq && sequence != next){
                Log.e("ERROR : ", " Sequence ERROR  last:  "+lastSeq+" now : "+sequence);
            }
            lastSeq = sequence;
        }
    }

    void emitFrame(int channel, byte[] payload, int length) {
        // The channel passed here is the raw second header byte, 96 for 0x60. The sequence is
        // lastSeq, which only channel-1 headers update.
        if (listener != null)
            listener.onPayload(channel, lastSeq, payload, length);
    }

    public void feed(byte[] data, int length) {
        if (length < 0 || length > data.length || length > buffer.length) {
            Log.e("SDK_LOG_TAG: ", "invalid data length " + length);
            return;
        }
        // When the new data won't fit, every buffered byte is dropped, including a partial frame;
        // fragment state is kept.
        if (bufferLength + length > buffer.length) {
            Log.e("SDK_LOG_TAG: ", "buffer full, data lost mDataLen=" + bufferLength);
            curPos = 0;
            bufferLength = 0;
        }
        System.arraycopy(
                data, 0,
                buffer, bufferLength,
                length);

        bufferLength += length;

        while (bufferLength >= 22) {

            // header
            int ptr = ByteUtils.findStartCode(buffer, curPos, bufferLength);
            // No header anywhere, so all buffered bytes are discarded.
            if (ptr < 0) {
                //data lost , no start code
                Log.e("SDK_LOG_TAG: ","find head error curPos=%d "+curPos+", mDataLen=%d"+bufferLength);
                curPos = 0;
                bufferLength = 0;
                break;
            } else if (ptr != curPos) {
                Log.e("SDK_LOG_TAG: ", "error pos data lost error start="+ptr+",curPos="+curPos+"mDataLen= "+bufferLength);
                // Bytes before the header are skipped and no longer counted.
                bufferLength -= ptr - curPos;
                curPos = ptr;
            }

            // body
            int frameLen = ByteUtils.readShortLe(buffer, ptr + 20);

            // Header and partial body move to the front and wait for the next feed.
            if (bufferLength < 22 + frameLen) {
                ByteUtils.compact(
                        buffer, curPos,
                        bufferLength);
                curPos = 0;
                break;
            }

            if (buffer[ptr + 1] == (byte) 0x60) {
                handleHeader(ptr, 1);
            } else if (buffer[ptr + 1] == (byte) 0x65) {
                handleHeader(ptr, 0);
            }

            // Bits 2 to 4 of byte 12 all set mark a fragment, and the top three bits of byte 13
            // choose its role. 0x80 restarts assembly, 0x40 appends and emits the whole, and
            // anything else appends. Bodies of 1000, 1000 and 500 bytes tagged 0x80, 0x00, 0x40
            // give one 2500-byte payload.
            if ((buffer[ptr + 12] & 0x1c) == 28) {
                int val = buffer[ptr + 13] & 0xe0;
                if (val == 0x80) {
                    System.arraycopy(
                            buffer, curPos + 22,
                            fragmentBuffer, 0,
                            frameLen);

                    fragmentLength = frameLen;
                } else if (val == 0x40) {
                    // An over-long assembly is dropped; fragmentLength is not cleared after an
                    // emit, so only a 0x80 piece starts a new one.
                    if (fragmentLength + frameLen > fragmentBuffer.length) {
                        Log.e("SDK_LOG_TAG: ", "fragment too large, data lost len=" + fragmentLength);
                        fragmentLength = 0;
                    } else {
                        System.arraycopy(
                                buffer, curPos + 22,
                                fragmentBuffer, fragmentLength,
                                frameLen);

                        fragmentLength += frameLen;

                        byte[] payload = ByteUtils.copyRange(
                                fragmentBuffer, 0,
                                fragmentLength);
                        emitFrame(buffer[ptr + 1], payload, payload.length);
                    }
                } else {
                    if (fragmentLength + frameLen > fragmentBuffer.length) {
                        Log.e("SDK_LOG_TAG: ", "fragment too large, data lost len=" + fragmentLength);
                        fragmentLength = 0;
                    } else {
                        System.arraycopy(
                                buffer, curPos + 22,
                                fragmentBuffer, fragmentLength,
                                frameLen);

                        fragmentLength += frameLen;
                    }
                }
            } else {
                // An unfragmented body is copied out as its own array.
                byte[] payload = ByteUtils.copyRange(
                        buffer, curPos + 22,
                        frameLen);
                emitFrame(buffer[ptr + 1],
                        payload, frameLen);
            }

            bufferLength = bufferLength - frameLen - 22;
            curPos = curPos + frameLen + 22;

            // With 22 or fewer bytes left, even a bare complete header waits for more data.
            if (bufferLength <= 22) {
                ByteUtils.compact(
                        buffer, curPos,
                        bufferLength);
                curPos = 0;
                break;
            }
        }
    }

}
