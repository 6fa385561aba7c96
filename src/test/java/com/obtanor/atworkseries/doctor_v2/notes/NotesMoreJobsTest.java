/*
 * Covers more jobs on a patient's notes tab: styled text, a template picked from a list and speech
 * results in the text editor; saving a note's text as a template, which stores nothing until the
 * one-time purchase is owned; audio returned by a recorder app, saved and then played or refused;
 * and the sketch colour. The patient comes from NotesJobsTest.newPatientWithPermissions, and
 * openNotesTab sets db, bid, dashboard and cid for the helpers below. TestPurchases is cleared
 * before and after each test. reopenNotesTab opens the view again so that a purchase added partway
 * through a test is picked up.
 */
package com.obtanor.atworkseries.doctor_v2.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * More jobs on a patient's notes tab: rich text, templates and speech in a text note, "save as
 * template", an audio note saved and played, the sketch colour.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesMoreJobsTest {

    /**
     * All four fields are set by openNotesTab. dashboard and cid are kept so that reopenNotesTab
     * can open the same patient again.
     */
    private AppDatabase db;
    private String bid;
    private Activity dashboard;
    private long cid;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        TestPurchases.clear();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    /** A new patient's view, on its notes tab, with the permissions the add menu asks for. */
    private Activity openNotesTab() {
        dashboard = AppTestSupport.dashboardAfterFirstRun();
        db = AppDatabase.getInstance(dashboard);
        cid = NotesJobsTest.newPatientWithPermissions(dashboard);
        // Attachments are filtered by the patient's parent id, not by cid.
        bid = db.getEntity(cid).getParentId();
        return reopenNotesTab();
    }

    /** The patient's view opened again from the dashboard (it queries the purchases on resume). */
    private Activity reopenNotesTab() {
        ActivityNavigator.openCustomerView(dashboard, cid);
        return AppTestSupport.lastTab(AppTestSupport.follow(dashboard));
    }

    private Activity addMenu(Activity view, int fab) {
        AppTestSupport.click(view, R.id.fab_add);
        AppTestSupport.click(view, fab);
        return view;
    }

    /**
     * The started activity must already be finishing before its result is handed back to the view.
     */
    private void returnResult(Activity from, Activity started) {
        assertTrue(started.isFinishing());
        AppTestSupport.returnResult(from, started);
    }

    private List<AttachmentData> attachments() {
        return db.getAttachments(null, null, null, bid);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        // Lays the list out at 1000 by 4000 so its rows are bound and can be looked up and clicked
        // by position.
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** Selects the whole text and presses one of the toolbar's buttons. */
    private static void styleAll(Activity editor, int button) {
        EditText text = editor.findViewById(R.id.note_text);
        // Selecting from 0 to the text's length makes the button style all the text typed so far.
        text.setSelection(0, text.length());
        AppTestSupport.click(editor, button);
    }

    /** Clicks a template's row in the picker shown by the Templates button. */
    private static void pickTemplate(String name) {
        // The Templates button shows a picker dialog. Its list is laid out first so that the row
        // with the given name can be found and clicked.
        View picker = AppTestSupport.shownDialogView();
        assertNotNull("template picker", picker);
        laidOut(picker.findViewById(R.id.list));
        AppTestSupport.clickText(picker, name);
    }

    @Test
    public void textNoteKeepsStylesTakesATemplateAndSpeech() {
        Activity view = openNotesTab();
        // The template is stored ahead of time with an HTML body and the Ortho category. Both are
        // expected to flow into the note.
        db.saveTemplateNote(db.getCurrentCompany(), 0, "Knee exam", "Ortho", "<p>Range of motion <b>full</b></p>");
        Activity editor = AppTestSupport.follow(addMenu(view, R.id.fab_text_note));
        EditText text = editor.findViewById(R.id.note_text);
        text.setText("Swollen");
        styleAll(editor, R.id.btn_richtext_bold);
        styleAll(editor, R.id.btn_richtext_italics);
        styleAll(editor, R.id.btn_richtext_underline);
        // The cursor goes to the end so that the template and the speech are added after the
        // styled text.
        text.setSelection(text.length());

        AppTestSupport.click(editor, R.id.btn_template);
        pickTemplate("Knee exam");
        AppTestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // Once inserted, the template shows as plain text with no tags, and its name becomes the
        // note's title.
        assertTrue(text.getText().toString(), text.getText().toString().contains("Range of motion full"));
        assertEquals("Knee exam", ((TextView) editor.findViewById(R.id.note_title)).getText().toString());

        AppTestSupport.click(editor, R.id.btn_speak);
        // The speak button starts speech recognition for a result. The result handed back holds
        // one phrase, and that phrase is added to the text.
        Intent speech = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add(" since Monday");
        shadowOf(editor).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        AppTestSupport.settle();

        AppTestSupport.click(editor, R.id.btn_save);
        returnResult(view, editor);
        AttachmentData note = attachments().get(0);
        String html = note.getMimeType();
        // The saved HTML must open a b, i or u tag before Swollen and contain all three tags, the
        // template's bold word and the spoken phrase. The note's category is taken from the
        // template.
        assertTrue(html, html.matches("(?s).*<(b|i|u)>.*Swollen.*"));
        assertTrue(html, html.contains("<b>") && html.contains("<i>") && html.contains("<u"));
        assertTrue(html, html.contains("<b>full</b>") && html.contains("since Monday"));
        assertEquals("Ortho", note.getLocalPath());
    }

    @Test
    public void noteTextIsSavedAsATemplateOnlyPastTheGate() {
        Activity view = openNotesTab();
        Activity editor = AppTestSupport.follow(addMenu(view, R.id.fab_text_note));
        ((EditText) editor.findViewById(R.id.note_text)).setText("Rest and ice");
        styleAll(editor, R.id.btn_richtext_bold);
        AppTestSupport.click(editor, R.id.btn_richtext_saveas);
        // Confirming the save-as question opens the template editor, prefilled with the note's
        // text.
        AppTestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        Activity templateEditor = AppTestSupport.follow(editor);
        EditText body = templateEditor.findViewById(R.id.template_text);
        assertEquals("Rest and ice", body.getText().toString().trim());
        ((EditText) templateEditor.findViewById(R.id.template_title)).setText("Sprain");
        ((EditText) templateEditor.findViewById(R.id.template_category)).setText("Ortho");
        shadowOf(templateEditor).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();
        View gate = AppTestSupport.shownDialogView();
        // Without the purchase, saving shows the upgrade dialog and stores no template with that
        // name.
        assertNotNull(AppTestSupport.findText(gate, templateEditor.getString(R.string.msg_feature_requires_upgrade)));
        assertEquals(0, templates("Sprain").size());

        // Owning the one-time SKU and then reopening the view, which queries purchases on resume,
        // lets the same steps get past the gate.
        TestPurchases.own("inapp", BillingManager.oneTimeSku);
        view = reopenNotesTab();
        editor = AppTestSupport.follow(addMenu(view, R.id.fab_text_note));
        ((EditText) editor.findViewById(R.id.note_text)).setText("Rest and ice");
        styleAll(editor, R.id.btn_richtext_bold);
        AppTestSupport.click(editor, R.id.btn_richtext_saveas);
        AppTestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        templateEditor = AppTestSupport.follow(editor);
        ((EditText) templateEditor.findViewById(R.id.template_title)).setText("Sprain");
        ((EditText) templateEditor.findViewById(R.id.template_category)).setText("Ortho");
        shadowOf(templateEditor).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();
        assertTrue(templateEditor.isFinishing());
        List<String[]> saved = templates("Sprain");
        assertEquals(1, saved.size());
        assertEquals("Ortho", saved.get(0)[0]);
        // The stored template keeps the bold markup from the note.
        assertTrue(saved.get(0)[1], saved.get(0)[1].contains("<b>Rest and ice</b>"));
    }

    /** Category and text of the stored templates with that name. */
    private List<String[]> templates(String name) {
        List<String[]> found = new ArrayList<>();
        Cursor c = db.queryTemplates(db.getCurrentCompany().getId(), null, null, null, null, null);
        while (c.moveToNext()) {
            if (name.equals(c.getString(c.getColumnIndexOrThrow("tn_name")))) {
                found.add(new String[]{c.getString(c.getColumnIndexOrThrow("tn_cat")),
                        c.getString(c.getColumnIndexOrThrow("tn_text"))});
            }
        }
        c.close();
        return found;
    }

    @Test
    public void recordedAudioIsSavedWithTitleAndCategoryAndPlaysBack() throws Exception {
        Activity view = openNotesTab();
        AttachmentData audio = recordAudio(view);
        assertEquals(3, audio.getType());
        assertEquals("Dictation", audio.getTitle());
        assertEquals("Voice", audio.getLocalPath());

        File stored = new File(com.obtanor.atworkseries.doctor_v2.utils.AppUtils.getAppRootDir(view), audio.getStoredName());
        assertTrue(stored.exists());
        // Duration 65000 ms lets the shadow player load the file, and 65000 ms is 65 seconds,
        // shown as 1:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        Activity player = openFirstAudio(view);
        assertNotNull(AppTestSupport.findText(player.getWindow().getDecorView(), "Dictation"));
        View play = player.findViewById(R.id.btn_play);
        assertTrue(play.isEnabled());
        play.performClick();
        AppTestSupport.settle();
        assertTrue(AppTestSupport.describe(player), AppTestSupport.describe(player).contains("1:05"));
        // The player sits in the private mediaPlayer of the private contentFragment, so reflection
        // reaches it to check that it is playing.
        java.lang.reflect.Field f = player.getClass().getDeclaredField("contentFragment");
        f.setAccessible(true);
        java.lang.reflect.Field mp = f.get(player).getClass().getDeclaredField("mediaPlayer");
        mp.setAccessible(true);
        assertTrue(((MediaPlayer) mp.get(f.get(player))).isPlaying());
    }

    @Test
    public void audioThatCannotBeLoadedIsNeitherPlayedNorSought() throws Exception {
        Activity view = openNotesTab();
        AttachmentData audio = recordAudio(view);
        File stored = new File(com.obtanor.atworkseries.doctor_v2.utils.AppUtils.getAppRootDir(view), audio.getStoredName());
        // Loading this file now throws an IOException, so the viewer is expected to leave the play
        // button disabled.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stored.getPath()), new java.io.IOException("damaged"));
        Activity player = openFirstAudio(view);
        assertFalse(player.findViewById(R.id.btn_play).isEnabled());
        android.widget.SeekBar bar = player.findViewById(R.id.seek_audio_progressbar);
        // The progress is moved first, so the stop-tracking callback has a position to act on.
        bar.setProgress(5000);
        // dropping the thumb with no player to seek is ignored
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppTestSupport.settle();
    }

    @Test
    public void audioLeftWhileItLoadsKeepsNoPlayer() throws Exception {
        Activity view = openNotesTab();
        AttachmentData audio = recordAudio(view);
        File stored = new File(com.obtanor.atworkseries.doctor_v2.utils.AppUtils.getAppRootDir(view), audio.getStoredName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so that each can be checked after
        // the viewer is gone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Background tasks wait on the latch until countDown, so the viewer can be destroyed while
        // the audio is still loading.
        java.util.concurrent.CountDownLatch hold = AppTestSupport.holdAsyncTasks();
        laidOut(view.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The viewer is built from the intent the list click started and taken through setup,
        // pause, stop and destroy before loading is let go.
        org.robolectric.Robolectric.buildActivity(com.obtanor.atworkseries.doctor_v2.ui.activity.AttachmentViewerActivity.class,
                shadowOf(view).getNextStartedActivity()).setup().pause().stop().destroy();
        hold.countDown();
        AppTestSupport.settle();
        for (ShadowMediaPlayer player : players) {
            // Each player created is expected to have reached END once the work held back has
            // finished.
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    private Activity openFirstAudio(Activity view) {
        RecyclerView list = laidOut(view.findViewById(R.id.recycler_view));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.settle();
        return AppTestSupport.follow(view);
    }

    /** Records through the system recorder and saves the note as "Dictation" in "Voice". */
    private AttachmentData recordAudio(Activity view) throws Exception {
        Intent recorder = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // With a recorder app registered, the record entry sends the system record-sound intent
        // for a result instead of opening the app's own recorder.
        shadowOf(view.getPackageManager()).addResolveInfoForIntent(recorder, AppTestSupport.app("recorder"));
        addMenu(view, R.id.fab_record);
        Intent sent = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(recorder.getAction(), sent.getAction());
        // Writes 64 zero bytes as the recording. The Uri handed back points at this file.
        File recorded = new File(view.getCacheDir(), "visit.3gp");
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[64]);
        }
        shadowOf(view).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(recorded)));
        AppTestSupport.settle();
        // The form dialog that follows the recording gets the title and category, and confirming
        // it stores the audio note.
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.attachment_title)).setText("Dictation");
        ((TextView) form.findViewById(R.id.attachment_category)).setText("Voice");
        AppTestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // This is the patient's only attachment at this point.
        return attachments().get(0);
    }

    @Test
    public void sketchColourPickedFromThePaletteIsThePens() throws Exception {
        Activity view = openNotesTab();
        Activity paint = AppTestSupport.follow(addMenu(view, R.id.fab_scribble));
        // The colour menu shows a palette dialog. The red swatch is found in it, clicked, and then
        // checked against the private paint field.
        shadowOf(paint).clickMenuItem(R.id.menu_color);
        AppTestSupport.settle();
        View palette = AppTestSupport.shownDialogView();
        com.fourmob.colorpicker.ColorPickerSwatch red = findSwatch(palette, Color.RED);
        red.performClick();
        AppTestSupport.settle();
        java.lang.reflect.Field f = paint.getClass().getDeclaredField("paint");
        f.setAccessible(true);
        assertEquals(Color.RED, ((Paint) f.get(paint)).getColor());
        shadowOf(paint).clickMenuItem(R.id.menu_save);
        returnResult(view, paint);
        AppTestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, attachments().get(0).getType());
    }

    /**
     * Searches depth-first through root and its children for the swatch whose private color field
     * equals color. It returns the first match, or null when none matches.
     */
    private static com.fourmob.colorpicker.ColorPickerSwatch findSwatch(View root, int color) throws Exception {
        if (root instanceof com.fourmob.colorpicker.ColorPickerSwatch) {
            java.lang.reflect.Field f = root.getClass().getDeclaredField("color");
            f.setAccessible(true);
            if ((int) f.get(root) == color) {
                return (com.fourmob.colorpicker.ColorPickerSwatch) root;
            }
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                com.fourmob.colorpicker.ColorPickerSwatch found = findSwatch(((android.view.ViewGroup) root).getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
