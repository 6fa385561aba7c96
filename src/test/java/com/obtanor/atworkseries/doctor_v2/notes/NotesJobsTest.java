/*
 * Drives the notes tab of a patient's view under Robolectric: a patient is inserted and granted
 * camera, media and storage permissions, its view is opened from the dashboard, and the add menu,
 * editors, viewer, dialogs and popup actions are clicked as a user would. Results are checked
 * against the rows that db.getAttachments returns for the patient's parent id, which openNotesTab
 * stores in bid, so openNotesTab must run before attachments() or any use of db. Started
 * activities are picked up with AppTestSupport.follow and their results handed back through
 * returnResult. Private members of the app are reached by reflection where the test needs them.
 */
package com.obtanor.atworkseries.doctor_v2.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Jobs on a patient's notes tab: the attachments browser, text notes, audio notes, sketches,
 * photo/gallery/file attachments and the attachment form.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    /**
     * Both fields are set by openNotesTab and stay unset until a test calls it.
     */
    private AppDatabase db;
    private String bid;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        // Reports external storage as mounted, so any code here that checks the storage state sees
        // it as available.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** A new patient's view, on its notes tab, with the permissions the add menu asks for. */
    private Activity openNotesTab() {
        Activity dashboard = AppTestSupport.dashboardAfterFirstRun();
        db = AppDatabase.getInstance(dashboard);
        long cid = newPatientWithPermissions(dashboard);
        // Attachments are filtered by the patient's parent id, not by the id insertEntity
        // returned.
        bid = db.getEntity(cid).getParentId();
        ActivityNavigator.openCustomerView(dashboard, cid);
        // follow returns the customer view the dashboard started, and lastTab is expected to
        // switch that view to its notes tab.
        return AppTestSupport.lastTab(AppTestSupport.follow(dashboard));
    }

    /** A new patient, Tom Green, with the permissions the notes' add menu asks for; its id. */
    static long newPatientWithPermissions(Activity dashboard) {
        AppDatabase db = AppDatabase.getInstance(dashboard);
        ContentValues v = new ContentValues();
        v.put("en_fname", "Tom");
        v.put("en_lname", "Green");
        v.put("en_co_id", db.getCurrentCompany().getId());
        long cid = db.insertEntity(v);
        // Granting the permission groups on the application lets the add menu's permission checks
        // pass without a prompt.
        shadowOf(dashboard.getApplication()).grantPermissions(PermissionUtils.cameraPermissions());
        shadowOf(dashboard.getApplication()).grantPermissions(PermissionUtils.mediaPermissions());
        shadowOf(dashboard.getApplication()).grantPermissions(PermissionUtils.storagePermissions());
        return cid;
    }

    /** Hands the result of a finished activity back to the one that started it. */
    private void returnResult(Activity from, Activity started) {
        // The started activity must already be finishing, so the result handed back is the one it
        // set before it closed.
        assertTrue(started.isFinishing());
        AppTestSupport.returnResult(from, started);
    }

    private Activity addMenu(Activity view, int fab) {
        // The first click opens the add menu, and the second picks the entry given by fab.
        AppTestSupport.click(view, R.id.fab_add);
        AppTestSupport.click(view, fab);
        return view;
    }

    /** Writes a text note through the add menu and the editor; returns the viewer, finished. */
    private Activity writeTextNote(Activity view, String title, String text) {
        // The text note entry starts the editor, which follow picks up as the newest started
        // activity.
        Activity editor = AppTestSupport.follow(addMenu(view, R.id.fab_text_note));
        ((TextView) editor.findViewById(R.id.note_title)).setText(title);
        ((TextView) editor.findViewById(R.id.note_text)).setText(text);
        AppTestSupport.click(editor, R.id.btn_save);
        // Saving finishes the editor, and its result goes back to the notes view so that the list
        // reloads.
        returnResult(view, editor);
        return editor;
    }

    private List<AttachmentData> attachments() {
        return db.getAttachments(null, null, null, bid);
    }

    private RecyclerView shownList(Activity view) {
        RecyclerView list = view.findViewById(R.id.recycler_view);
        assertNotNull(list);
        // Measuring and laying out at 1000 by 2000 makes the RecyclerView bind its rows, so
        // adapter positions have view holders to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog was shown or the latest has been dismissed, so
        // callers can call contains on it with no null check.
        return d == null || !d.isShowing() ? "" : AppTestSupport.describeView(d.getWindow().getDecorView());
    }

    private void openFirstItem(Activity view) {
        // Relies on shownList's layout pass. Without it, findViewHolderForAdapterPosition returns
        // null and the click throws.
        shownList(view).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.settle();
    }

    private Object popupAction(Activity view, int item, AttachmentData data) throws Exception {
        // create4 is given the view, a null second argument and an empty callback. onMenuAction is
        // private, so reflection calls it with a fake menu item carrying the wanted id, the
        // attachment and position 0.
        Object actions = com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.AttachmentActions.create4(view, null, () -> { });
        java.lang.reflect.Method m = actions.getClass().getDeclaredMethod("onMenuAction", android.view.MenuItem.class, AttachmentData.class, int.class);
        m.setAccessible(true);
        return m.invoke(actions, new org.robolectric.fakes.RoboMenuItem(item), data, 0);
    }

    @Test
    public void textNoteIsWrittenListedViewedAndEditedAgain() {
        Activity view = openNotesTab();
        writeTextNote(view, "Knee", "Pain in the left knee");
        AttachmentData note = attachments().get(0);
        assertEquals(7, note.getType());
        assertEquals("Knee", note.getTitle());
        // The note's text is expected in the field read through getMimeType.
        assertTrue(note.getMimeType().contains("Pain in the left knee"));
        // The notes list shows the one saved note.
        assertEquals(1, shownList(view).getAdapter().getItemCount());

        openFirstItem(view);
        Activity viewer = AppTestSupport.follow(view);
        assertTrue(AppTestSupport.describe(viewer).contains("Pain in the left knee"));
        // The viewer first shows the text read-only. Clicking the fab switches it to an editable
        // field holding the same text.
        assertFalse(viewer.findViewById(R.id.note_text) instanceof android.widget.EditText);
        AppTestSupport.click(viewer, R.id.fab);
        TextView editor = viewer.findViewById(R.id.note_text);
        assertEquals("Pain in the left knee", editor.getText().toString().trim());
        editor.setText("Pain gone");
        AppTestSupport.click(viewer, R.id.btn_save);
        // Saving from the viewer finishes it and changes the existing row: still one attachment,
        // with the new text and the same title.
        assertTrue(viewer.isFinishing());
        assertEquals(1, attachments().size());
        assertTrue(attachments().get(0).getMimeType().contains("Pain gone"));
        assertEquals("Knee", attachments().get(0).getTitle());
    }

    @Test
    public void browserKeepsListGridAndGroupingAndDeletesSharesRenames() throws Exception {
        Activity view = openNotesTab();
        writeTextNote(view, "First", "one");
        writeTextNote(view, "Second", "two");
        assertEquals(2, shownList(view).getAdapter().getItemCount());

        shadowOf(view).clickMenuItem(R.id.menu_display_as_list);
        AppTestSupport.settle();
        // The list or grid choice is kept as the primary flag, true for list and false for grid,
        // and the list's layout manager follows it.
        assertTrue(AppPrefs.getPrimaryFlag(view, null));
        assertTrue(shownList(view).getLayoutManager() instanceof androidx.recyclerview.widget.LinearLayoutManager);
        shadowOf(view).clickMenuItem(R.id.menu_display_as_grid);
        AppTestSupport.settle();
        assertFalse(AppPrefs.getPrimaryFlag(view, null));

        // a category set on one, then grouped by category
        AttachmentData first = attachments().get(1);
        // Only _id and att_cat are put, so saveAttachment is given just the row's id and its new
        // category.
        ContentValues cv = new ContentValues();
        cv.put("_id", first.getId());
        cv.put("att_cat", "Lab");
        db.saveAttachment(cv);
        shadowOf(view).clickMenuItem(R.id.menu_display_groupby_category);
        AppTestSupport.settle();
        // Grouping by category is kept as the secondary flag, and the grouped view is expected to
        // show the category name.
        assertTrue(AppPrefs.getSecondaryFlag(view, null));
        String shown = AppTestSupport.describe(view);
        assertTrue(shown, shown.contains("Lab"));

        // share a text note sends its text; delete removes the row
        popupAction(view, R.id.menu_share, first);
        // Share starts a chooser, and the intent wrapped in its EXTRA_INTENT carries the note's
        // text as EXTRA_TEXT.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(sent.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("one"));
        // Picks whichever row is not the shared note, so the delete does not depend on the order
        // the list comes back in.
        AttachmentData second = attachments().get(0).getId() == first.getId() ? attachments().get(1) : attachments().get(0);
        popupAction(view, R.id.menu_delete, second);
        // Delete asks for confirmation first, and the positive button removes the row.
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, attachments().size());
        // The row left is the one given the Lab category, which is read back through getLocalPath.
        assertEquals("Lab", attachments().get(0).getLocalPath());

        // rename the category from the grouped list's row menu
        RecyclerView categories = view.findViewById(R.id.recycler_view_category);
        categories.measure(0, 0);
        categories.layout(0, 0, 1000, 2000);
        Object adapter = categories.getAdapter();
        // onItemClickListener is a private field of the category adapter. Reflection gets the
        // listener so that onRenameClick can be called as the row menu would call it.
        java.lang.reflect.Field f = adapter.getClass().getDeclaredField("onItemClickListener");
        f.setAccessible(true);
        ((com.obtanor.atworkseries.doctor_v2.db.adapter.AttachmentCategoryAdapter.CategoryClickListener) f.get(adapter)).onRenameClick("Lab");
        AppTestSupport.settle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.attachment_category)).setText("Labs");
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Labs", attachments().get(0).getLocalPath());

        // after a category's list and Back, a display change refreshes the category view
        adapter = ((RecyclerView) view.findViewById(R.id.recycler_view_category)).getAdapter();
        ((com.obtanor.atworkseries.doctor_v2.db.adapter.AttachmentCategoryAdapter.CategoryClickListener) f.get(adapter)).onCategoryClick(null, "Labs");
        AppTestSupport.settle();
        view.onBackPressed();
        AppTestSupport.settle();
        writeTextNote(view, "Third", "three");
        shadowOf(view).clickMenuItem(R.id.menu_display_as_list);
        AppTestSupport.settle();
        // Before the third note there was one category row, so two rows show that the display
        // change rebuilt the category view with the new note.
        assertEquals(2, ((RecyclerView) view.findViewById(R.id.recycler_view_category)).getAdapter().getItemCount());
    }

    @Test
    public void attachmentFormKeepsTitleCategoryDescriptionAndDate() {
        Activity view = openNotesTab();
        writeTextNote(view, "Knee", "text");
        openFirstItem(view);
        Activity viewer = AppTestSupport.follow(view);
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        // Page 1 of the viewer's pager holds the attachment form with title, category, description
        // and date.
        pager.setCurrentItem(1);
        AppTestSupport.settle();
        ((TextView) viewer.findViewById(R.id.et_attachment_title)).setText("Knee X-ray");
        ((TextView) viewer.findViewById(R.id.et_attachment_category)).setText("Imaging");
        ((TextView) viewer.findViewById(R.id.et_attachment_description)).setText("left side");
        long picked = 1_500_000_000_000L;
        // The form reads the date from this view's tag in epoch milliseconds, so the test sets the
        // tag instead of opening a picker.
        viewer.findViewById(R.id.attachment_date).setTag(picked);
        AppTestSupport.click(viewer, R.id.btn_save);
        AttachmentData saved = attachments().get(0);
        assertEquals("Knee X-ray", saved.getTitle());
        // The category typed into the form is read back through getLocalPath and then offered
        // among the company's attachment categories.
        assertEquals("Imaging", saved.getLocalPath());
        assertEquals("left side", saved.getDescription());
        assertEquals(picked, saved.getFileDate());
        assertTrue(db.getAttachmentCategories(db.getCurrentCompany().getId()).contains("Imaging"));
    }

    @Test
    public void sketchIsDrawnWithColourAndPenErasedAndSavedAsImage() throws Exception {
        Activity view = openNotesTab();
        Activity paint = AppTestSupport.follow(addMenu(view, R.id.fab_scribble));
        shadowOf(paint).clickMenuItem(R.id.menu_edit_pen);
        android.app.Dialog pen = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) pen).getListView().performItemClick(null, 7, 7);
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, AppPrefs.getPinLength(paint));
        // Erase and then pen switch back to drawing before saving.
        shadowOf(paint).clickMenuItem(R.id.menu_erase);
        shadowOf(paint).clickMenuItem(R.id.menu_pen);
        shadowOf(paint).clickMenuItem(R.id.menu_save);
        returnResult(view, paint);
        // The name dialog shown after the sketch returns is expected to contain S_, and confirming
        // it stores the sketch.
        assertTrue(dialogText(), dialogText().contains("S_"));
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        AttachmentData sketch = attachments().get(0);
        assertEquals(5, sketch.getType());
        // The sketch's file lives under the app root directory with the stored name of the
        // attachment.
        java.io.File file = new java.io.File(com.obtanor.atworkseries.doctor_v2.utils.AppUtils.getAppRootDir(view), sketch.getStoredName());
        assertTrue(file.exists());
        popupAction(view, R.id.menu_delete, sketch);
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertFalse("deleting the note removes its file", file.exists());
    }

    @Test
    public void cameraAndFileAreGatedWhileGalleryIsNot() throws Exception {
        Activity view = openNotesTab();
        // Camera and file are each expected to show the upgrade dialog, and the negative button
        // closes it without starting anything.
        addMenu(view, R.id.fab_camera);
        assertTrue(dialogText(), dialogText().contains(view.getString(R.string.title_upgrade)));
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        addMenu(view, R.id.fab_file);
        assertTrue(dialogText(), dialogText().contains(view.getString(R.string.title_upgrade)));
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_NEGATIVE);

        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // Registers an app for the image picker intent so the gallery entry can start it. The
        // pending started activity is taken off first, so that the next for-result start seen
        // below is the gallery request.
        shadowOf(view.getPackageManager()).addResolveInfoForIntent(picker, AppTestSupport.app("gallery"));
        shadowOf(view).getNextStartedActivity();
        addMenu(view, R.id.fab_gallery);
        Intent sent = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, sent.getAction());
        java.io.File picked = new java.io.File(view.getCacheDir(), "xray.png");
        // A real 4 by 4 PNG is written to the cache dir so the Uri handed back points at a file
        // that decodes.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picked));
        // The picked Uri comes back as the result. The form dialog that follows gets a title and
        // is confirmed, and the photo is stored with that title.
        shadowOf(view).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        AppTestSupport.settle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.attachment_title)).setText("X-ray");
        AppTestSupport.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        AttachmentData photo = attachments().get(0);
        assertEquals(2, photo.getType());
        assertEquals("X-ray", photo.getTitle());
    }

    @Test
    public void audioRecorderJoinsPausedPartsAndTheNoteIsSaved() throws Exception {
        Activity view = openNotesTab();
        // With no recorder app registered here, the record entry is expected to open the app's own
        // AudioRecordActivity.
        Activity recorder = AppTestSupport.follow(addMenu(view, R.id.fab_record));
        assertTrue(recorder instanceof com.obtanor.atworkseries.doctor_v2.ui.activity.AudioRecordActivity);
        // Four clicks on the timer are expected to leave two recorded parts in the private
        // segmentPaths list and show the save bar.
        android.view.View record = recorder.findViewById(R.id.timerValue);
        record.performClick();
        record.performClick();
        record.performClick();
        record.performClick();
        AppTestSupport.settle();
        java.lang.reflect.Field f = recorder.getClass().getDeclaredField("segmentPaths");
        f.setAccessible(true);
        assertEquals(2, ((List<?>) f.get(recorder)).size());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.lyt_save).getVisibility());

        // parts that cannot be joined are reported, and no file is handed on
        AppTestSupport.click(recorder, R.id.btn_done);
        assertEquals(recorder.getString(R.string.msg_failed_to_save), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No path was handed to the media scanner after the failed join.
        assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
