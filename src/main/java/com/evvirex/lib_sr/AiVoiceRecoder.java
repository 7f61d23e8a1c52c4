package com.evvirex.lib_sr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on a background thread and hands each buffer
 * to the Callback.
 */
public class AiVoiceRecoder {
    public static enum Status{
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE,
        STATUS_STOP
    }
    //tag
    private static final String TAG = "AiVoiceRecoder";
    //音訊獲取源
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
    //音頻採樣率
    private static final int AUDIO_SAMPLE_RATE = 16000;
    //設置音頻的錄製的聲道CHANNEL_IN_STEREO爲雙聲道，CHANNEL_IN_MONO爲單聲道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    //音頻編碼
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    //所需緩衝區大小
    private int bufferSizeInBytes = 0;

    //音頻錄製
    private AudioRecord audioRecord;
    //音頻各州狀態
    private volatile Status status = Status.STATUS_NO_READY;
    //錄音唯一id, 每次生成自增
    private int voiceId = 1;

    //錄音回調
    private Callback mCallback;

    public AiVoiceRecoder(Callback callback){
        // 獲取緩衝區所需的最小大小，作為錄製緩衝區大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL, AUDIO_ENCODING);
        //創建 音頻錄製對象
        audioRecord = new AudioRecord(AUDIO_INPUT,
                AUDIO_SAMPLE_RATE, AUDIO_CHANNEL,
                AUDIO_ENCODING, bufferSizeInBytes);
        // READY is set even if the AudioRecord failed to initialize. startRecord checks the real
        // state before recording.
        status = Status.STATUS_READY;

        this.mCallback = callback;
    }

    public Status getStatus() {
        return status;
    }

    public int getVoiceId() {
        return voiceId;
    }

    /**
     * Stopping the AudioRecord and leaving START ends the read loop. A later startRecord begins a
     * new recording with a new id and count reset to 0.
     */
    public void pauseRecord(){
        Log.d(TAG,"===pauseRecord===");
        if(status!=Status.STATUS_START){
            Log.d(TAG,"already pause");
        }else {
            audioRecord.stop();
            status = Status.STATUS_PAUSE;
        }
    }
    /**
     * 釋放資料来源
     */
    public void release(){
        // Once audioRecord is null this instance can no longer record, so a new recorder is
        // needed.
        Log.d("AudioRecorder","===release===");
        if(audioRecord!=null){
            audioRecord.release();
            audioRecord=null;
        }
        status = Status.STATUS_NO_READY;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }
    /**
     * 开始录取
     */
    public void startRecord(){

        Log.d(TAG,"===startRecord===" + audioRecord.getState());
        //未初始化则不录音
        if(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED){
            Log.w(TAG,"recode not initialized");
            return;
        }
        // Capture and the START status both come before the thread, so a pause or stop made
        // right after this call already ends the read loop.
        audioRecord.startRecording();
        status = Status.STATUS_START;
        // The thread keeps its own reference, since stopRecord releases and clears the field.
        final AudioRecord record = audioRecord;
        //开启子线程
       Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //byte 数组 存储当前bufferSize长度字节
                byte[] audioData = new byte[bufferSizeInBytes];
                int readSize = 0;
                int count = 0;
                //调用开始录取回调
                if(mCallback!=null){
                    // Pre-increment means the first recording of an instance gets id 2, since
                    // voiceId starts at 1.
                    mCallback.onStart(updateVoiceId());
                }

                //循环读取数据
                while (status == Status.STATUS_START){
                    //一次多个的方法读取录音，放入audioData中
                    readSize = record.read(audioData,0,bufferSizeInBytes);
                    //跳过读取失败和空的录音包
                    if(AudioRecord.ERROR_INVALID_OPERATION != readSize
                    && mCallback!=null
                    && readSize!=0){
                        //将录取数据回调
                        mCallback.onData(voiceId,count,audioData);
                        //录取+1
                        count++;
                    }
                }
            }
        });
        // onStart and onData run on this recording thread, not the caller's.
        thread.start();
    }

    /**
     * 停止录音
     */
    public void stopRecord(){
        Log.d("AudioRecorder","===stopRecord===");
        if(status == Status.STATUS_NO_READY || status == Status.STATUS_READY){
            Log.d(TAG,"already stop");
        }
        else {
            // From START or PAUSE the recorder is stopped and then released, so stopping makes the
            // instance single-use.
            audioRecord.stop();
            status = Status.STATUS_STOP;
            release();
        }
    }

    /**
     * 更新 录音 ID 自增
     * @return
     */
    public int updateVoiceId(){
        return ++voiceId;
    }

    public interface Callback {
        void onStart(int voiceId);
        void onData(int voiceId,int count,byte[] data);

    }
}
