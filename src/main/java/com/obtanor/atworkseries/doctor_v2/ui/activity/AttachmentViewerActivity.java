package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.fragment.FileNoteViewFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.AttachmentImageViewFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.TextNoteViewFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.AttachmentFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.AudioNotePlayerFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.TextNoteEditFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one attachment, or the editor for a new text note. The extras are "id" (0 for a new
 * note), "type" (1 file, 2 photo, 3 audio, 5 scribble, 7 text note), "baseid", "refid",
 * "reftype" and "category". The first page shows the attachment; a saved attachment gets a second
 * page with its form. Once anything is saved the result is RESULT_OK, which makes the caller
 * reload its list.
 */
public class AttachmentViewerActivity extends BaseCompatActivity implements
        TextNoteEditFragment.NoteEditListener, AttachmentFormFragment.FormCallbacks,
        TextNoteViewFragment.NoteHost, AttachmentImageViewFragment.ImageHostListener,
        FileNoteViewFragment.FileNoteHost {

    private long id;
    private int type;
    private String baseId;
    private String refId;
    private String refType;
    private String category;

    private ActivityScaffold scaffold;
    private CustomViewPager viewPager;
    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_viewer);

        Intent intent = getIntent();
        id = intent.getLongExtra("id", 0);
        type = intent.getIntExtra("type", 0);
        baseId = intent.getStringExtra("baseid");
        refId = intent.getStringExtra("refid");
        refType = intent.getStringExtra("reftype");
        category = intent.getStringExtra("category");

        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        scaffold = ActivityScaffold.create(this);
        scaffold.setTitle(AppUtils.getNoteTypeTitle(this, type));

        // A new text note opens straight in the editor.
        showPages(type == 7 && id <= 0);
    }

    /**
     * Builds the pages anew. editing applies to text notes only: the editor replaces the read-only
     * view, and the edit button is shown only while viewing.
     */
    private void showPages(boolean editing) {
        List<Fragment> pages = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        contentFragment = createContentFragment(editing);
        pages.add(contentFragment);
        titles.add(AppUtils.getNoteTypeTitle(this, type));

        // A new attachment has no row yet, so there is nothing for the form to edit.
        if (id > 0) {
            pages.add(AttachmentFormFragment.newInstance(type, id, baseId, refId, refType, category));
            titles.add(getString(R.string.tab_basic_info));
        }

        boolean canEdit = type == 7 && !editing;
        scaffold.setPages(pages, titles, 0)
                .setFab(canEdit, R.drawable.ic_edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPages(true);
                    }
                })
                .apply();
        viewPager.setPagingEnabled(true);
    }

    private Fragment createContentFragment(boolean editing) {
        switch (type) {
            case 7:
                AttachmentData note = id > 0 ? database.getAttachment(id) : null;
                return editing
                        ? TextNoteEditFragment.newInstance(note, baseId, refId, refType, category)
                        : TextNoteViewFragment.newInstance(note);
            case 1:
                return FileNoteViewFragment.newInstance(id, baseId, refId, refType, category);
            case 3:
                return AudioNotePlayerFragment.newInstance(id, baseId, refId, refType, category);
            default:
                // photos and scribbles
                return AttachmentImageViewFragment.newInstance(id, baseId, refId, refType, category);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // --- TextNoteEditFragment.NoteEditListener ---

    /**
     * Editing a saved note goes back to viewing it; a new note closes the viewer.
     */
    @Override
    public void onCancel() {
        if (id > 0) {
            showPages(false);
        } else {
            finish();
        }
    }

    /**
     * Unsaved text locks paging, as unsaved form edits do.
     */
    @Override
    public void onTextChanged(String text) {
        viewPager.setPagingEnabled(false);
    }

    /**
     * id is 0 when the text was blank and nothing was saved.
     */
    @Override
    public void onSaved(long id) {
        if (id > 0) {
            setResult(RESULT_OK);
        }
        finish();
    }

    // --- AttachmentFormFragment.FormCallbacks ---

    /**
     * The content page shows the saved title.
     */
    @Override
    public void onAttachmentSaved(AttachmentData data) {
        setResult(RESULT_OK);
        viewPager.setPagingEnabled(true);
        // After re-creation the pager may show restored fragments instead of contentFragment,
        // whose views then do not exist.
        if (data == null || contentFragment.getView() == null) {
            return;
        }
        String title = data.getTitle();
        if (contentFragment instanceof TextNoteViewFragment) {
            ((TextNoteViewFragment) contentFragment).showTitle(title);
        } else if (contentFragment instanceof AttachmentImageViewFragment) {
            ((AttachmentImageViewFragment) contentFragment).showTitle(title);
        } else if (contentFragment instanceof FileNoteViewFragment) {
            ((FileNoteViewFragment) contentFragment).showTitle(title);
        } else if (contentFragment instanceof AudioNotePlayerFragment) {
            ((AudioNotePlayerFragment) contentFragment).setTitle2(title);
        }
    }

    @Override
    public CustomViewPager getViewPager() {
        return viewPager;
    }
}
