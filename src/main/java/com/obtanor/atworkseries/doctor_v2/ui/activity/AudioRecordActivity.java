/*
 * Records microphone audio as one or more 3GP (AMR narrowband) segment files, one for each stretch
 * between pressing record and pausing. On the done button it merges them with mp4parser into one
 * file, has the media scanner index it, and returns its content URI as the activity result. The
 * recording flag lives in the tag of durationText: isRecording reads it, and showRecordingState,
 * showPausedState and bindViews set it. segmentPaths and the three millisecond counters are shared
 * by the timer, the record/pause toggle, reset and the save path. prepareDirectory must run before
 * the first startRecording, because newSegmentPath needs audioDir and segmentPaths.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.AudioRecordTask;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AudioRecordActivity extends BaseCompatActivity {

    private static final String LOG_TAG = AudioRecordActivity.class.getSimpleName();



    private FloatingActionButton doneButton;
    private FloatingActionButton resetButton;

    private FloatingActionButton recordButton;

    private TextView durationText;

    private File audioDir;
    private long startTime = 0L;

    private MediaRecorder recorder = null;
    private ArrayList<String> segmentPaths;

    private Handler timerHandler = new Handler();

    /**
     * Milliseconds of the segment being recorded now; accumulatedMillis holds the finished
     * segments and totalMillis their sum, which mergeSegments checks for zero.
     */
    long segmentElapsed = 0L;
    long accumulatedMillis = 0L;
    long totalMillis = 0L;

    private View resetLayout;

    private View saveLayout;


    /**
     * Recomputes the shown duration from uptime; for example, accumulatedMillis 65000 plus a
     * segment 12500 ms old gives totalMillis 77500, so 77 seconds, shown as "01:17".
     */
    private Runnable timerRunnable = new Runnable() {

        @SuppressLint("DefaultLocale")
        @Override
        public void run() {

            segmentElapsed = SystemClock.uptimeMillis() - startTime;
            totalMillis = segmentElapsed + accumulatedMillis;


            int secs = (int) (totalMillis / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            durationText.setText("" + String.format("%02d", mins) + ":" +
                    String.format("%02d", secs));

            // Reposting itself with no delay keeps the display updating until showPausedState
            // removes the callback.
            timerHandler.postDelayed(this, 0);
        }
    };


    /**
     * Names the file by the current epoch milliseconds and adds it to segmentPaths before
     * returning, so a failed start has to remove the last entry again.
     */
    private String newSegmentPath() {
        Date now = new Date();
        String fileName = now.getTime() + ".3gp";
        String audioAbsolutePath = audioDir + File.separator + fileName;
        segmentPaths.add(audioAbsolutePath);
        return audioAbsolutePath;
    }

    private void prepareDirectory() {


        // With unwritable storage the method returns before audioDir and segmentPaths are set.
        if (!AppUtils.isExternalStorageReady()) {
            showMessage(getString(R.string.msg_sdcard_is_not_writable));
            return;
        }

        audioDir = new File(AppUtils.getTempDir(this), "files/audio/t");

        audioDir.mkdirs();

        // listFiles returns null if the folder could not be read, and the cleanup is then skipped;
        // otherwise the files from an earlier session are deleted from the folder.
        File[] files = audioDir.listFiles();

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }

        segmentPaths = new ArrayList<>();
    }

    /**
     * reset also calls this to restore the start state: display "00:00", recording flag false,
     * both action layouts hidden and the mic icon.
     */
    private void bindViews() {

        resetLayout = findViewById(R.id.lyt_reset);
        saveLayout = findViewById(R.id.lyt_save);

        recordButton = (FloatingActionButton) findViewById(R.id.timerValue);
        recordButton.setImageResource(R.drawable.ic_mic);

        durationText = (TextView) findViewById(R.id.txt_duration);


        durationText.setText("00:00");

        // The Boolean tag is the recording flag; isRecording unboxes it, so it has to be set
        // before the record listener can fire.
        durationText.setTag(false);

        resetButton = (FloatingActionButton) findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reset();
            }
        });

        saveLayout.setVisibility(View.INVISIBLE);
        resetLayout.setVisibility(View.INVISIBLE);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording()) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });

    }

    /**
     * Starts the timer and UI first, then configures the recorder; MediaRecorder needs the audio
     * source set before the output format, and the file and encoder after it.
     */
    private void startRecording() {
        showRecordingState();

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(newSegmentPath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            segmentPaths.remove(segmentPaths.size() - 1);
            segmentElapsed = 0L;
            showPausedState();
            return;
        }

        recorder.start();
    }

    /**
     * Switches the UI to the paused state and adds segmentElapsed to accumulatedMillis even when
     * no recorder is active; reset, back, outside touch and save all call it.
     */
    private void stopRecording() {


        showPausedState();

        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }

        recorder = null;
    }

    // Joins all recorded segments into a single output file next to the segment folder
    protected String mergeSegments() throws IOException {
        // Returns null without writing when there are no segments or no recorded time. The output
        // goes into the parent of the segment folder, so deleteSegments and the folder cleanup in
        // prepareDirectory leave it in place.
        if (segmentPaths.isEmpty() || totalMillis == 0L) return null;
        String output = new File(audioDir.getParent(), "output.3gp").getPath();
        List<Movie> inMovies = new ArrayList<Movie>();
        Movie video;
        for (String fName : segmentPaths) {
            video = MovieCreator.build(fName);
            inMovies.add(video);
        }
        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();
        // Tracks are split by MP4 handler type, "soun" for audio and "vide" for video; each kind
        // is appended in segment order into one continuous track.
        for (Movie m : inMovies) {
            for (Track t : m.getTracks()) {
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }
        }
        Movie result = new Movie();
        if (audioTracks.size() > 0) {
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0) {
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        }
        RandomAccessFile ras = new RandomAccessFile(String.format(output), "rw");
        try {
            // Truncates any earlier output.3gp, so a shorter merge leaves none of its trailing
            // bytes behind.
            ras.setLength(0);
            FileChannel fc = ras.getChannel();
            new DefaultMp4Builder().build(result).writeContainer(fc);
            fc.close();
        } finally {
            ras.close();
        }
        return output;
    }

    /**
     * Failures to delete are ignored, and the list is kept; only reset clears it.
     */
    protected void deleteSegments() {
        for (String path : segmentPaths) {
            try {
                new File(path).delete();
            } catch (Exception ignore) {

            }
        }
    }

    protected boolean isRecording() {
        return (Boolean) durationText.getTag();
    }

    /**
     * Adding segmentElapsed here is what carries the time across pauses; stopping the timer leaves
     * the display at its last value.
     */
    protected void showPausedState() {
        accumulatedMillis += segmentElapsed;

        timerHandler.removeCallbacks(timerRunnable);
        durationText.setTag(false);
        recordButton.setImageResource(R.drawable.ic_play_arrow);
        resetLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Discards all segments and timing, then calls bindViews to put the screen back in its first
     * state; bindViews also sets the record and reset listeners again.
     */
    protected void reset() {
        stopRecording();
        deleteSegments();
        segmentPaths.clear();
        segmentElapsed = 0L;
        accumulatedMillis = 0L;
        totalMillis = 0L;
        bindViews();
    }

    /**
     * startTime marks the start of the new segment for the timer; the save and reset layouts stay
     * hidden while recording.
     */
    protected void showRecordingState() {
        startTime = SystemClock.uptimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
        durationText.setTag(true);
        recordButton.setImageResource(R.drawable.ic_pause);
        resetLayout.setVisibility(View.INVISIBLE);
        saveLayout.setVisibility(View.INVISIBLE);
    }

    private ProgressDialog progressDialog;

    /**
     * recordAudio stops recording and merges, and its finally block deletes the segments whether
     * or not the merge succeeded; a null result reaches onSaved as a failure.
     */
    protected void saveAudio() {
        AudioRecordTask task = new AudioRecordTask();
        task.setOnSaveAudioTaskListener(new AudioRecordTask.AudioRecordListener() {

            @Override
            public String recordAudio() {
                try {
                    stopRecording();

                    String outputFile = mergeSegments();

                    return outputFile;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                finally {
                    deleteSegments();

                }
            }


            @Override
            public void onStart() {
                progressDialog = ProgressDialog.show(AudioRecordActivity.this, null,
                        getString(R.string.msg_please_wait_), false, true);
            }

            @Override
            public void onSaved(final String backupFile) {
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
                // A failed merge has no file to scan or return.
                if (backupFile == null) {
                    showMessage(getString(R.string.msg_failed_to_save));
                    return;
                }
                // After the scan, the callback puts the file's content URI into the result Intent
                // with RESULT_OK and closes the screen.
                MediaScannerConnection.scanFile(AudioRecordActivity.this,
                        new String[]{backupFile}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i(LOG_TAG, "onScanCompleted" + uri.toString());

                                Intent data = new Intent();
                                data.setData(uri);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        });
            }
        });
        task.execute();
    }

    /**
     * Segments are deleted after super.onBackPressed, once recording has been stopped.
     */
    @Override
    public void onBackPressed() {
        stopRecording();
        super.onBackPressed();
        deleteSegments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window pass to windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH delivers them to onTouchEvent as ACTION_OUTSIDE.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.activity_record_audio_new);

        bindViews();
        prepareDirectory();
        doneButton = (FloatingActionButton) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAudio();
            }
    });
    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {


        // A touch outside the window discards the recording and closes the screen
        if (MotionEvent.ACTION_OUTSIDE == motionEvent.getAction()) {
            stopRecording();
            deleteSegments();
            finish();
            return true;
        }

        return super.onTouchEvent(motionEvent);
    }

}
