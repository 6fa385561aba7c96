/*
 * Binds a list of AttachmentData to a RecyclerView in one of two layouts fixed at construction:
 * list rows or grid cards. onCreateViewHolder inflates the layout and holder that match viewMode,
 * and onBindViewHolder sends each item to bindListView or bindGridView. Those binders resolve the
 * item's stored name to a file under the app root directory, pick a title, format dates with the
 * Company, and load image files through Glide. Both binders then wire the more button to
 * AttachmentActions and the row click to the item click listener, so the host hears about clicks
 * and deletions only through the two setters.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.AttachmentActions;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.GlideProvider;
import com.obtanor.atworkseries.doctor_v2.utils.NumberUtils;

import java.io.File;
import java.util.ArrayList;

public class AttachmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 0 = list, 1 = grid
    private final int viewMode;
    private final String category;
    private final Company mCompany;
    private Activity mContext;
    private Fragment fragment;
    private ArrayList<AttachmentData> mFiles;
    private OnItemClickListener onItemClickListener;
    private OnChangeListener onChangeListener;
    /**
     * Formats audio lengths for grid cards; it is created once in the constructor and reused for
     * every bind.
     */
    private NumberUtils musicUtils;

    /**
     * Constructor
     *
     * @param asList as list (true) or as icons grid (false)
     */
    public AttachmentListAdapter(Activity activity, Fragment fragment, Company company, ArrayList<AttachmentData> files, String category, boolean asList) {
        mContext = activity;
        this.fragment = fragment;
        // A null list becomes an empty one, so getItemCount and onBindViewHolder need no null
        // list; a non-null list is stored as is, not copied, so it stays shared with the caller.
        mFiles = files != null ? files : new ArrayList<>();

        this.mCompany = company;
        this.category = category;

        // Every later layout decision reads this value: true gives 0 (list rows) and false gives 1
        // (grid cards).
        viewMode = asList ? 0 : 1;

        musicUtils = new NumberUtils();
    }

    /**
     * Fill grid view holder with data
     */
    private void bindGridView(RecyclerView.ViewHolder holder, int pos, AttachmentData item) {
        // The cast holds because onCreateViewHolder builds a GridViewHolder whenever viewMode is
        // 1, the only case that calls this method.
        GridViewHolder viewHolder = (GridViewHolder) holder;
        String storedName = item.getStoredName();

        File file = null;
        // The stored name is relative to the app root directory, so after this block storedName
        // holds the full path that both the image check and Glide need. With no stored name, file
        // stays null and the card shows no image.
        if (null != storedName) {
            file = new File(AppUtils.getAppRootDir(mContext), storedName);
            storedName = file.getPath();
        }

        String dataTitle = getFileTitle(item, file);
        viewHolder.nameText.setText(dataTitle);

        String modDate = AppUtils.formatDateTime(mCompany, item.getModifiedDate());
        viewHolder.dateText.setText(modDate);

        getRefDisplay(item);

        String catName = item.getTitle();

        String fileName = null;
        String storedFileName = null;
        // Opens the same file again to get its bare name and a formatted size; both stay null when
        // the file is missing.
        if (item != null && item.getStoredName() != null) {
            file = new File(AppUtils.getAppRootDir(mContext), item.getStoredName());
            if (file.exists()) {
                storedFileName = file.getName();
                fileName = AppUtils.formatFileSize(AppUtils.getFileSize(mContext, Uri.fromFile(file)));
            }
        }

        // Recycled holders keep the previous item's state, so the type icon is hidden and the
        // title shown before the branches decide what this item needs.
        viewHolder.fileIcon.setVisibility(View.GONE);
        viewHolder.titleText.setVisibility(View.VISIBLE);

        Boolean hasImageFile;
        // An image card needs the file on disk and a name AppUtils accepts as an image; an image
        // name whose file was deleted falls through to the type switch instead.
        hasImageFile = (file != null && file.exists() && AppUtils.isImageFileName(storedName));

        if (hasImageFile) {
            showGlideImage(viewHolder.filePhoto, storedName);

            viewHolder.titleText.setText("");
        } else {
            String audioLengthString;
            // Each case sets the centre title and file text; types 3 and 1 also show an icon, type
            // 3 reads the playing time from the file itself, and type 7 shows HTML-converted mime
            // type text.
            switch (item.getType()) {
                case 2:
                    viewHolder.titleText.setText(R.string.msg_file_not_found);
                    viewHolder.fileText.setText(file != null ? file.getName() : "");
                    break;
                case 3:
                    audioLengthString = getAudioDuration(file);
                    // The item's title wins, and when it is blank the trimmed stored file name is
                    // used; e.g. title "" with file "rec.m4a" shows "rec.m4a".
                    viewHolder.titleText.setText(AppUtils.isBlank(catName) ? AppUtils.trimOrEmpty(storedFileName) : catName);
                    // Add to file view
                    viewHolder.fileText.setText(audioLengthString);
                    viewHolder.fileIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow));
                    viewHolder.fileIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    AppUtils.getFileExtension(item.getStoredName());

                    viewHolder.titleText.setText(AppUtils.isBlank(catName) ? AppUtils.trimOrEmpty(storedFileName) : catName);
                    // Add to file view
                    viewHolder.fileText.setText(fileName);
                    viewHolder.fileIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_file_document_outline));
                    viewHolder.fileIcon.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    viewHolder.titleText.setText(item.getTitle());
                    viewHolder.fileText.setText(AppUtils.fromHtmlText(item.getMimeType()));
                    viewHolder.titleText.setVisibility(AppUtils.isBlank(viewHolder.titleText.getText().toString()) ? View.GONE : View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        // Image cards show only the photo; every other card hides it and shows the file text, so
        // exactly one of the two is visible.
        if (hasImageFile) {
            viewHolder.filePhoto.setVisibility(View.VISIBLE);
            viewHolder.fileText.setVisibility(View.GONE);
        } else {
            viewHolder.filePhoto.setVisibility(View.GONE);
            viewHolder.fileText.setVisibility(View.VISIBLE);
        }

        String formattedDate = AppUtils.formatDateTime(mCompany, item.getFileDate());

        viewHolder.fileDate.setText(formattedDate);

        // Click wiring is redone on every bind so the callbacks capture this item and position,
        // not those of the holder's previous item.
        setupButtonMore(viewHolder.moreButton, pos, item);
        setupListItemClick(item, viewHolder.parentLayout);
    }

    /**
     * Fill list view holder with data
     */
    private void bindListView(@NonNull RecyclerView.ViewHolder holder, int pos, AttachmentData item) {
        // Same cast rule as the grid binder: viewMode 0 means onCreateViewHolder built a
        // ListViewHolder.
        ListViewHolder viewHolder = (ListViewHolder) holder;
        String storedName = item.getStoredName();

        File file = null;
        if (null != storedName) {
            file = new File(AppUtils.getAppRootDir(mContext), storedName);
            storedName = file.getPath();
        }

        String dataTitle = getFileTitle(item, file);
        viewHolder.nameText.setText(dataTitle);

        // The local path is shown as the category label, and its whole block is hidden when blank
        // so the row takes no space for it.
        String itemCategory = item.getLocalPath();
        viewHolder.categoryText.setText(AppUtils.trimOrEmpty(itemCategory));
        viewHolder.categoryBlock.setVisibility(AppUtils.isBlank(itemCategory) ? View.GONE : View.VISIBLE);

        String typeName = AppUtils.getNoteTypeTitle(mContext, item.getType());
        viewHolder.typeText.setText(typeName);

        String modDate = AppUtils.formatDateTime(mCompany, item.getModifiedDate());
        viewHolder.dateText.setText(modDate);

        //Get reference name for this note
        String refName = getRefDisplay(item);

        viewHolder.refText.setText(refName);
        // The reference block is shown only when getRefDisplay found a matching project.
        viewHolder.refBlock.setVisibility(refName != null ? View.VISIBLE : View.GONE);

        Boolean hasImageFile;
        hasImageFile = (file != null && file.exists() && AppUtils.isImageFileName(storedName));

        if (hasImageFile) showGlideImage(viewHolder.photoImage, storedName);

        // INVISIBLE rather than GONE keeps the logo's space in the layout when a photo is shown.
        viewHolder.logoLayout.setVisibility(hasImageFile ? View.INVISIBLE : View.VISIBLE);

        setupButtonMore(viewHolder.moreButton, pos, item);
        setupListItemClick(item, viewHolder.root);
    }

    /**
     * Returns the file's playing time formatted by musicUtils, or an empty string when the
     * duration key is absent or any step throws, such as a file that cannot be opened. Once
     * created, the retriever is released in finally on every path.
     */
    private String getAudioDuration(File file) {
        String audioLengthString;
        MediaMetadataRetriever retriever = null;

        try {
            Uri fileUri = Uri.fromFile(file);

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mContext, fileUri);
            String time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time != null) {
                // The duration value is a count of milliseconds as text; e.g. "95000" parses to
                // 95000 before formatting.
                int duration = Integer.parseInt(time);
                audioLengthString = musicUtils.formatDuration(duration);
            } else return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        return audioLengthString;
    }

    /**
     * Picks the visible name: the trimmed title first; when blank, a type 7 item with a mime type
     * uses that field's HTML-converted text, another item uses the existing file's name, and
     * anything left gets the untitled string. E.g. title " " with existing file "scan.pdf" gives
     * "scan.pdf"; with no file it gives the untitled text.
     */
    @NonNull
    private String getFileTitle(AttachmentData item, File file) {
        String dataTitle;
        dataTitle = AppUtils.trimOrEmpty(item.getTitle());
        if (AppUtils.isBlank(dataTitle)) {
            if (7 == item.getType() && item.getMimeType() != null) {
                dataTitle = AppUtils.fromHtmlText(item.getMimeType()).toString().trim();
            } else {
                if (file != null && file.exists()) dataTitle = file.getName();
                else dataTitle = mContext.getString(R.string.title_untitled);
            }
        }

        return dataTitle;
    }

    /**
     * Builds a reference label only when the url field equals "event" and the original name holds
     * an external project id; the project is read from the hosting BaseCompatActivity's database
     * and its appointment date formatted short. Any other case, including a host of another
     * activity type or an id with no project, returns null.
     */
    @Nullable
    private String getRefDisplay(AttachmentData item) {
        String refId = item.getOriginalName();
        String refTable = item.getUrl();
        String refName = null;
        if (refId != null && "event".equals(refTable)) {
            if (mContext instanceof BaseCompatActivity) {
                BaseCompatActivity baseActivity = (BaseCompatActivity) mContext;

                ProjectData proj = baseActivity.getDatabase().getProjectByExtId(refId);
                if (proj != null) {
                    refName = AppUtils.formatDateShort(baseActivity.getCompany(), proj.getAppointmentDate().getTime());
                }
            }
        }
        return refName;
    }

    private void onItemClick(View view, AttachmentData file) {
        onItemClickListener.onItemClicked(view, file);
    }

    /**
     * Each bind builds fresh AttachmentActions for the more button, and a finished delete is
     * reported to the host through onChangeListener.
     */
    private void setupButtonMore(View btnMore, int pos, AttachmentData item) {
        AttachmentActions
                .create4(mContext, btnMore, new AttachmentActions.DeleteCallback() {
                    @Override
                    public void onDeleted() {
                        onChangeListener.onChanged();
                    }
                })
                .bindClick(item, pos);
    }

    private void setupListItemClick(AttachmentData item, View sender) {
        sender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read at click time, so one set after binding still
                // receives clicks, and with none set the click does nothing.
                if (onItemClickListener == null) return;
                onItemClick(view, item);
            }
        });
    }

    /**
     * Show Glide image
     */
    private void showGlideImage(ImageView view, String fileStr) {
        new RequestOptions()
                .encodeQuality(40)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // Loads the full file path through the fragment-bound GlideProvider, scaled to fit inside
        // the view without cropping.
        GlideProvider
                .withFragment(fragment)
                .load(fileStr)
                .centerInside()
                .into(view);
    }

    @Override
    public int getItemCount() {
        if (mFiles != null) return mFiles.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        AttachmentData file = mFiles.get(position);

        // viewMode is only ever 0 or 1, so exactly one binder runs for each position.
        if (viewMode == 0) {
            bindListView(viewHolder, position, file);
        }

        if (viewMode == 1) {
            bindGridView(viewHolder, position, file);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Layout and holder class follow the same viewMode test, which keeps the casts in both
        // binders matching.
        int layoutId = (viewMode == 0) ? R.layout.list_item_attachment : R.layout.list_item_attachment_grid;

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return viewMode == 0 ? new ListViewHolder(itemView) : new GridViewHolder(itemView);
    }

    /**
     * Set change listener
     */
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Set onClick listener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClicked(View v, AttachmentData item);
    }

    public interface OnChangeListener {
        void onChanged();
    }

    /**
     * Holds one list row's views, found by id once when the row is inflated from
     * list_item_attachment.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        public View root;
        private View logoLayout;
        private ImageView photoImage;
        private ImageButton moreButton;
        private TextView nameText;
        private TextView categoryText;
        private View categoryBlock;
        private TextView dateText;
        private TextView typeText;
        private TextView refText;
        private View refBlock;

        private ListViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            logoLayout = itemView.findViewById(R.id.lyt_logo);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            categoryText = (TextView) itemView.findViewById(R.id.txt_category);
            categoryBlock = itemView.findViewById(R.id.block_category);
            dateText = (TextView) itemView.findViewById(R.id.txt_date);
            typeText = (TextView) itemView.findViewById(R.id.txt_type);
            refText = (TextView) itemView.findViewById(R.id.txt_ref_display);
            refBlock = itemView.findViewById(R.id.block_ref);
            photoImage = (ImageView) itemView.findViewById(R.id.img_file_photo);
            moreButton = (ImageButton) itemView.findViewById(R.id.btn_more);
        }
    }

    /**
     * Holds one grid card's views from list_item_attachment_grid; the centre area shows either a
     * photo or an icon with title and file text.
     */
    private class GridViewHolder extends RecyclerView.ViewHolder {

        public View parentLayout;
        public TextView nameText;
        private TextView dateText;
        private ImageButton moreButton;
        private TextView fileText;

        // Icon with types
        private ImageView fileIcon;

        // Photo handler
        private ImageView filePhoto;

        /**
         * Centre label: cleared for image cards and hidden for type 7 when its text is blank.
         */
        private TextView titleText;

        // Image card file data
        private TextView fileDate;

        public GridViewHolder(View itemView) {
            super(itemView);
            parentLayout = itemView.findViewById(R.id.lyt_parent);

            // --------------------------------------
            // Handle center file layout
            LinearLayout centerFile = (LinearLayout) itemView.findViewById(R.id.center_file);

            // Icon with different types
            fileIcon = (ImageView) itemView.findViewById(R.id.img_file_icon);

            // Photo handler
            filePhoto = (ImageView) itemView.findViewById(R.id.center_file_photo);
            titleText = (TextView) itemView.findViewById(R.id.center_file_title);
            fileText = (TextView) itemView.findViewById(R.id.center_file_text);

            // Image card file data
            fileDate = (TextView) itemView.findViewById(R.id.center_file_date);

            // --------------------------------------
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            dateText = (TextView) itemView.findViewById(R.id.txt_date);
            moreButton = (ImageButton) itemView.findViewById(R.id.btn_more);
        }
    }
}
