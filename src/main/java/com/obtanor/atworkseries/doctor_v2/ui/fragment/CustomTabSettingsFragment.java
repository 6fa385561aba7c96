/*
 * Shows the tabs of one record type ("project" or any other value, which loads customer tabs) as a
 * reorderable list where each tab can be renamed, toggled active or visible, and added. The
 * adapter reads and changes the fragment's shared tabs list in place. A drag that starts on a
 * row's move button goes through the drag listener to the ItemTouchHelper, and SwipeDragCallback
 * reports moves back to the adapter. New tabs get the first free numbered id from
 * nextAvailableTabKey. Nothing is stored until the save menu item passes the record type and the
 * current list to the host's TabSettingsListener.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.CustomTabEditDialog;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.visit.EditTextDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CustomTabSettingsFragment extends ViewStubFragment {

    private RecyclerView recyclerView;
    private TabAdapter adapter;
    private TabSettingsListener listener;
    private ItemTouchHelper itemTouchHelper;
    /**
     * The one list the adapter renders and the save action hands over, so adding, reordering,
     * toggling and editing all change this same instance.
     */
    private ArrayList<TabEntry> tabs = new ArrayList<>();
    private String recordType;

    /**
     * The record type goes into the argument bundle, which Android keeps when it recreates the
     * fragment; the passed tabs list is held only in the field and is replaced when the view is
     * inflated.
     */
    public static CustomTabSettingsFragment newInstance(
            String recordType,
            ArrayList<TabEntry> tabs
    ) {

        CustomTabSettingsFragment f = new CustomTabSettingsFragment();
        f.tabs = tabs;

        Bundle args = new Bundle();
        args.putString("recordtype", recordType);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host activity does not implement TabSettingsListener, listener stays null and the
        // save menu item does nothing.
        if (context instanceof TabSettingsListener) {
            listener = (TabSettingsListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's save item from menu_customtab_settings would not be
        // added to the options menu.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // This relies on newInstance having set the arguments; a fragment built any other way has
        // no bundle here.
        recordType = args.getString("recordtype");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_customtab_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_save) {
            saveTabs();
            return true;
        }

        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_custom_tab_settings;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);

        // Any record type other than "project", including null, loads the customer tabs.
        tabs = "project".equals(recordType)
                ? TabEntry.loadVisitTabs(dataStore, true)
                : TabEntry.loadCustomerTabs(dataStore, true);

        adapter = new TabAdapter();
        recyclerView.setAdapter(adapter);

        // The listener reads itemTouchHelper only when a drag begins, so assigning that field a
        // few lines later is in time for any touch.
        adapter.setDragListener(new OnStartDragListener() {
            @Override
            public void onDragStart(final RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        // The adapter is given as the callback's ItemMoveListener, so drag moves come back to
        // onItemMove.
        ItemTouchHelper.Callback callback = new SwipeDragCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTab();
            }
        });
    }

    public ArrayList<TabEntry> getTabs() {
        // Callers get an empty list instead of null.
        return tabs == null ? new ArrayList<TabEntry>() : tabs;
    }

    private void saveTabs() {
        if (listener != null) {
            // The list passed is the same object the adapter shows, not a copy.
            listener.onTabsChanged(recordType, tabs);
        }
    }

    private void addTab() {

        // The key is picked before the dialog opens, so the user is told at once when every id is
        // used.
        final String key = nextAvailableTabKey();

        if (key == null) {

            AppUtils.createAlertDialogBuilder(getContext())
                    .setTitle(R.string.title_new_tab)
                    .setMessage(R.string.msg_no_more_available_tabs)
                    .setPositiveButton(R.string.title_ok, null)
                    .create()
                    .show();

            return;
        }

        EditTextDialog dialog = EditTextDialog.createWithLabels(
                getContext(),
                getString(R.string.title_enter_tab_title),
                "",
                getString(R.string.title_apply),
                ""
        );

        dialog.show(new EditTextDialog.TextSaveListener() {
            @Override
            public void onTextSaved(String s) {

                // The second argument is the list size at that moment, for example 3 when three
                // tabs already exist, which puts the new tab after them.
                TabEntry tab = new TabEntry(key, tabs.size());
                tab.setName(s);

                tabs.add(tab);
                // Rebinds every row so the added tab appears at the bottom.
                adapter.notifyDataSetChanged();
            }
        });
    }

    // Returns the first unused tab id (prefix + 1..20) for the record type, or null when all are taken.
    private String nextAvailableTabKey() {

        HashMap<Integer, String> map = new HashMap<>();

        for (TabEntry e : tabs) {

            String id = e.getId();

            // The prefix is worked out for each entry; for a record type that is neither value it
            // is null, the map stays empty and the method falls through to return null.
            String prefix =
                    "project".equals(recordType) ? "pr_text" :
                            "customer".equals(recordType) ? "en_text" :
                                    null;

            if (prefix != null) {

                // Removing the prefix leaves the number, for example "pr_text12" gives "12";
                // Integer.parseInt needs what remains to be digits only.
                String numberText = id.replaceAll(prefix, "");

                // An id equal to the bare prefix leaves an empty string and is skipped rather than
                // parsed.
                if (!AppUtils.isBlank(numberText)) {
                    map.put(Integer.parseInt(numberText), id);
                }
            }
        }

        if ("project".equals(recordType)) {

            // With ids pr_text1, pr_text2 and pr_text4 in use, the map holds 1, 2 and 4, so i = 3
            // is the first gap and "pr_text3" is returned.
            for (int i = 1; i <= 20; i++) {
                if (map.get(i) == null) {
                    return "pr_text" + i;
                }
            }
        }

        if ("customer".equals(recordType)) {

            for (int i = 1; i <= 20; i++) {
                if (map.get(i) == null) {
                    return "en_text" + i;
                }
            }
        }

        // Reached when all twenty numbers are used or the record type matches neither branch;
        // addTab then shows the no-more-tabs alert.
        return null;
    }

    public interface TabSettingsListener {

        void onTabsChanged(
                String recordType,
                ArrayList<TabEntry> tabs
        );
    }

    private interface OnStartDragListener {
        void onDragStart(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Reads the enclosing fragment's tabs directly, so its counts and positions always follow that
     * list.
     */
    private class TabAdapter extends RecyclerView.Adapter implements SwipeDragCallback.ItemMoveListener {

        private OnStartDragListener dragListener = null;

        public void setDragListener(OnStartDragListener listener) {
            this.dragListener = listener;
        }

        @NonNull

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            //noinspection InflateParams
            View view = inflater.inflate(R.layout.list_item_custom_tab_setting, null);

            return  new TabViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only TabViewHolder instances.
            final TabViewHolder h = (TabViewHolder) holder;
            final TabEntry tab = tabs.get(position);

            h.titleView.setText(tab.getName());
            h.tabIdView.setText(tab.getId());
            h.activeButton.setText(tab.isActive() ? R.string.title_active : R.string.title_inactive);
            h.showButton.setText(tab.isVisible() ? R.string.title_visible : R.string.title_hidden);

            // The print options block is shown when at least one of the two print flags is set,
            // and each flag's label is shown on its own.
            boolean hasPrintServices = tab.isPrintHideBlank() || tab.isPrintHideTitle();

            h.printOptionsLayout.setVisibility(hasPrintServices ? View.VISIBLE : View.GONE);
            h.printBlankView.setVisibility(tab.isPrintHideBlank() ? View.VISIBLE : View.GONE);
            h.printNoTitleView.setVisibility(tab.isPrintHideTitle() ? View.VISIBLE : View.GONE);

            // Listeners are set again on every bind, so a recycled holder always acts on the tab
            // now bound to it, not on the tab it showed before.
            h.showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tab.setVisible(!tab.isVisible());
                    updateVisibleButton(tab, h.showButton);
                }
            });
            h.activeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tab.setActive(!tab.isActive());
                    updateActiveButton(tab, h.activeButton);
                }
            });
            h.rippleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editTab(tab);
                }
            });
            h.moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Only the first touch-down starts a drag. Returning false leaves the event
                    // unconsumed, so other handlers still receive it.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        if (dragListener != null) {
                            dragListener.onDragStart(h);
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        /**
         * notifyDataSetChanged rebinds every row, which sets this button's text again from the
         * same flag.
         */
        private void updateActiveButton(TabEntry tab, Button activeButton) {
            activeButton.setText(tab.isActive() ? R.string.title_active : R.string.title_inactive);
            notifyDataSetChanged();
        }

        private void updateVisibleButton(TabEntry tab, Button visibleButton) {
            visibleButton.setText(tab.isVisible() ? R.string.title_visible : R.string.title_hidden);
            notifyDataSetChanged();
        }

        /**
         * Only the name and the two print flags are copied back from the edited tab; id, active
         * and visible state stay as they were.
         */
        private void editTab(final TabEntry tab) {
            CustomTabEditDialog
                    .create(getContext(), tab)
                    .showEditDialog(new CustomTabEditDialog.TabEditedListener() {
                        @Override
                        public void onTabEdited(TabEntry otherTab) {

                            tab.setName(otherTab.getName());
                            tab.setPrintHideBlank(otherTab.isPrintHideBlank());
                            tab.setPrintHideTitle(otherTab.isPrintHideTitle());

                            notifyDataSetChanged();
                        }
                    });
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {

            // Swapping the two positions in the shared list keeps it in step with the row that
            // notifyItemMoved animates.
            Collections.swap(tabs, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        /**
         * Caches the row's views once per inflation so binding does no lookups.
         */
        private class TabViewHolder extends RecyclerView.ViewHolder {

            private final View rippleView;
            private final TextView titleView;
            private final TextView tabIdView;
            private final View printOptionsLayout;
            private final TextView printBlankView;
            private final TextView printNoTitleView;
            private final View moveButton;
            private final Button showButton;
            private final Button activeButton;

            public TabViewHolder(View view) {
                super(view);

                rippleView = view.findViewById(R.id.ripple);
                titleView = view.findViewById(R.id.tv_title);
                tabIdView = view.findViewById(R.id.tv_tab_id);
                printOptionsLayout = view.findViewById(R.id.lyt_print_options);
                printBlankView = view.findViewById(R.id.tv_print_blank);
                printNoTitleView = view.findViewById(R.id.tv_print_no_title);
                moveButton = view.findViewById(R.id.btn_move);
                showButton = view.findViewById(R.id.btn_show);
                activeButton = view.findViewById(R.id.btn_active);
            }
        }
    }

}
