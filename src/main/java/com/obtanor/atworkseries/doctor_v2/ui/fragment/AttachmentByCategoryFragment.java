/*
 * Shows the attachment categories of one record, with counts, and lets the user open a category or
 * rename it. The arguments from newInstance are read in onCreate. onCreateView builds the note-add
 * menu, the list and the empty view, and onViewCreated then calls refresh. refresh collapses the
 * menu and starts ShowCategoriesTask, whose result becomes a fresh adapter from createAdapter, and
 * the empty state is then toggled. A rename rewrites the practice's stored category list, renames
 * the category on its attachments and refreshes again.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.adapter.AttachmentCategoryAdapter;
import com.obtanor.atworkseries.doctor_v2.model.SortItem;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.NoteAddMenu;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.Refreshable;
import com.obtanor.atworkseries.doctor_v2.ui.helper.AttachmentHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

/**
 * Implements Refreshable, so refresh can be called from outside to reload the category counts.
 */
public class AttachmentByCategoryFragment extends BaseFragment implements Refreshable {

    /**
     * baseId, refId and refType name the record whose attachments are counted; they stay null when
     * the fragment has no arguments.
     */
    private String baseId;
    private String refId;
    private String refType;
    private RecyclerView recyclerView;
    private View emptyView;
    private AttachmentCategoryAdapter adapter;
    private NoteAddMenu notesController;
    /**
     * Must be set through setHelper before onCreateView, because setupNotes hands this value to
     * NoteAddMenu only once.
     */
    private AttachmentHelper helper;

    /**
     * Optional; category clicks are ignored while it is null.
     */
    private CategorySelectedListener listener;

    /**
     * Values go into the arguments Bundle so they survive re-creation; the keys must match the
     * ones read in onCreate.
     */
    public static AttachmentByCategoryFragment newInstance(String baseId, String refId, String refType) {
        AttachmentByCategoryFragment fragment = new AttachmentByCategoryFragment();
        Bundle args = new Bundle();
        args.putString("BASE_ID", baseId);
        args.putString("REF_ID", refId);
        args.putString("REF_TYPE", refType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            baseId = args.getString("BASE_ID", null);
            refId = args.getString("REF_ID", null);
            refType = args.getString("REF_TYPE", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notes_by_category, container, false);

        setupNotes(root);
        bindRecyclerView(root);
        bindEmptyView(root);
        return root;
    }

    private void bindEmptyView(View view) {
        // Keeps a reference to the empty view, which updateEmptyState needs, and sets its title to
        // the no-files text.
        emptyView = view.findViewById(R.id.empty_view);
        ((TextView) view.findViewById(R.id.txt_empty_title)).setText(getString(R.string.title_no_files));
    }

    private void setupNotes(View view) {
        // The helper and the three ids are captured now, so later changes to them do not reach
        // this menu.
        NoteAddMenu menu = NoteAddMenu.create(this, view, helper, baseId, refId, refType, null);
        menu.bindListeners();
        notesController = menu;
    }

    private void bindRecyclerView(View root) {
        recyclerView = root.findViewById(R.id.recycler_view_category);
    }

    public AttachmentByCategoryFragment setHelper(AttachmentHelper helper) {
        this.helper = helper;
        return this;
    }

    /**
     * Called on every refresh, so the adapter field is replaced each time rather than updated.
     * Category clicks go to the listener, and rename clicks open the rename dialog.
     */
    private RecyclerView.Adapter createAdapter(ArrayList<SortItem> list) {
        adapter = new AttachmentCategoryAdapter(getContext(), list);
        adapter.setOnItemClickListener(new AttachmentCategoryAdapter.CategoryClickListener() {
            @Override
            public void onCategoryClick(View view, String category) {
                if (listener != null) {
                    listener.onCategorySelected(category);
                }
            }

            @Override
            public void onRenameClick(final String category) {
                View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rename_category, null);
                final EditText editText = contentView.findViewById(R.id.attachment_category);
                // The field starts with the current name, so saving without editing it keeps the
                // same name.
                editText.setText(category);

                AppUtils.createAlertDialogBuilder(getContext())
                        .setTitle(R.string.title_rename)
                        .setView(contentView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.title_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name is read when Save is pressed, not while the user types.
                                final String newCategory = editText.getText().toString();

                                new AsyncTask<Void, Void, Boolean>() {

                                    @Override
                                    protected Boolean doInBackground(Void... voids) {

                                        // The category list and database work run on a background
                                        // thread; the list comes from the current practice.
                                        ArrayList<String> categories = practice.getAccounts();

                                        if (!categories.isEmpty()) {
                                            // The list changes only if the old name is in it. For
                                            // example, renaming "Xray" in ["Labs", "Xray"] to
                                            // "Scans" gives ["Labs", "Scans"], while a blank new
                                            // name removes "Xray" and adds nothing.
                                            if (categories.contains(category)) {
                                                categories.remove(category);


                                                if (!AppUtils.isBlank(newCategory))
                                                    categories.add(newCategory);
                                            }

                                            // This is natural String order, so it is
                                            // case-sensitive: "Xray" sorts before "labs".
                                            Collections.sort(categories);

                                            // building string array to save in db
                                            JSONArray jsonArray = new JSONArray();
                                            for (String item : categories) {
                                                jsonArray.put(item);
                                            }

                                            // saving to database
                                            database.setCompanyPref(practice.getId(), "ac", jsonArray.toString());

                                            // reloading the practice so it holds the saved categories
                                            practice = database.getCompany(practice.getId());
                                        }

                                        // This runs even when the category list was empty. Its
                                        // Boolean result is not used by onPostExecute.
                                        return database.updateAttachmentCategory(practice.getId(), category, newCategory);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean aBoolean) {
                                        // Reloads the counts on the main thread so the renamed
                                        // category shows its new name.
                                        refresh();
                                    }
                                }.execute();
                            }
                        })
                        .setNegativeButton(R.string.title_cancel, null)
                        .create()
                        .show();
            }
        });
        adapter.notifyDataSetChanged();
        return adapter;
    }

    public AttachmentByCategoryFragment setListener(CategorySelectedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void refresh() {
        // The add menu is closed before each reload.
        notesController.collapseMenu();
        new ShowCategoriesTask().execute();
    }

    /**
     * The list counts as empty when it has no adapter or zero items, and the two views are shown
     * the other way round. Nothing happens before bindEmptyView has run.
     */
    private void updateEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility((recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility((recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) ? View.GONE : View.VISIBLE);
        }
    }

    public interface CategorySelectedListener {
        void onCategorySelected(String category);
    }

    /**
     * Queries the counts off the main thread, then installs a new adapter and updates the empty
     * state on the main thread.
     */
    private class ShowCategoriesTask extends AsyncTask<Void, Void, ArrayList<SortItem>> {
        @Override
        protected ArrayList<SortItem> doInBackground(Void... voids) {
            return database.getAttachmentCategoryCounts(practice, refType, refId, baseId);
        }

        @Override
        protected void onPostExecute(ArrayList<SortItem> arrayList) {
            RecyclerView.Adapter adapter = createAdapter(arrayList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

}
