/*
 * Decodes ADTS-framed AAC packets with a MediaCodec decoder and plays the resulting PCM through a
 * MyAudioTrack. prepare (or start, which just calls it) must run before decode: it builds the
 * player and configures and starts the decoder for 48 kHz stereo AAC LC. Each decode call queues
 * one packet without waiting, then drains every ready output buffer into the player. stop releases
 * the player first, then the decoder.
 */
package com.welroza.mediaeditor.editor.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AACDecoderUtil {
    private static final String TAG = "AACDecoderUtil";

    private MediaCodec mDecoder;//硬解码(解码Aac压缩文件用到)
    private static final int CHANNEL_COUNT = 2; //通道数
    private static final int SAMPLE_RATE = 48000;
    private MyAudioTrack mPlayer;//播放pcm流用到
    /**
     * Counts decode calls that found no output ready right after queueing; it is never reset.
     */
    private int count = 0;

    public AACDecoderUtil() {
    }

    public void start() {
        prepare();
    }

    /**
     * 硬解码器初始化
     */
    public boolean prepare() {
        mPlayer = new MyAudioTrack(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        mPlayer.init();
        try {
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat format = new MediaFormat();

            //ADTS（ Audio Data Transport Stream）是AAC音频的传输流格式。
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            //AudioSpecificConfig: AAC LC, 48kHz, 双声道
            byte[] data = new byte[]{(byte) 0x11, (byte) 0x90};
            ByteBuffer csd_0 = ByteBuffer.wrap(data);
            // If CHANNEL_COUNT or SAMPLE_RATE changes, these two bytes must change to
            // match.
            format.setByteBuffer("csd-0", csd_0);

            // No surface, no crypto and flags 0, so the codec is set up as a decoder.
            mDecoder.configure(format, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (mDecoder == null) {
            return false;
        }
        mDecoder.start();
        return true;
    }


    public void decode(byte[] org, int offset, int lenght) {
        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();

        try {
            // A timeout of 0 means no waiting: if no input buffer is free, this packet is dropped.
            int inputBufferIndex = mDecoder.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();//清除原有数据
                inputBuffer.put(org, offset, lenght);
                // The packet must fit the input buffer's capacity, or put throws and the catch
                // below logs it.
                mDecoder.queueInputBuffer(inputBufferIndex, 0, lenght, 0, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex < 0) {
                // Negative results include try-again-later and the format or buffer-change
                // notices, all counted alike.
                count++;
            }
            //每次取出都要取到最后一帧，因为有可能与塞到input里的帧不是一一对应的
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // With 16-bit stereo each frame is 4 bytes, so one AAC frame of 1024 samples per
                // channel yields 4096 bytes.
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                ((Buffer) outputBuffer).clear();
                //AudioTrack写数据取出每一帧的代码，写到AudioTrack里用于播放pcm流
                mPlayer.playAudioTrack(outData, 0, bufferInfo.size);
                // false means nothing is rendered to a surface; the buffer just goes back to the
                // codec.
                mDecoder.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }


    public int getCount() {
        return count;
    }

    /**
     * 停止
     */
    public void stop() {
        // The player is released and set to null; the decoder is stopped and released but the
        // field keeps its reference.
        try {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
