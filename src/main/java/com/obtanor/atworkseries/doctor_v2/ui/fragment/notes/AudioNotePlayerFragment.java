/*
 * Plays the audio attachment of one note. After the view exists, a background task reads the
 * attachment by note id, and its stored file name is resolved under the app root directory. A
 * MediaPlayer is then prepared for that file. The play button toggles start and pause, and while
 * the player is playing, a handler refreshes the elapsed and total time labels and a seek bar
 * whose maximum is 10000. Dragging the seek bar stops the refresh, seeks the player to the chosen
 * point and starts the refresh again. The player is released before a new one is made and when the
 * fragment is destroyed.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.NumberUtils;

import java.io.File;

public class AudioNotePlayerFragment extends BaseFragment {

    /**
     * Set by loadAttachment once the background read delivers its result; null until then.
     */
    private AttachmentData attachment;

    /**
     * Read from the "id" argument in onCreate and used as the key of the attachment lookup.
     */
    private long noteId;

    private AppCompatSeekBar seekBar;
    private View playerControls;
    private TextView titleView;
    private ImageButton playButton;
    private TextView currentDurationView;
    private NumberUtils timeFormatter;
    private TextView totalDurationView;
    /**
     * Set only when the attachment names a stored file; reset to null when preparing fails, which
     * makes updateProgress show empty labels.
     */
    private File audioFile;
    /**
     * Created for each shown attachment by preparePlayer; set to null when prepare fails.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the looper of the thread that builds the fragment, so each progress callback runs
     * there.
     */
    private Handler handler = new Handler();
    
    /**
     * Refreshes once, then reposts itself after 100 ms only while the player is playing, so the
     * refresh stops by itself after a pause or at completion.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 100L);
            }
        }
    };

    /**
     * Pending progress callbacks are removed before the release, so none of them runs against a
     * released player.
     */
    private void releasePlayer() {
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Does nothing until both the attachment and its stored name are present; the file path is the
     * app root directory plus the stored name.
     */
    private void showAttachment() {
        if (attachment != null) {
            String storedName = attachment.getStoredName();
            if (storedName != null) {
                audioFile = new File(AppUtils.getAppRootDir(getContext()), storedName);

                String title = AppUtils.trimOrEmpty(attachment.getTitle());
                // Falls back to the file's name when the trimmed title is blank.
                titleView.setText(AppUtils.isBlank(title) ? audioFile.getName() : title);

                preparePlayer(playButton, audioFile);
                // Fills the labels and the seek bar at once, so the total duration shows before
                // playback starts.
                updateProgress();
            }
        }
    }

    private void loadAttachment() {
        // The database read runs off the main thread; onPostExecute applies the result back on the
        // main thread.
        new AsyncTask<Void, Void, AttachmentData>() {

            @Override
            protected AttachmentData doInBackground(Void... voids) {
                return database.getAttachment(noteId);
            }

            @Override
            protected void onPostExecute(AttachmentData data) {
                // A load that ends after the view is gone makes no player; a new view loads again.
                if (getView() == null) {
                    return;
                }
                attachment = data;
                showAttachment();
            }
        }.execute();
    }

    /**
     * prepare() is synchronous. The completion listener puts the play icon back so the button
     * shows the next action. A player from an earlier view is released first.
     */
    private void preparePlayer(final ImageButton button, File file) {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                button.setImageResource(R.drawable.ic_play_arrow);
            }
        });

        try {
            // The stream type and data source must be set before prepare(); a failure in any of
            // these three calls lands in the catch below.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.prepare();
        } catch (Exception e) {
            AppUtils.showShortToast(getContext(), "Cannot load audio file");
            // A file the player cannot prepare leaves no player and is shown as missing.
            mediaPlayer.release();
            mediaPlayer = null;
            audioFile = null;
        }

        // The play toggle is attached only when the file exists and was prepared; otherwise the
        // button stays disabled with no listener.
        button.setEnabled(mediaPlayer != null && file != null && file.exists());
        if (button.isEnabled()) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // Toggles on the player's own state. Starting posts the progress runnable to begin
                // the refresh; pausing lets the runnable stop at its next run.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    button.setImageResource(R.drawable.ic_play_arrow);
                } else {
                    mediaPlayer.start();
                    button.setImageResource(R.drawable.ic_pause);
                    handler.post(progressRunnable);
                }
                }
            });
        }
    }

    /**
     * Stores the note id and the reference strings in the arguments bundle, where onCreate reads
     * them, so they survive recreation by the system.
     */
    public static AudioNotePlayerFragment newInstance(long noteId, String baseId, String refId, String refType, String category) {
        AudioNotePlayerFragment fragment = new AudioNotePlayerFragment();

        Bundle args = new Bundle();
        args.putLong("id", noteId);
        args.putString("baseid", baseId);
        args.putString("refid", refId);
        args.putString("reftype", refType);
        args.putString("category", category);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a present file, shows the total and elapsed time and gives the seek bar timeFormatter's
     * scaling of the position against the duration, matching the 10000 maximum set in
     * onCreateView.
     */
    private void updateProgress() {
        if (audioFile != null && audioFile.exists()) {
            long duration = mediaPlayer.getDuration();
            long currentPos = mediaPlayer.getCurrentPosition();
            totalDurationView.setText(timeFormatter.formatDuration(duration));
            currentDurationView.setText(timeFormatter.formatDuration(currentPos));
            int scaled = timeFormatter.toBasisPoints(currentPos, duration);
            seekBar.setProgress(scaled);
        } else {
            totalDurationView.setText("");
            currentDurationView.setText("");
            seekBar.setProgress(0);
        }
    }

    /**
     * Replaces whatever title showAttachment set and makes the title visible; titleView exists
     * only after onCreateView has run.
     */
    public void setTitle2(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    // --- Lifecycle methods ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Falls back to 0 when no id was passed.
            noteId = args.getLong("id", 0);

            args.getString("baseid");
            args.getString("refid");
            args.getString("reftype");
            args.getString("category");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against a
        // container.
        View root = inflater.inflate(R.layout.fragment_audio_note_player, null);
        playerControls = root.findViewById(R.id.player_control);

        titleView = root.findViewById(R.id.attachment_title);

        playButton = root.findViewById(R.id.btn_play);
        totalDurationView = root.findViewById(R.id.txt_audio_total_duration);
        currentDurationView = root.findViewById(R.id.txt_audio_current_duration);

        seekBar = root.findViewById(R.id.seek_audio_progressbar);
        seekBar.setProgress(0);
        seekBar.setMax(10000);

        timeFormatter = new NumberUtils();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                // Stops the refresh while the user drags, so updates do not move the thumb under
                // their finger.
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                handler.removeCallbacks(progressRunnable);
                // There is no player until an attachment with a playable file has loaded.
                if (mediaPlayer == null) {
                    return;
                }
                int duration = mediaPlayer.getDuration();
                // timeFormatter scales the thumb position by the player's duration into the offset
                // passed to seekTo.
                int t = timeFormatter.scaleByPercent(s.getProgress(), duration);
                mediaPlayer.seekTo(t);
                // Restarts the refresh; if the player is paused, the runnable stops again after
                // one update.
                handler.post(progressRunnable);
            }

        });

        return root;
    }

    @Override
    public void onDestroy() {
        // Releases the player and cancels queued progress updates as the fragment goes away.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only once the view exists, because showAttachment writes to the views.
        loadAttachment();
    }
}
