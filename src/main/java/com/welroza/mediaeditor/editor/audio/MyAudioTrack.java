/*
 * Call init once before writing: it builds a music-stream track in stream mode and starts
 * playback, after which playAudioTrack hands PCM to it. release stops and frees the track and
 * clears the reference, so init can build a new one.
 */
package com.welroza.mediaeditor.editor.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 流模式的 AudioTrack 简单封装，用于边解码边播放 PCM
 */
public class MyAudioTrack {
    private final int mFrequency;//采样率
    private final int mChannel;//声道配置
    private final int mSampBit;//编码格式
    private AudioTrack mAudioTrack;

    public MyAudioTrack(int frequency, int channel, int sampBit) {
        mFrequency = frequency;
        mChannel = channel;
        mSampBit = sampBit;
    }

    /**
     * 创建 AudioTrack 并开始播放，之后写入的 PCM 立即送去播放
     */
    @SuppressWarnings("deprecation")
    public void init() {
        // The smallest buffer the platform allows for this rate, channel configuration and
        // encoding.
        int minBufSize = AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency, mChannel, mSampBit,
                minBufSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    /**
     * 写入 PCM，流模式下缓冲区满时会阻塞
     */
    public void playAudioTrack(byte[] data, int offset, int length) {
        mAudioTrack.write(data, offset, length);
    }

    public void release() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            // Cleared so a second release does nothing.
            mAudioTrack = null;
        }
    }
}
