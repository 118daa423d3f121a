/*
 * Feeds hand-built byte streams to StreamParser and records what its listener receives: each
 * payload with its channel, and each reported frame type. The packet helper lays out the 22-byte
 * header, and feed joins several packets into one buffer so that a single parser call must walk
 * through all of them. The tests cover joining fragments, skipping bytes before a header, and a
 * header split across two feed calls.
 */
package alranix.ufo.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The drone-to-app framing: a 22-byte header, then the payload. */
@RunWith(RobolectricTestRunner.class)
public class StreamParserTest {
    private final List<byte[]> payloads = new ArrayList<>();
    private final List<Integer> channels = new ArrayList<>();
    private final List<Integer> frameTypes = new ArrayList<>();
    private final StreamParser parser = new StreamParser(new StreamParser.ParserListener() {
        @Override
        public void onPayload(int channel, int sequence, byte[] payload, int length) {
            channels.add(channel);
            payloads.add(payload);
        }

        @Override
        public void onFrameType(int channel, int type) {
            frameTypes.add(type);
        }

        @Override
        public void onSeqLost() {
        }
    });

    /**
     * Layout used here: byte 0 is the 0x90 marker, 1 the channel, 3 the sequence number, 12-13 a
     * 0x1c flag plus the fragment bits when fragmented, 14 the frame type 2, and 20 the payload
     * length, which as a single byte keeps payloads under 256. The payload starts at byte 22.
     */
    static byte[] packet(int channel, int seq, int fragment, byte... payload) {
        byte[] data = new byte[22 + payload.length];
        data[0] = (byte) 0x90;
        data[1] = (byte) channel;
        data[3] = (byte) seq;
        // A fragment value of 0 leaves bytes 12-13 at zero, which marks an unfragmented packet.
        if (fragment != 0) {
            data[12] = 0x1c;
            data[13] = (byte) fragment;
        }
        data[14] = 2;
        data[20] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 22, payload.length);
        return data;
    }

    private void feed(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        byte[] data = all.toByteArray();
        parser.feed(data, data.length);
    }

    @Test
    public void fragmentsAreJoinedIntoOnePayload() {
        // Fragment bits 0x80, 0x20 and 0x40 mark the first, middle and last pieces, and the three
        // pieces must come out as one payload.
        feed(packet(0x60, 1, 0x80, (byte) 1, (byte) 2), packet(0x60, 2, 0x20, (byte) 3),
                packet(0x60, 3, 0x40, (byte) 4, (byte) 5));
        assertEquals(1, payloads.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, payloads.get(0));
        assertEquals(Integer.valueOf(0x60), channels.get(0));
        assertEquals("resolution row reported once", List.of(2), frameTypes);
    }

    @Test
    public void bytesBeforeAHeaderAreSkipped() {
        // The three leading bytes contain no 0x90 marker and are dropped; channel 0x00 is
        // delivered just like 0x64.
        feed(new byte[] {5, 6, 7}, packet(0x64, 1, 0, (byte) 9, (byte) 8), packet(0x00, 2, 0, (byte) 7));
        assertEquals(2, payloads.size());
        assertArrayEquals(new byte[] {9, 8}, payloads.get(0));
        assertEquals(Integer.valueOf(0x64), channels.get(0));
        assertEquals(Integer.valueOf(0x00), channels.get(1));
    }

    @Test
    public void packetSplitAcrossTwoFeedsIsKept() {
        byte[] whole = packet(0x64, 1, 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4);
        byte[] next = packet(0x64, 2, 0, (byte) 6);
        byte[] first = new byte[30];
        System.arraycopy(whole, 0, first, 0, 10);
        // Only the first 10 of the array's 30 bytes are passed, less than a full header, so
        // nothing can come out yet.
        parser.feed(first, 10);
        assertEquals(0, payloads.size());
        byte[] rest = new byte[whole.length - 10 + next.length];
        System.arraycopy(whole, 10, rest, 0, whole.length - 10);
        System.arraycopy(next, 0, rest, whole.length - 10, next.length);
        // The rest of the first packet and all of the second arrive together, so the parser must
        // have kept the first 10 bytes between calls.
        parser.feed(rest, rest.length);
        assertEquals(2, payloads.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, payloads.get(0));
        assertArrayEquals(new byte[] {6}, payloads.get(1));
    }
}
