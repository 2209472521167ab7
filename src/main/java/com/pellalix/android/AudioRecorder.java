/*
 * Records microphone audio to a single AMR file in the cache directory and reports outcomes
 * through one static AudioRecorderListener. There are two pairs of entry points. start and stop do
 * the work on the calling thread and return a boolean or the file path. startRecorder and
 * stopRecorder queue the same steps on a lazily created single-thread executor and report through
 * the listener instead. Both pairs share the static recorder field, so only one recording exists
 * at a time and every start first releases any earlier one. Listener action codes are -1 for
 * missing permission, -2 for a stop with no recording, -3 for an exception, 0 for started and 1
 * for stopped with the file path.
 */
package com.pellalix.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.pellalix.config.YYConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioRecorder {
    /**
     * Volatile because the executor thread sets and clears it while stop and stopRecorder read it
     * on the caller's thread.
     */
    static private volatile MediaRecorder recorder;
    static private AudioRecorderListener listener;
    /**
     * Created on the first startRecorder call. Being single-threaded, it runs a queued stop only
     * after any start queued before it.
     */
    static private ExecutorService executor;

    /**
     * Always records to audio/record.amr under the cache dir, deleting the previous file first, so
     * each recording replaces the last. On any exception it reports action -3, releases the recorder
     * and leaves it null.
     */
    static private boolean startMediaRecorder() {
        try {
            String recorderMediaDir = FileUtil.getCacheDirPath() + "audio/";
            if(!FileUtil.isDirPath(recorderMediaDir))
                FileUtil.createDirectory(recorderMediaDir);

            String path = recorderMediaDir + "record.amr";
            FileUtil.deleteFileOrDir(path);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioEncodingBitRate(16);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            Log.e("AudioRecorder", "doStart Exception:" + e.toString());
            if(listener != null) listener.onComplete(false, -3, "未知错误：" + e.toString());
            releaseRecorder();
            return false;
        }
    }

    static private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stops without releasing. The task in stopRecorder releases afterwards whether or not the
     * stop succeeded.
     */
    private static boolean stopMediaRecorder() {
        boolean success = false;
        try {
            recorder.stop();
            success = true;
        } catch (Exception stopEx) {
            stopEx.printStackTrace();
            if (listener != null) {
                listener.onComplete(false, -3, "未知错误：" + stopEx.toString());
            }
        }
        return success;
    }

    public static void setListener(AudioRecorderListener listener) {
        AudioRecorder.listener = listener;
    }

    /**
     * 请求音频录制权限
     */
    public static boolean start() {
        Log.i("AudioRecorder", "start, sdk=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, the system request is shown and the call fails at once with
            // action -1. The caller has to call start again once the user grants it, because this
            // method does not retry.
            if (ActivityManager.getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityManager.getActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, YYConfig.AUTHORITY_REQ_TAPE);
                if (listener != null)
                    listener.onComplete(false, -1, "请用户同意录音授权,在授权管理中授权应用录音权限");
                return false;
            }
        }

        // Releasing first means a repeated start never leaves an earlier MediaRecorder open and
        // unreleased.
        releaseRecorder();
        return startMediaRecorder();
    }

    public static boolean startRecorder() {
        Log.i("AudioRecorder", "startRecorder, sdk=" + Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ActivityManager.getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityManager.getActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, YYConfig.AUTHORITY_REQ_TAPE);
                if (listener != null) listener.onComplete(false, -1, "请用户同意录音授权,在授权管理中授权应用录音权限");
                return false;
            }
        }

        if(executor == null)
            executor = Executors.newSingleThreadExecutor();
        // Returning true only means the work was queued. Success (action 0) or failure (-3)
        // arrives later through the listener.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                releaseRecorder();
                if(startMediaRecorder())
                {
                    if(listener != null) listener.onComplete(true, 0, "开始录音成功");
                }
            }
        });
        return true;
    }

    public static String stop() {
        Log.i("AudioRecorder", "stop, media = " + recorder);
        // Stays empty if nothing was recording or if stop throws, so an empty result means there
        // is no usable file. The recorder is released either way.
        String path = "";
        if (recorder != null) {
            try {
                recorder.stop();
                path = FileUtil.getCacheDirPath() + "audio/" + "record.amr";
            } catch (Exception stopEx) {
                stopEx.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
        return path;
    }

    static public void stopRecorder() {
        Log.i("AudioRecorder", "stopRecorder, media = " + recorder);
        if(recorder != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (stopMediaRecorder()) {
                        if (listener != null) {
                            // The success report carries the fixed file path in its info argument
                            // rather than a message.
                            listener.onComplete(true, 1, FileUtil.getCacheDirPath() + "audio/" + "record.amr");
                        }
                    }

                    // Released even after a failed stop, so the next start begins from a null
                    // recorder.
                    releaseRecorder();
                }
            });
        }
        else if(listener != null)
            listener.onComplete(false, -2, "未开始录音");
    }
}
