/*
 * Shows one stored attachment as a title, a file size and a button that opens the file in an
 * external viewer. newInstance packs the record id and other values into the arguments, and
 * onCreate reads the id back. onCreateView binds the views, and onViewCreated then starts a
 * background load of the attachment record. When the load finishes, showAttachmentInfo resolves
 * the stored name to a file under the app root directory and fills the views. Until that happens
 * the file is null, so a tap on the open button does nothing.
 */
package com.obtanor.atworkseries.doctor_v2.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;

public class FileNoteViewFragment extends BaseFragment {
    /**
     * Null until the background load returns, and it stays null if the database returns no record
     * for the id.
     */
    private AttachmentData attachment;
    /**
     * Set only by showAttachmentInfo when the record has a stored name; the open-button handler
     * relies on it being null before then.
     */
    private File file;
    private View blockContent;

    private TextView titleView;
    @Nullable
    private ImageView imageView;
    private TextView fileSizeView;

    /**
     * Taken from the "id" argument in onCreate and used as the lookup key for
     * database.getAttachment.
     */
    private long attachmentId;

    /**
     * Runs on the main thread from onPostExecute, after onCreateView has bound the views it writes
     * to. A null record or a null stored name leaves the views and the file untouched.
     */
    private void showAttachmentInfo() {
        if (attachment != null) {
            String fileName = attachment.getStoredName();
            if (fileName != null) {
                file = new File(AppUtils.getAppRootDir(getContext()), fileName);
                // File.length() returns 0 for a file that does not exist, so a missing file shows
                // the formatted size of zero instead of failing.
                fileSizeView.setText(AppUtils.formatFileSize(file.length()));

                // When the helper reports the trimmed title as blank, the file's own name is
                // shown; for example a title of "  " displays the stored file name.
                String title = AppUtils.trimOrEmpty(attachment.getTitle());
                titleView.setText(
                        AppUtils.isBlank(title) ? file.getName() : title
                );
            }
        }
    }

    private void loadAttachment() {
        // The database query runs in doInBackground off the main thread, and onPostExecute hands
        // the result back on the main thread, where the views can be touched.
        new AsyncTask<Void, Void, AttachmentData>() {
            @Override
            protected AttachmentData doInBackground(Void... voids) {
                return database.getAttachment(attachmentId);
            }

            @Override
            protected void onPostExecute(AttachmentData attachmentData) {
                attachment = attachmentData;
                showAttachmentInfo();
            }
        }.execute();
    }

    /**
     * Arguments go into a Bundle instead of constructor parameters so that they survive when the
     * system recreates the fragment; onCreate reads them under the same keys.
     */
    public static FileNoteViewFragment newInstance(long recordId, String showPage, String refId, String refType, String category) {
        FileNoteViewFragment f = new FileNoteViewFragment();
        Bundle args = new Bundle();
        args.putLong("id", recordId);
        args.putString("baseid", showPage);
        args.putString("refid", refId);
        args.putString("reftype", refType);
        args.putString("category", category);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs titleView, so it only works after onCreateView; a later showAttachmentInfo call
     * replaces this text with the attachment's title.
     */
    public void showTitle(String title) {
        titleView.setText(title);

        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof FileNoteHost) {
            FileNoteHost host = (FileNoteHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing "id" key gives 0, and with no arguments at all the field also stays at its
            // default of 0; that value is then passed to the database lookup.
            attachmentId = args.getLong("id", 0);
            String showPage = args.getString("baseid");
            String refId = args.getString("refid");
            String refType = args.getString("reftype");
            String category = args.getString("category");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout parameters from the XML are
        // not applied here; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.include_attachment_file, null);

        titleView = v.findViewById(R.id.attachment_title);
        imageView = v.findViewById(R.id.attachment_image);
        fileSizeView = v.findViewById(R.id.attachment_file_size);

        blockContent = v.findViewById(R.id.block_content);
        blockContent.setVisibility(View.VISIBLE);

        View openExternalAppBtn = v.findViewById(R.id.btn_open_external_app);
        openExternalAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against taps that arrive before the load has finished or when the record
                // had no stored name.
                if (file != null) {
                    AppUtils.openFileWithViewer(getContext(), file);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The load starts only after the view exists, so that the views are already bound when
        // onPostExecute fills them.
        loadAttachment();
    }

    public interface FileNoteHost {

    }
}
