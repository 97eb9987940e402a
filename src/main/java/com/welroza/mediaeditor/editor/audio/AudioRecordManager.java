package com.welroza.mediaeditor.editor.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.welroza.mediaeditor.editor.Tool;

import java.io.File;
import java.io.IOException;

//录音模块
public class AudioRecordManager {

    /**
     * Set by start before the thread runs, so an early stop is kept. The recording thread checks
     * this every 10 ms. stop only clears it.
     */
    private volatile boolean isRecording;
    private onStartRecord onStartRecord;
    private onEndRecord onEndRecord;


    public AudioRecordManager(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * Each call starts a new thread and a new recording file. An IOException during setup ends
     * that attempt.
     */
    public void start() {
        this.isRecording = true;
        new Thread(() -> {
            try {
                start(context);
            } catch (IOException e) {
                e.printStackTrace();
                this.stop();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns at once. The worker sees the flag within about 10 ms, stops and releases the
     * recorder, and then runs onEnd.
     */
    public void stop() {
        this.isRecording = false;
    }


    private void start(Context context) throws IOException, InterruptedException {

        // 配置AudioRecord
        int sampleRateInHz = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO; // 双声道
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 音频数据编码为PCM格式

        AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        MediaRecorder recorder = new MediaRecorder();
        String path = Tool.INSTANCE.getSdcardDataPath(context) + "/record";
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        // The name is the current time in milliseconds, so two starts in the same millisecond
        // would write to the same file.
        String fileName = path + "/" + System.currentTimeMillis() + ".aac";
        recorder.setOutputFile(fileName);
        // MediaRecorder needs the source, then the output format, then the encoder, then prepare.
        // Any other order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        //AAC_ADTS 代表使用AAC的ADTS（音频数据传输流）进行编码
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioSamplingRate(sampleRateInHz);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        recorder.prepare();
        recorder.start();
        if (this.onStartRecord != null) this.onStartRecord.onStart(fileName);
        while (this.isRecording) Thread.sleep(10);
        // Both callbacks run on the recording thread. onEnd runs once the recorder is stopped
        // and released, so the file is finished.
        recorder.stop();
        recorder.release();
        if (this.onEndRecord != null) this.onEndRecord.onEnd(fileName);
    }

    public void setOnEndRecord(AudioRecordManager.onEndRecord onEndRecord) {
        this.onEndRecord = onEndRecord;
    }

    public void setOnStartRecord(AudioRecordManager.onStartRecord onStartRecord) {
        this.onStartRecord = onStartRecord;
    }

    public interface onStartRecord {
        void onStart(String path);
    }

    public interface onEndRecord {
        void onEnd(String path);
    }
}
