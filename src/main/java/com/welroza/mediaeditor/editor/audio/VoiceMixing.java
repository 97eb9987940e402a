package com.welroza.mediaeditor.editor.audio;

/**
 * 音频混音
 */
public class VoiceMixing {

    /**
     * 将整形short数组转成byte类型数组
     *
     * @param arr 整形数组
     * @return 返回字节数组
     */
    public static byte[] toByteArray(short[] arr) {
        // The low byte comes first: 0x1234 becomes {0x34, 0x12}, and the output is twice as long
        // as the input.
        int len = arr.length;
        byte[] byteArray = new byte[len << 1];
        for (int i = 0; i < len; i++) {
            byteArray[(i << 1) + 1] = (byte) ((arr[i] & 65280) >> 8);
            byteArray[i << 1] = (byte) (arr[i] & 255);
        }
        return byteArray;
    }

    /**
     * 将byte类型数组转成整形short二维数组
     *
     * @param in      输入的二维数组
     * @param out     转换成short二维数组
     * @param channel 通道数(左右声道)
     * @param sample  采样点
     */
    public static void toShortArray(byte[][] in, short[][] out, int channel, int sample) {
        // Each in[i] needs at least 2*sample bytes and each out[i] at least sample entries, or
        // this throws.
        for (int i = 0; i < channel; i++) {
            for (int j = 0; j < sample; j++) {
                out[i][j] = (short) ((in[i][2 * j] & 255) | ((in[i][2 * j + 1] & 255) << 8));
            }
        }
    }

    /**
     * byte转short类型
     *
     * @param b  字节
     * @param b2 字节
     * @return 返回转后整形
     */
    public static short byteToShort(byte b, byte b2) {
        // b is the low byte: (0x34, 0x12) gives 0x1234.
        return (short) ((b & 255) | (b2 & 255) << 8);
    }

}
