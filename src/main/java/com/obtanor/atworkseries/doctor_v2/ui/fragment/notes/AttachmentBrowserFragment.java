/*
 * Shows the attachments for the base, reference and reference type given to newInstance by hosting
 * one child fragment in fragment_container. onCreate reads those arguments. onViewInflated then
 * takes the shared AttachmentHelper from the host activity and calls showList, which builds either
 * a category view or a flat list according to per-refType preferences. Options-menu items flip
 * those preferences and then either refresh the current child or rebuild it through showList.
 * refresh passes on to whichever child is shown.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.AttachmentByCategoryFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ViewStubFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.AttachmentHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class AttachmentBrowserFragment extends ViewStubFragment implements Refreshable {
    private String baseId, refId, refType;
    /**
     * Both start at the current time and keep any picked date for the life of the fragment, so a
     * reopened filter dialog starts its pickers from the last choice.
     */
    private Calendar fromDate = Calendar.getInstance();
    private Calendar toDate = Calendar.getInstance();

    private Fragment childFragment;
    private AttachmentHelper helper;

    @NonNull
    private View.OnClickListener createDateClickListener(final Button dateButton, final Calendar calendar, final String tag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        dateButton.setText(AppUtils.formatTime(dataStore, calendar.getTime()));
                        dateButton.setTag(calendar.getTimeInMillis());
                    }
                }, calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH))
                        .show(getFragmentManager(), tag);
            }
        };
    }

    private View createOptionsView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.dialog_attachment_display_options, null);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_list_all_files;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        // The host activity must implement HelperProvider or this cast fails. helper must be set
        // before showList runs, because showList gives it to the child and calls setCategory on
        // it.
        helper = ((HelperProvider) getActivity()).getHelper();
        showList();
    }

    /**
     * The keys here must match those read in onCreate; any of the three values may be null.
     */
    public static AttachmentBrowserFragment newInstance(String baseId, String refId, String refType) {
        AttachmentBrowserFragment fragment = new AttachmentBrowserFragment();
        Bundle args = new Bundle();
        args.putString("BASE_ID", baseId);
        args.putString("REF_ID", refId);
        args.putString("REF_TYPE", refType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the three ids stay null and are passed on as null to the preferences
        // and the children.
        if (args != null) {
            baseId = args.getString("BASE_ID", null);
            refId = args.getString("REF_ID", null);
            refType = args.getString("REF_TYPE", null);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list_all_files_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_filter:
                showFilterDialog();
                break;

            case R.id.menu_display_as_grid:
            case R.id.menu_display_as_list:
                // The primary flag is stored true when list is picked. Only the look of the
                // current child changes, so refresh is enough and the child is kept.
                AppPrefs.setPrimaryFlag(getContext(), refType, item.getItemId() == R.id.menu_display_as_list);
                getActivity().invalidateOptionsMenu();
                refresh();
                break;

            case R.id.menu_display_groupby_category:
            case R.id.menu_display_groupby_none:
                // The secondary flag is true for grouping by category. The two modes use different
                // child classes, so showList builds and swaps in a new child instead of
                // refreshing.
                AppPrefs.setSecondaryFlag(getContext(), refType, item.getItemId() == R.id.menu_display_groupby_category);
                getActivity().invalidateOptionsMenu();
                showList();
                break;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem filterMenuItem = menu.findItem(R.id.menu_filter);
        // The filter item is hidden each time the menu is prepared.
        filterMenuItem.setVisible(false);

        MenuItem gridItem = menu.findItem(R.id.menu_display_as_grid);
        MenuItem listItem = menu.findItem(R.id.menu_display_as_list);
        // Each pair shows only the item that switches away from the stored mode. With the primary
        // flag true (list chosen) the grid item is shown; with it false the list item is shown.
        boolean gridMode = AppPrefs.getPrimaryFlag(getContext(), refType);
        gridItem.setVisible(gridMode);
        listItem.setVisible(!gridMode);

        MenuItem groupByNoneItem = menu.findItem(R.id.menu_display_groupby_none);
        MenuItem groupByCategoryItem = menu.findItem(R.id.menu_display_groupby_category);
        boolean groupByCategory = AppPrefs.getSecondaryFlag(getContext(), refType);
        // Likewise, a true grouping flag shows the none item and a false one shows the category
        // item.
        groupByNoneItem.setVisible(groupByCategory);
        groupByCategoryItem.setVisible(!groupByCategory);
    }

    /**
     * Builds a fresh child from the stored grouping flag on each call: once on view inflation and
     * again whenever grouping changes.
     */
    private void showList() {
        BaseFragment fragment;
        final boolean groupByCategory = AppPrefs.getSecondaryFlag(getContext(), refType);

        if (groupByCategory) {
            AttachmentByCategoryFragment categoryFragment = AttachmentByCategoryFragment.newInstance(baseId, refId, refType);
            fragment = categoryFragment;
            categoryFragment.setHelper(helper);
            // A picked category pushes a list onto the back stack, so Back returns to the category
            // view. childFragment then points at that list until refresh finds the shown child.
            categoryFragment.setListener(new AttachmentByCategoryFragment.CategorySelectedListener() {
                @Override
                public void onCategorySelected(String category) {
                    // The list gets the category trimmed, or empty, while the helper keeps the
                    // category exactly as received.
                    AttachmentListFragment listFragment = AttachmentListFragment.newInstance(baseId, refId, refType, AppUtils.trimOrEmpty(category));
                    helper.setCategory(category);
                    listFragment.setHelper(helper);
                    childFragment = listFragment;

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, listFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        } else {
            // A flat list gets a null category, and the helper's category is reset to null to
            // match.
            AttachmentListFragment listFragment = AttachmentListFragment.newInstance(baseId, refId, refType, null);
            fragment = listFragment;
            helper.setCategory(null);
            listFragment.setHelper(helper);
        }

        childFragment = fragment;
        FragmentTransaction transaction;
        // The first child is added, and later ones replace whatever is in the container. Neither
        // is put on the back stack, so Back does not undo a mode switch.
        if(getChildFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
        } else {
            transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
        }
        transaction.commit();
    }

    @Override
    public void refresh() {
        // Every child put in childFragment must implement Refreshable. The field is null until
        // showList has run. Back pops a category's list, so the child shown is the container's.
        Fragment shown = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if(shown != null) {
            childFragment = shown;
        }
        if(childFragment != null) {
            ((Refreshable)childFragment).refresh();
        }
    }

    /**
     * Builds a filter form in a dialog that can't be cancelled by touching outside it. The date
     * buttons write into the fromDate and toDate fields. The category button opens a chooser and
     * writes the picked label as its own text. OK reads those tags and that text.
     */
    private void showFilterDialog() {
        View filterForm = createOptionsView();
        Button fromDateButton = (Button)filterForm.findViewById(R.id.display_option_filter_from_date);
        Button toDateButton = (Button)filterForm.findViewById(R.id.display_option_filter_to_date);
        Button noteTypeButton = (Button)filterForm.findViewById(R.id.display_option_filter_type);
        final Button categoryButton = (Button)filterForm.findViewById(R.id.display_option_filter_category);

        fromDateButton.setOnClickListener(createDateClickListener(fromDateButton, fromDate, "from_date"));
        toDateButton.setOnClickListener(createDateClickListener(toDateButton, toDate, "to_date"));

        noteTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] noteTypes = getResources().getStringArray(R.array.note_types);
            }
        });

        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the none label and index 1 the category label, matching the which
                // value received below.
                final String[] options = new String[] { getString(R.string.title_none), getString(R.string.title_category) };
                AppUtils.createAlertDialogBuilder(getContext()).setTitle(R.string.title_category)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                categoryButton.setText(options[which]);
                            }
                        })
                        .create().show();
            }
        });

        AppUtils.createAlertDialogBuilder(getContext())
                .setCancelable(false)
                .setView(filterForm)
                .setNegativeButton(R.string.title_cancel, null)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Long fromDateTag = (Long)fromDateButton.getTag();
                        Long toDateTag = (Long)toDateButton.getTag();
                        String category = categoryButton.getText().toString();
                    }
                })
                .create().show();
    }

    /**
     * Implemented by the host activity, so every child of this fragment works with the same
     * AttachmentHelper.
     */
    public interface HelperProvider {
        public AttachmentHelper getHelper();
    }
}
