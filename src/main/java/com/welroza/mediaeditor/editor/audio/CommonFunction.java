/*
 * Endian-aware conversions between a 16-bit sample and two bytes; GetShort undoes GetBytes for the
 * same bigEnding.
 */
package com.welroza.mediaeditor.editor.audio;

/**
 * 16 位 PCM 样本与字节之间的转换。bigEnding 为 true 时高字节在前，否则低字节在前（小端）。
 */
public class CommonFunction {

    /**
     * short 转两个字节，例如 0x1234 小端得到 {0x34, 0x12}
     */
    public static byte[] GetBytes(short value, boolean bigEnding) {
        byte low = (byte) value, high = (byte) (value >> 8);
        return bigEnding ? new byte[]{high, low} : new byte[]{low, high};
    }

    /**
     * 两个字节按字节序拼成 short
     */
    public static short GetShort(byte first, byte second, boolean bigEnding) {
        // The & 0xff stops sign extension of the low byte: big-endian 0x12, 0xF0 gives 0x12F0,
        // while an unmasked 0xF0 would widen to 0xFFFFFFF0 and give 0xFFF0.
        return bigEnding ? (short) ((first << 8) | (second & 0xff))
                : (short) ((second << 8) | (first & 0xff));
    }

    /**
     * 两个 short 样本（各两个字节）取平均，按同一字节序返回两个字节
     */
    public static byte[] AverageShortByteArray(byte firstByte1, byte firstByte2, byte secondByte1,
                                               byte secondByte2, boolean bigEnding) {
        int first = GetShort(firstByte1, firstByte2, bigEnding);
        int second = GetShort(secondByte1, secondByte2, bigEnding);
        // Summed as int so 32767 + 32767 cannot overflow; the shift floors, so -3 and 0 give -2.
        return GetBytes((short) ((first + second) >> 1), bigEnding);
    }
}
