/*
 * Shows one image attachment found by its row id, and can preview a new image and save it as an
 * insert or an update. onViewCreated calls loadAttachment, which reads the row in the background
 * and then calls loadImage. loadImage finds the stored file under the app root directory and loads
 * it with Glide, showing the error block if that fails. The host calls showPreview to set a
 * pending file and show the bottom bar. Save passes that file to SaveFileAttachmentTask, and when
 * it finishes the attachment is loaded again.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments.AttachmentParams;
import com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments.SaveFileAttachmentTask;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.AttachmentActions;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;

public class AttachmentImageViewFragment extends BaseFragment {

    /**
     * Attachment row id, 0 when there are no arguments. After the first insert it becomes the new
     * row id, so later saves and reloads use that row.
     */
    private long id;

    /**
     * Used as the record identifiers when a new attachment is inserted.
     */
    String baseId;
    String refId;
    String refType;
    String category;

    private TextView    titleView;
    private ImageView   imageView;
    private View        bottomBar;
    private AttachmentData attachment;
    /**
     * file is the stored image of the loaded attachment. tempFile is the pending preview, null
     * when nothing is waiting to be saved.
     */
    private File        file, tempFile;
    private View        contentBlock, errorBlock;

    public static AttachmentImageViewFragment newInstance(long attachmentId, String baseId, String refId, String refType, String category) {
        AttachmentImageViewFragment fragment = new AttachmentImageViewFragment();
        Bundle args = new Bundle();

        args.putLong("id", attachmentId);
        args.putString("baseid", baseId);
        args.putString("refid", refId);
        args.putString("reftype", refType);
        args.putString("category", category);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ImageHostListener) {
            ImageHostListener host = (ImageHostListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // Falls back to 0 when the key is absent.
            id     = args.getLong("id", 0);
            baseId = args.getString("baseid");
            refId  = args.getString("refid");
            refType= args.getString("reftype");
            category = args.getString("category");

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because the parent is null, layout attributes on the XML root are not applied against a
        // container.
        View view = inflater.inflate(R.layout.include_attachment_image, null);


        this.titleView = view.findViewById(R.id.attachment_title);
        this.imageView = view.findViewById(R.id.attachment_image);
        this.bottomBar = view.findViewById(R.id.bottom_bar);
        contentBlock   = view.findViewById(R.id.block_content);
        errorBlock     = view.findViewById(R.id.block_error);

        // The view starts in content mode; only showError switches to the error block.
        contentBlock.setVisibility(View.VISIBLE);
        errorBlock.setVisibility(View.GONE);

        view.findViewById(R.id.btn_open_external_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is possible only after loadImage has resolved a stored file.
                if (file != null)
                    AttachmentActions.share(getContext(), attachment);
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the pending preview and shows the stored file again with the bottom
                // bar hidden, or loads nothing if there is no stored file.
                tempFile = null;
                showPreview(file != null ? Uri.fromFile(file) : null, false);
            }
        });

        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is hidden whether or not a file is pending.
                bottomBar.setVisibility(View.GONE);

                if (tempFile != null) {
                    AttachmentParams params = new AttachmentParams();
                    // A loaded attachment leads to an update keyed by id. Otherwise a new row is
                    // built from the record identifiers and category. Both branches pass the same
                    // type value and the pending file's name and path.
                    if (attachment != null) {
                        // Update
                        params = new AttachmentParams(2, tempFile.getName(),
                                tempFile.getPath(), id);
                        params.setBillId(baseId);
                        params.setRefId(attachment.getOriginalName());
                        params.setRefType(attachment.getUrl());
                        params.setCategory(attachment.getLocalPath());

                    } else {
                        // Insert
                        params.setBillId(baseId);
                        params.setRefId(refId);
                        params.setRefType(refType);
                        params.setCategory(category);
                        params.setPath(tempFile.getPath());
                        params.setName(tempFile.getName());
                        params.setType(2);
                    }
                    
                    new SaveFileAttachmentTask((BaseCompatActivity) getActivity(), new SaveFileAttachmentTask.OnAttachmentSavedListener() {
                        @Override
                        public void onAttachmentSaved(long rowId, File file) {
                            // Only inserts take the returned row id; updates keep the current id.
                            if (attachment == null)
                                id = rowId;
                            loadAttachment();
                        }
                    }).execute(params);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadAttachment();
    }

    /**
     * The read may return null; either way loadImage runs on the main thread afterwards.
     */
    private void loadAttachment() {
        // Fetching attachment
        new AsyncTask<Void, Void, AttachmentData>() {
            @Override
            protected AttachmentData doInBackground(Void... voids) {
                return database.getAttachment(id);
            }

            @Override
            protected void onPostExecute(AttachmentData result) {
                attachment = result;
                loadImage();
            }
        }.execute();
    }

    private void loadImage() {
        // With no attachment the view is left unchanged, and the title is not set.
        if (attachment != null) {
            final String storedName = attachment.getStoredName();

            if (storedName != null) {
                // The stored name is resolved against the app root directory; if there is no
                // stored name, file keeps its earlier value.
                file = new File(AppUtils.getAppRootDir(getContext()), storedName);

                Glide.with(this)
                        .asBitmap()
                        .load(file)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                showError();
                                // Returning false lets Glide carry on with its normal failure
                                // handling on the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the bitmap into the ImageView.
                                return false;
                            }
                        }).into(this.imageView);
            }

            // The title is set even when there is no stored file to load.
            titleView.setText(AppUtils.trimOrEmpty(attachment.getTitle()));
        }
    }

    private void showError() {
        contentBlock.setVisibility(View.GONE);
        errorBlock.setVisibility(View.VISIBLE);
    }

    /**
     * The Uri's path becomes the pending file, so a file Uri is expected; for example,
     * Uri.fromFile(new File("/x/a.jpg")) gives tempFile "/x/a.jpg". A null Uri clears the pending
     * file, and show controls the save bar.
     */
    public void showPreview(Uri file, boolean show) {
        bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        tempFile = (file != null) ? new File(file.getPath()) : null;
        Glide.with(this).load(file).into(this.imageView);
    }

    /**
     * Sets the title and makes it visible.
     */
    public void showTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public interface ImageHostListener {
    }

}
