/*
 * Shows note templates in a RecyclerView as a mix of section header rows and template rows, both
 * taken from one flat list. getItemViewType picks the row kind per entry, onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it. Each template row reports a tap
 * through the callback and opens a popup menu for copy, delete and edit. Those actions go through
 * the database or the edit dialog and then call callback.onDataChanged. The list passed in is held
 * as given, and insertItem adds to it.
 */
package com.obtanor.atworkseries.doctor_v2.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.NoteTemplateEditDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteTemplateSectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the owner: onDataChanged follows a delete or a saved copy or edit, and
     * onItemSelected follows a tap on a template row.
     */
    public interface Callback {
        void onDataChanged();

        void onItemSelected(TemplateNoteData item);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public View moreButton;
        public View parentLayout;

        public ItemViewHolder(View v) {
            super(v);
            parentLayout = v.findViewById(R.id.lyt_parent);
            nameText = (TextView) v.findViewById(R.id.name);
            moreButton = v.findViewById(R.id.more);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_s);
        }
    }

    private static final int VIEW_SECTION = 0;
    private static final int VIEW_ITEM = 1;

    /**
     * Holds section headers and templates together in display order; both constructors replace
     * this initial list with the caller's list.
     */
    private List<TemplateNoteData> items = new ArrayList<TemplateNoteData>();
    private AppDatabase db;
    private Company company;
    private Activity context;
    private Fragment fragment;

    private Callback callback;

    /**
     * Leaves callback null until setCallback is called; tap handling checks for null, but the
     * delete, copy and edit actions call callback.onDataChanged directly, so they need it set.
     */
    private NoteTemplateSectionedAdapter(Activity activity, Fragment fragment,
                                         AppDatabase db, Company company, List<TemplateNoteData> items) {
        this.items = items;
        context = activity;
        this.fragment = fragment;
        this.company = company;
        this.db = db;
    }

    public NoteTemplateSectionedAdapter(Activity activity, Fragment fragment,
                                        AppDatabase db, Company company, List<TemplateNoteData> items,
                                        Callback callback) {
        this.items = items;
        context = activity;
        this.fragment = fragment;
        this.company = company;
        this.db = db;
        this.callback = callback;
    }

    /**
     * Deletes only after the user confirms; the toast reports whether db.deleteTemplate succeeded,
     * and onDataChanged is called in either case.
     */
    private void doConfirmDelete(final TemplateNoteData item) {
        AppUtils.createAlertDialogBuilder(context)
                .setTitle(R.string.title_delete)
                .setMessage(context.getString(R.string.msg_confirm_delete_template, item.getName()))
                .setNegativeButton(R.string.title_cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        boolean success = db.deleteTemplate(item.getId());
                        AppUtils.showShortToast(context, context.getString(success ? R.string.msg_success_deleted : R.string.msg_failed_to_delete));
                        callback.onDataChanged();
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the edit dialog prefilled with the source's category and text only; unlike doEdit, it
     * sets no name and no template id.
     */
    private void doCopy(final TemplateNoteData item) {
        NoteTemplateEditDialog dialog = new NoteTemplateEditDialog(context, fragment, new NoteTemplateEditDialog.TemplateSavedListener() {
            @Override
            public void onTemplateSaved(long id) {
                callback.onDataChanged();
            }
        });
        dialog.setDbHelper(db);
        dialog.setTemplate(company);

        dialog.setCategory(item.getCategory());
        dialog.setText(item.getText());
        // Called last, after the database, company and fields are set on the dialog.
        dialog.loadTagsAndShow();
    }

    public final static NoteTemplateSectionedAdapter newInstance(Activity context, Fragment fragment,
                                                                 AppDatabase db, Company company,
                                                                 List<TemplateNoteData> items) {
        return new NoteTemplateSectionedAdapter(context, fragment, db, company, items);
    }

    /**
     * The item is looked up when the row is bound, so the menu acts on the entry the row shows.
     */
    private View.OnClickListener showMenuOptions(final View view, final int position) {
        final TemplateNoteData item = items.get(position);
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popupmenu = new PopupMenu(context, v);
                popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_copy:
                                doCopy(item);
                                break;

                            case R.id.menu_delete:
                                doConfirmDelete(item);
                                break;

                            case R.id.menu_edit:
                                doEdit(item);
                                break;
                        }
                        // Returns true for every menu id, including ids the switch does not
                        // handle.
                        return true;
                    }
                });

                popupmenu.inflate(R.menu.menu_note_template_actions);
                popupmenu.show();
            }
        };
    }


    /**
     * Prefills every field from the item, including the template id, which doCopy leaves unset.
     */
    public void doEdit(TemplateNoteData item) {
        NoteTemplateEditDialog dialog = new NoteTemplateEditDialog(context, fragment, new NoteTemplateEditDialog.TemplateSavedListener() {
            @Override
            public void onTemplateSaved(long id) {
                callback.onDataChanged();
            }
        });
        dialog.setDbHelper(db);
        dialog.setTemplate(company);

        dialog.setName(item.getName());
        dialog.setCategory(item.getCategory());
        dialog.setTemplateId(item.getId());
        dialog.setText(item.getText());
        dialog.loadTagsAndShow();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Entries whose isInactive2() is true become section headers and all others become
        // template rows; e.g. a list [header, t1, t2] gives types 0, 1, 1.
        return !items.get(position).isInactive2() ? VIEW_ITEM : VIEW_SECTION;
    }


    public void insertItem(int position, TemplateNoteData data) {
        // Changes the caller's list as well, since items is that same list; entries after the
        // insert point shift down by one position.
        items.add(position, data); // insert to adapter item
        notifyItemInserted(position);   // notify item inserted
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder class matches the type getItemViewType gave for this position, so the cast in
        // each branch fits the entry.
        final TemplateNoteData item = items.get(position);

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder view = (ItemViewHolder) holder;

            view.nameText.setText(item.getName());
            // Listeners are set on every bind because RecyclerView reuses holders for other
            // positions.
            view.moreButton.setOnClickListener(showMenuOptions(view.moreButton, position));
            view.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while no callback is set.
                    if (callback != null) {
                        callback.onItemSelected(item);
                    }
                }
            });
        } else {
            SectionViewHolder view = (SectionViewHolder) holder;
            // Header rows show the entry's category as their title.
            view.titleView.setText(item.getCategory());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;

        // Any type other than VIEW_ITEM gets the section layout.
        if (viewType == VIEW_ITEM) {
            // Inflated with attachToRoot false, since RecyclerView attaches the view itself.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_template, parent, false);
            holder = new ItemViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section, parent, false);
            holder = new SectionViewHolder(v);
        }
        return holder;
    }

    public void setCallback(Callback callback) {
        // Replaces any callback given to the constructor; an adapter made with newInstance has
        // none until this is called.
        this.callback = callback;
    }

}
