/*
 * Runs a listener-supplied audio recording off the main thread. It calls onStart on the main
 * thread first, then recordAudio in the background, then onSaved on the main thread with the path
 * that recordAudio returned.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.os.AsyncTask;

public class AudioRecordTask extends AsyncTask<Void, Void, String> {


    private AudioRecordListener onSaveAudioTask;

    public AudioRecordTask() {
    }

    @Override
    protected String doInBackground(Void... unused) {
        return onSaveAudioTask.recordAudio();
    }

    @Override
    protected void onPostExecute(String filePath) {
        onSaveAudioTask.onSaved(filePath);
    }

    @Override
    protected void onPreExecute() {
        onSaveAudioTask.onStart();

    }

    /**
     * Must be called before execute, because all three task steps call this listener.
     */
    public void setOnSaveAudioTaskListener(AudioRecordListener onSaveAudioTask) {
        this.onSaveAudioTask = onSaveAudioTask;
    }

    public interface AudioRecordListener {
        String recordAudio();
        void onSaved(String filePath);
        void onStart();
    }

}
