/*
 * Shows a read-only note as a title and an HTML-formatted body. newInstance packs the attachment's
 * title, a text string and its id into the arguments, onCreate unpacks them, and onCreateView
 * renders them, hiding the title when it is blank. Once the view exists, a background task loads
 * the attachment by id into the attachment field.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class TextNoteViewFragment extends BaseFragment {

    public interface NoteHost {
    }


    private long noteId;
    private TextView textView;
    private AttachmentData attachment;
    private TextView titleView;
    private String title;
    private String text;

    /**
     * A null attachment gives a null title and text and an id of 0, which makes onViewCreated skip
     * the database lookup.
     */
    public static TextNoteViewFragment newInstance(AttachmentData attachment) {
        TextNoteViewFragment fragment = new TextNoteViewFragment();
        Bundle args = new Bundle();
        args.putString("note_title", attachment != null ? attachment.getTitle() : null);
        args.putString("note_text", attachment != null ? attachment.getMimeType() : null);
        args.putLong("id", attachment != null ? attachment.getId() : 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs onCreateView to have run, because titleView is set there. A blank title is still set
     * but hidden, and INVISIBLE keeps its space in the layout.
     */
    public void showTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(AppUtils.isBlank(title) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NoteHost) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 when the key is missing, which the background lookup treats as no
            // note.
            noteId = args.getLong("id");
            title = args.getString("note_title");
            text = args.getString("note_text");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_text_note_preview, null);

        textView = (TextView) view.findViewById(R.id.note_text);
        // A null text shows as empty; otherwise the stored HTML is parsed into styled text.
        textView.setText(text != null ? AppUtils.fromHtmlText(text) : "");
        titleView = (TextView) view.findViewById(R.id.title);
        // A blank title gets the untitled placeholder, but the next line hides the view in that
        // case.
        titleView.setText(AppUtils.isBlank(title) ? getString(R.string.title_untitled) : AppUtils.trimOrEmpty(title));
        titleView.setVisibility(AppUtils.isBlank(title) ? View.INVISIBLE : View.VISIBLE);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lookup runs off the main thread. onPostExecute stores the result in attachment,
        // which is null when the id is zero or negative.
        new AsyncTask<Void, Void, AttachmentData>() {
            @Override
            protected AttachmentData doInBackground(Void... voids) {
                if (noteId > 0) {
                    return database.getAttachment(noteId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(AttachmentData attachmentData) {
                attachment = attachmentData;
            }
        }.execute();
    }

}
