/*
 * Holds fixed video values: width and height pairs, plus two sets of SPS and PPS bytes, each
 * starting with the 00 00 00 01 start code that DecodeThread's dispatchNal checks for.
 */
package alranix.ufo.sdk.util;

public final class VideoConstants {

    // width, height size
    public static final int[][] resolutions = new int[][] {
        {320, 240}, {640, 400}, {1280, 720}, {720, 560}, {1920, 1080}
    };

    // sps/pps header
    public static byte[] spsHeaderA = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
            (byte) 0x67, (byte) 0x42, (byte) 0x00, (byte) 0x1F,
            (byte) 0xE9, (byte) 0x00, (byte) 0xA0, (byte) 0x0B, (byte) 0x72
    };

    public static byte[] ppsHeaderA = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
            (byte) 0x68, (byte) 0xCE, (byte) 0x38, (byte) 0x80
    };

    public static byte[] spsHeaderB = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
            (byte) 0x67, 0x42, 0x00, 0x1F,
            (byte) 0xE9, 0x01, 0x40, 0x7B, 0x20
    };

    /**
     * Same bytes as ppsHeaderA, but a separate array, so writing one leaves the other unchanged.
     */
    public static byte[] ppsHeaderB = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
            (byte) 0x68, (byte) 0xCE, (byte) 0x38, (byte) 0x80
    };

}
