/*
 * Lists the service items of the current settings record in a RecyclerView, filtered by a search
 * field, with a menu action for adding items. reloadItems loads the list on a background thread,
 * swaps it into the items field and notifies the adapter. It runs on each resume, on each search
 * change, and after ItemEditDialog reports a save or delete. Tapping a row opens ItemEditDialog
 * for that item.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.data.Item;
import com.obtanor.atworkseries.doctor_v2.editors.ClearTextTouchListener;
import com.obtanor.atworkseries.doctor_v2.editors.SearchTextWatcher;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ItemEditDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

public class ListItemsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ItemEditDialog.ItemEditListener {

    public static ListItemsFragment newInstance() {
        ListItemsFragment fragment = new ListItemsFragment();
        return fragment;
    }

    /**
     * Replaced as a whole by each load. It is null until the first load finishes, and the adapter
     * treats null as zero rows.
     */
    private ArrayList<Item> items;

    private RecyclerView recyclerView;
    private ListItemsAdapter adapter;

    private EditText searchField;

    private void openAddDialog() {
        ItemEditDialog.showDialog(getFragmentManager(), 0, null, ListItemsFragment.this);
    }

    @Override
    public void onItemDeleted(long itemId) {
        reloadItems();
    }

    protected void reloadItems() {
        new AsyncTask<Void, Void, Boolean>() {

            // The search term is captured when the task is created on the calling thread, not read
            // from the background thread.
            private final String term = searchField.getText().toString();
            private ArrayList<Item> loaded;

            @Override
            protected Boolean doInBackground(Void... params) {
                loaded = database.getServiceItems(settings.getId(), term, true, true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The list reference is swapped on the main thread before notifying, so the
                // adapter never sees a list that is half filled.
                items = loaded;
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu pMenu, final MenuInflater pMenuInflater) {
        super.onCreateOptionsMenu(pMenu, pMenuInflater);
        pMenuInflater.inflate(R.menu.menu_list_all_items, pMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_all_items, null);

        // The adapter is created before the first load, so it reports zero rows until items is
        // set.
        adapter = new ListItemsAdapter();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setAdapter(adapter);

        searchField = (EditText) rootView.findViewById(R.id.search);
        searchField.setOnTouchListener(new ClearTextTouchListener(searchField));
        // The search callback only triggers a reload; the term itself is read again in
        // reloadItems.
        searchField.addTextChangedListener(new SearchTextWatcher(searchField, new SearchTextWatcher.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String text) {
                reloadItems();
            }
        }));

        return rootView;
    }

    /**
     * Row taps are handled by click listeners set in onBindViewHolder, so these interface methods
     * do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new) {
            openAddDialog();
        }

        // The menu item is still passed to the superclass after the add dialog is opened.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadItems();
    }

    @Override
    public void onItemSaved(long itemId) {
        reloadItems();
    }

    /**************************************************************
     *
     * INNER CLASSES
     *
     **************************************************************/

    public class ListItemsAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final Item item = items.get(position);
            final long id = item.getId();

            final String name = item.getName();
            final double retailPrice = item.getRetailPrice();
            String priceLabel;
            // Only entries with a positive id get a formatted price. Entries with id 0 or less
            // show no price, and the price view is then made invisible.
            if (id > 0) {
                priceLabel = decimalFormat.format(retailPrice);
            } else {
                priceLabel = "";
            }
            final String description = item.getDescription();

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.titleView.setText(name);
            itemViewHolder.descriptionView.setText(description);
            itemViewHolder.priceView.setText(priceLabel);

            itemViewHolder.descriptionView.setVisibility(AppUtils.isNotBlank(description) ? View.VISIBLE : View.GONE);
            itemViewHolder.priceView.setVisibility(AppUtils.isNotBlank(priceLabel) ? View.VISIBLE : View.INVISIBLE);

            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A positive id opens the saved item for editing; otherwise the editor opens a
                    // new item prefilled with this entry's name.
                    if(id > 0) {
                        ItemEditDialog.showDialog(getFragmentManager(), id, null, ListItemsFragment.this);
                    } else {
                        ItemEditDialog.showDialog(getFragmentManager(), id, name, ListItemsFragment.this);
                    }
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view is inflated against the parent for layout parameters but not attached, as
            // RecyclerView requires.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_items, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Looks up the three text views once per row view, so binding does not search the view
         * tree again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View itemView;
            private final TextView titleView;
            private final TextView descriptionView;
            private final TextView priceView;

            ItemViewHolder(View view) {
                super(view);
                itemView = view;
                titleView = (TextView) view.findViewById(R.id.text1);
                descriptionView = (TextView) view.findViewById(R.id.text2);
                priceView = (TextView) view.findViewById(R.id.text3);
            }
        }
    }

}
