/*
 * Byte helpers for the link: little- and big-endian reads, buffer moves, a scan for 22-byte stream
 * headers, and builders for packets that start with 0x7e and end with a checksum byte and 0x0d.
 * StreamParser uses the reads, compact, copyRange and findStartCode; the builders share
 * writeHeader and setChecksum.
 */
package alranix.ufo.sdk.util;

import java.util.TimeZone;

public final class ByteUtils {

    public static void compact(byte[] data, int start, int length) {
        // arraycopy handles the overlap when moving the tail to index 0.
        System.arraycopy(data, start, data, 0, length);
    }

    public static byte[] copyRange(byte[] data, int start, int length) {
        byte[] res = new byte[length];
        System.arraycopy(data, start, res, 0, length);
        return res;
    }

    /**
     * Unsigned result from 0 to 65535; bytes 0x34, 0x12 give 0x1234.
     */
    public static int readShortLe(byte[] data, int pos) {
        return data[pos] & 0xff |
                data[pos + 1] << 8 & 0xff00;
    }

    /**
     * The first byte is the high one: bytes 0x12, 0x34 give 0x1234.
     */
    public static int readShortBe(byte[] data, int pos) {
        return data[pos + 1] & 0xff |
                data[pos] << 8 & 0xff00;
    }

    /**
     * Masking with 0xffffffff keeps all bits, so a high top byte makes the result negative: bytes
     * 01 00 00 80 give 0x80000001.
     */
    public static int readIntLe(byte[] data, int pos) {
        return data[pos] & 0xff |
                data[pos + 1] << 8 & 0xff00 |
                data[pos + 2] << 16 & 0xff0000 |
                data[pos + 3] << 24 & 0xffffffff;
    }

    /**
     * Returns the first index in [offset, offset + length) where byte 0x90 is followed by one of
     * the listed bytes and the little-endian int at +8 is zero; otherwise -1.
     */
    public static int findStartCode(byte[] buffer, int offset, int length) {
        int i = offset;
        // A header is 22 bytes, so a start code is looked for only where one fits in the buffer.
        for (; i < offset + length && i + 22 <= buffer.length; i++) {
            if (buffer[i] == (byte) 0x90 &&
                    (buffer[i + 1] == (byte) 0x60 ||
                            buffer[i + 1] == (byte) 0x00 ||
                            buffer[i + 1] == (byte) 0x65 ||
                            buffer[i + 1] == (byte) 0x64 ||
                            buffer[i + 1] == (byte) 0x78 ||
                            buffer[i + 1] == (byte) 0x79)) {
                int value = readIntLe(buffer, i + 8);
                if (value == 0)
                    return i;
            }
        }
        return -1;
    }

    public static byte[] currentTimeBytes() {
        // Local seconds since the epoch using the raw zone offset, so daylight saving is not
        // applied; the low 32 bits are written big-endian.
        long millis = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        long seconds = millis / 1000;
        return new byte[]{
                (byte) ((seconds >> 24) & 0xff),
                (byte) ((seconds >> 16) & 0xff),
                (byte) ((seconds >> 8) & 0xff),
                (byte) (seconds & 0xff),
        };
    }

    /**
     * Lengths come from String.length() while bytes come from getBytes(), so one byte per
     * character and at most 255 are assumed. Name "ab" with pass "x" gives 2,'a','b',1,'x'; with
     * pass null, 2,'a','b',0.
     */
    public static byte[] packStrings(String name, String pass) {
        byte[] buffer = null;
        if(pass == null){
            buffer = new byte[1 + name.length() + 1];
            buffer[0] = (byte) name.length();
            System.arraycopy(name.getBytes(), 0, buffer, 1, name.length());
            buffer[buffer.length - 1] = 0;
        }else{
            buffer = new byte[1 + name.length() + 1 + pass.length()];
            buffer[0] = (byte) name.length();
            System.arraycopy(name.getBytes(), 0, buffer, 1, name.length());
            buffer[1 + name.length()] = (byte) pass.length();
            System.arraycopy(pass.getBytes(), 0, buffer, 1 + name.length() + 1, pass.length());
        }
        return buffer;
    }

    private static void writeHeader(byte[] buffer, int id) {
        buffer[0] = (byte) 0x7e;
        // The id is stored big-endian in bytes 1 and 2.
        buffer[1] = (byte) ((id >> 8) & 0xff);
        buffer[2] = (byte) (id & 0xff);
    }

    private static void setChecksum(byte[] buffer) {
        buffer[buffer.length - 2] = checksum(buffer);
        buffer[buffer.length - 1] = 0x0d;
    }

    /**
     * The layout is 0x7e, id high, id low, length, type, data, checksum, 0x0d, with length
     * counting type plus data. Three data bytes give ten bytes with byte 3 equal to 4.
     */
    public static byte[] buildDataPacket(short id, byte type, byte[] data) {
        byte[] buffer = new byte[1 + 2 + 1 + 1 + data.length + 2];
        writeHeader(buffer, id);
        buffer[3] = (byte) (1 + data.length);
        buffer[4] = type;
        System.arraycopy(data, 0, buffer, 5, data.length);
        setChecksum(buffer);
        return buffer;
    }

    public static byte[] buildCommand(short id, int cmd) {
        // Ten bytes, with byte 3 fixed at 4 and cmd in byte 4; bytes 5 to 7 stay zero.
        byte[] buffer = new byte[2 + 2 + 4 + 2];
        writeHeader(buffer, id);
        buffer[3] = 0x04;
        buffer[4] = (byte) cmd;
        setChecksum(buffer);
        return buffer;
    }

    public static byte[] buildCommandWithArgs(short id, int cmd, int arg) {
        byte[] buffer = new byte[2 + 2 + 4 + 2];
        writeHeader(buffer, id);
        buffer[3] = 0x04;
        buffer[4] = (byte) cmd;
        // Same as buildCommand, with arg put in byte 5.
        buffer[5] = (byte) arg;
        setChecksum(buffer);
        return buffer;
    }

    /**
     * Sums signed bytes from index 1 to length - 3, skipping the 0x7e start and the two trailing
     * bytes. For buildCommand with id 1 and cmd 2 the sum is 7, giving 0x4e.
     */
    public static byte checksum(byte[] data) {
        int sum = 0;
        int i = 1;
        while (i < data.length - 2) {
            sum += data[i];
            ++i;
        }
        return (byte) (0x55 - sum);
    }
}
