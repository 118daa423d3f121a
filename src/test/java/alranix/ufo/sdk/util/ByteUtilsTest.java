/*
 * Checks the byte layout, length and checksum of the packets ByteUtils builds, and how its
 * start-code search accepts or rejects a header.
 */
package alranix.ufo.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The app-to-drone packets: 7e idHi idLo len type data... checksum 0d, len + 6 bytes in all. */
public class ByteUtilsTest {

    @Test
    public void dataPacketCarriesLengthPayloadAndChecksum() {
        byte[] packet = ByteUtils.buildDataPacket((short) 0x0F10, (byte) 0, ByteUtils.packStrings("ab", "xyz"));
        byte[] withoutChecksum = packet.clone();
        withoutChecksum[packet.length - 2] = 0;
        // packStrings writes each string after a length byte: 2 a b 3 x y z. len 8 counts the type
        // byte plus these 7 data bytes, so the packet is 14 bytes long, with the checksum at index
        // 12 zeroed for the comparison.
        assertArrayEquals(new byte[] {0x7e, 0x0f, 0x10, 8, 0, 2, 'a', 'b', 3, 'x', 'y', 'z', 0, 0x0d}, withoutChecksum);
        assertEquals(packet[3] + 6, packet.length);
        int sum = 0;
        for (int i = 1; i < packet.length - 2; i++) {
            sum += packet[i];
        }
        // The checksum is 0x55 minus the sum of bytes 1 through 11, kept as a byte: here 85 - 602
        // = -517, which wraps to 0xFB.
        assertEquals((byte) (0x55 - sum), packet[packet.length - 2]);
    }

    @Test
    public void commandPacketsAreTenBytes() {
        byte[] command = ByteUtils.buildCommand((short) 0x0F41, 0);
        // 3857 is 0x0F11, and its argument lands in byte 5.
        byte[] withArgs = ByteUtils.buildCommandWithArgs((short) 3857, 0, 7);
        assertArrayEquals(new byte[] {0x7e, 0x0f, 0x41, 4, 0, 0, 0, 0, command[8], 0x0d}, command);
        assertEquals(7, withArgs[5]);
        assertEquals(10, withArgs.length);
    }

    @Test
    public void startCodeNeedsAKnownChannelAndZeroMarker() {
        byte[] data = new byte[42];
        data[3] = (byte) 0x90;
        data[4] = 0x33;
        data[20] = (byte) 0x90;
        data[21] = 0x60;
        // The 0x90 at index 3 is followed by 0x33, which is not accepted as a channel, so the
        // search moves on to index 20 with channel 0x60.
        assertEquals(20, ByteUtils.findStartCode(data, 0, 21));
        data[29] = 1;
        // A nonzero byte at index 29, nine past that header's start, makes it fail as well, so no
        // header is found.
        assertEquals(-1, ByteUtils.findStartCode(data, 0, 21));
    }
}
