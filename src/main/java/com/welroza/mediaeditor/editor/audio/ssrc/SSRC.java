package com.welroza.mediaeditor.editor.audio.ssrc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * 采样率转换：把小端、声道交错的 PCM 从 sfrq 转到 dfrq，整个转换在构造函数中完成，流不会被关闭。
 * 低通是 Kaiser 窗 sinc（阻带 96 dB），截止在两种采样率中较低者的奈奎斯特频率之下，
 * 输出帧数为 输入帧数 * dfrq / sfrq（向下取整）。
 */
public class SSRC {
    /**
     * 阻带衰减（dB）
     */
    private static final double STOP_DB = 96;
    /**
     * 滤波器表每个输入样本间隔的步数，步之间线性插值
     */
    private static final int STEPS = 512;

    /**
     * @param bps    输入每样本字节数（1 为无符号 8 位，其余为有符号小端）
     * @param dbps   输出每样本字节数，超出范围的值被截断
     * @param nch    声道数
     * @param length 最多读取的输入字节数，Integer.MAX_VALUE 表示读到流结束
     * @param att    输出衰减（dB）
     * @param dither 非 0 时加 ±1 LSB 三角分布抖动
     * @param quiet  为 false 时结束后在标准错误输出帧数
     */
    public SSRC(InputStream in, OutputStream out, int sfrq, int dfrq, int bps, int dbps, int nch,
                int length, double att, int dither, boolean quiet) throws IOException {
        double scale = Math.min(1.0, (double) dfrq / sfrq);
        // Cut-off and transition width in cycles per input sample: the stop band starts at the
        // lower Nyquist frequency.
        double fc = 0.475 * scale, df = 0.05 * scale;
        double beta = 0.1102 * (STOP_DB - 8.7);
        int hw = (int) Math.ceil((STOP_DB - 7.95) / (14.36 * df) / 2);
        double[] tab = new double[hw * STEPS + 2];
        double i0beta = I0Bessel.value(beta);
        for (int i = 0; i < hw * STEPS; i++) {
            double x = (double) i / STEPS, u = x / hw, w = 2 * Math.PI * fc * x;
            tab[i] = 2 * fc * (i == 0 ? 1 : Math.sin(w) / w)
                    * I0Bessel.value(beta * Math.sqrt(1 - u * u)) / i0beta;
        }

        int size = Integer.highestOneBit(2 * hw + 1) << 1, mask = size - 1;
        double[][] ring = new double[nch][size];
        double[] coef = new double[2 * hw];
        double gain = Math.pow(10, -att / 20) * (1L << (8 * dbps - 1)) / (1L << (8 * bps - 1));
        long outMax = (1L << (8 * dbps - 1)) - 1;
        int frame = bps * nch;
        long inLimit = length / frame, frames = 0, n = -1, k = 0, outFrames = Long.MAX_VALUE;
        byte[] ib = new byte[frame * 4096];
        byte[] ob = new byte[dbps * nch * 4096];
        int op = 0;
        Random random = new Random(0);
        boolean eof = false;
        while (k < outFrames) {
            int got = 0;
            if (!eof) {
                got = readFull(in, ib, (int) Math.min(4096, inLimit - frames) * frame) / frame;
                frames += got;
                if (got == 0) {
                    eof = true;
                    outFrames = frames * dfrq / sfrq;
                    continue;
                }
            }
            // After the end, one zero frame per pass until the last output frame is complete.
            for (int f = 0; f < Math.max(got, 1) && k < outFrames; f++) {
                n++;
                for (int c = 0; c < nch; c++) {
                    ring[c][(int) (n & mask)] = got == 0 ? 0 : sample(ib, (f * nch + c) * bps, bps);
                }
                // Output frame k lies at input time p + frac and needs inputs p-hw+1 .. p+hw.
                for (long p; k < outFrames && (p = k * sfrq / dfrq) + hw <= n; k++) {
                    double frac = (double) (k * sfrq % dfrq) / dfrq;
                    for (int j = 0; j < 2 * hw; j++) {
                        double a = Math.abs(frac + hw - 1 - j) * STEPS;
                        int i = (int) a;
                        coef[j] = tab[i] + (a - i) * (tab[i + 1] - tab[i]);
                    }
                    long base = p - hw + 1;
                    for (int c = 0; c < nch; c++) {
                        double y = 0;
                        for (int j = 0; j < 2 * hw; j++) {
                            y += coef[j] * ring[c][(int) ((base + j) & mask)];
                        }
                        y *= gain;
                        if (dither != 0) y += random.nextDouble() - random.nextDouble();
                        long v = Math.max(-outMax - 1, Math.min(outMax, Math.round(y)));
                        if (dbps == 1) v += 128;
                        for (int b = 0; b < dbps; b++) ob[op++] = (byte) (v >> (8 * b));
                    }
                    if (op == ob.length) {
                        out.write(ob, 0, op);
                        op = 0;
                    }
                }
            }
        }
        out.write(ob, 0, op);
        out.flush();
        if (!quiet) System.err.println("SSRC " + sfrq + " -> " + dfrq + ": " + frames + " -> " + k + " frames");
    }

    /**
     * 小端样本，1 字节为无符号
     */
    private static long sample(byte[] b, int o, int bps) {
        if (bps == 1) return (b[o] & 0xff) - 128;
        long v = b[o + bps - 1];
        for (int i = bps - 2; i >= 0; i--) v = (v << 8) | (b[o + i] & 0xff);
        return v;
    }

    /**
     * 读满 len 字节，只有到流结束时才会少读
     */
    private static int readFull(InputStream in, byte[] b, int len) throws IOException {
        int total = 0;
        for (int r; total < len && (r = in.read(b, total, len - total)) > 0; ) total += r;
        return total;
    }
}
