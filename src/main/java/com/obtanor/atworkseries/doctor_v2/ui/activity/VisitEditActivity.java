/*
 * Shows one stored visit in tabs: schedule, patient, history when there is any, one tab per
 * configured custom field, notes, and billing when it is on. onCreate loads the visit named by the
 * "id" extra and closes if the id or record is missing. It builds fragments and titles in the same
 * order and picks the opening tab by matching the "tab" extra against the titles. Custom tabs
 * report dirty state through onDirtyStateChanged, which drives the save menu item and the discard
 * prompt on back or up. onResume re-reads the visit in the background, and activity results are
 * forwarded to the attachment and sync helpers.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.RecentItem;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.sync.SyncController;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.VisitPrintDialog;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.CustomTabFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitFeesFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitHistoryFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitPatientFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.AttachmentBrowserFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.visit.VisitScheduleFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.ui.helper.AttachmentHelper;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ProfilePhotoHelper;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Shows a visit in a tabbed layout, letting the user review details and edit custom fields.
 */
public class VisitEditActivity extends BaseCompatActivity implements
        SyncController.SyncListener,
        AttachmentBrowserFragment.HelperProvider,
        VisitPatientFragment.PatientPictureActions,
        VisitScheduleFragment.VisitChangeListener,
        AttachmentHelper.AttachmentListener,
        CustomTabFragment.CustomTabListener,
        VisitPrintDialog.VisitPrintListener {

    /**
     * The visit on screen. It is replaced by reloadVisit and by the background reload that
     * onResume starts.
     */
    private ProjectData visit;
    /**
     * The visit's customer, taken from visit.getEntity() and refreshed whenever visit is.
     */
    private Customer project;
    /**
     * Reassigned twice in buildFragments. The history tab's bundle gets "cid" and "vid" added,
     * while the fees tab gets a fresh bundle from the intent without them.
     */
    private Bundle tabArguments;
    /**
     * Custom tab definitions. Their order sets where the custom tabs sit in both buildFragments
     * and buildTabTitles.
     */
    private ArrayList<TabEntry> projectItems;

    /**
     * True when the history query for this customer and appointment time returns any rows. It
     * decides whether the history tab exists at all.
     */
    private boolean hasHistory;

    private VisitScheduleFragment scheduleFragment;
    private VisitPatientFragment detailsFragment;
    private AttachmentBrowserFragment notesFragment;
    private VisitFeesFragment feesFragment;
    private ActivityScaffold scaffold;

    /**
     * Dirty flag per custom tab name, as reported to onDirtyStateChanged. Any true value means
     * there are unsaved changes.
     */
    private Map<String, Boolean> tabSaveStates = new HashMap<>();
    /**
     * Custom tab fragments keyed by TabEntry id. saveCustomTabs looks up dirty names here, so the
     * names custom tabs report must equal these ids.
     */
    private Map<String, Fragment> tabFragments = new HashMap<>();

    private SyncController menuSyncHelper;
    private AttachmentHelper attachmentHelper;

    /**
     * Recomputed from tabSaveStates on every report. When true, the save item is shown, and back
     * or home asks before closing.
     */
    private boolean hasUnsavedChanges;
    /**
     * Bundle.getLong returns 0 when "id" is absent, and a 0 makes onCreate finish at once.
     */
    private long visitId;
    private String initialTab;
    /**
     * Opening tab index. It stays 0, the schedule tab, unless the "tab" extra matches a title.
     */
    private int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuSyncHelper = SyncController.create(this);

        Bundle existingState = getIntent().getExtras();
        if (existingState != null) {
            visitId = existingState.getLong("id");
            initialTab = existingState.getString("tab");
        }

        // A zero id closes silently, and an id with no stored record shows a toast first. Both
        // return before setContentView, so no layout, scaffold or fragment field is set.
        if (visitId == 0) {
            finish();
            return;
        } else if (!database.hasProject(visitId)) {
            AppUtils.showShortToast(this, getString(R.string.msg_record_not_found));
            finish();
            return;
        } else {
            visit = database.getProject(visitId);
            project = visit.getEntity();
            // Only the row count is needed here, so the cursor is closed right after reading it.
            Cursor historyCursor = database.getEntityProjects(project.getId(), null, visit.getAppointmentDate().getTimeInMillis());
            hasHistory = historyCursor.getCount() > 0;
            historyCursor.close();
            // Must be loaded before buildFragments and buildTabTitles run, because both walk this
            // list.
            projectItems = TabEntry.getVisitTabs(company);
        }

        setContentView(R.layout.activity_tab_scrolling_layout);

        // Both builders follow the same order and conditions, so title i names fragment i.
        ArrayList<Fragment> fragments = buildFragments();
        ArrayList<String> tabTitles = buildTabTitles();

        // Matching is by displayed title, and the last match wins if titles repeat. Example: with
        // history off and one custom tab, the titles are schedule, patient, custom, notes, so a
        // "tab" extra equal to the notes title selects index 3.
        if (initialTab != null) {
            for (int i = 0; i < tabTitles.size(); i++) {
                String title = tabTitles.get(i);
                if (initialTab.equals(title)) {
                    selectedTab = i;
                }
            }
        }

        ActivityScaffold scaffold = ActivityScaffold.create(this);
        scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
        scaffold.setScrollEnabled(false);
        scaffold.setPages(fragments, tabTitles, selectedTab);
        scaffold.apply();
        // Kept so that isNotesTabSelected and the title methods can reach the selected tab and the
        // action bar.
        this.scaffold = scaffold;


        // When a photo is saved, its file path is shown in the patient tab.
        ProfilePhotoHelper.create(this, project.getId(),
                new ProfilePhotoHelper.PhotoSavedListener() {
                    @Override
                    public void onPhotoSaved(Uri filePath) {
                        detailsFragment.setPicture(filePath.getPath());
                    }
                });

        // Attachments are keyed by the customer's and the visit's parent ids as strings, with type
        // "event". This activity receives the saved-file callback, and activity results reach the
        // helper from onActivityResult.
        attachmentHelper = AttachmentHelper.create(this, 2,
                project.getParentId() + "", visit.getParentId() + "", "event",
                null, 0L, this);

        // Adds this visit to the company's recent items, with its date in the title and its
        // formatted date and time as the detail.
        RecentItem recentItem = new RecentItem(visitId + "", "project",
                getString(R.string.title_visit_on_, AppUtils.formatDateWithStyle(company, visit.getAppointmentDate().getTime(), 2)),
                visit.getDisplayTitle(company),
                AppUtils.formatDateTime(company, visit.getAppointmentDate().getTime().getTime())
        );
        RecentItem.saveRecentItem(preferences, recentItem, company.getId());
        updateActionBarTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If either media or storage permission is missing, it requests the media permissions with
        // code 50 and skips the reload. Otherwise it re-reads the visit in the background and
        // rebuilds the menu.
        if (!PermissionUtils.hasMediaPermissions(this) || !PermissionUtils.hasStoragePermissions(this)) {
            ActivityNavigator.requestPermissionsFromActivity(this, PermissionUtils.mediaPermissions(),
                    R.string.permission_description_add_note, R.string.permission_rationale_add_note,
                    50);
        } else {
            new AsyncTask<Void, Void, ProjectData>() {
                @Override
                protected ProjectData doInBackground(Void... params) {
                    // The visit is read again off the main thread and applied on it; when the
                    // visit is no longer found the screen closes.
                    return database.getProject(visitId);
                }

                @Override
                protected void onPostExecute(ProjectData result) {
                    // A visit that has disappeared since onCreate closes the screen instead of
                    // updating the title.
                    if (result == null) {
                        AppUtils.showShortToast(VisitEditActivity.this, getString(R.string.msg_record_not_found));
                        finish();
                        return;
                    }
                    visit = result;
                    project = visit.getEntity();
                    updateActionBarTitle();
                }
            }.execute();
            // Runs as soon as the task starts, not after it finishes, so the menu refresh does not
            // wait for the reload.
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_visit_edit, m);
        return super.onCreateOptionsMenu(m);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // The save item is visible only while some custom tab is dirty. The sync helper decides
        // the remaining items and the return value.
        m.findItem(R.id.menu_save_tabs).setVisible(hasUnsavedChanges);
        return menuSyncHelper.updateMenu(m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home, save, delete, tab settings, print and cancel are handled here. Any other item, or
        // a null item, goes to the sync helper.
        if (menuItem != null) {
            if (menuItem.getItemId() == android.R.id.home) {
                if (hasUnsavedChanges) {
                    // Alert dialog for back navigation should show only when the user has unsaved changes.
                    confirmDiscardChanges();
                    return true;
                }
                finish();
                return true;
            } else if (menuItem.getItemId() == R.id.menu_save_tabs) {
                saveCustomTabs();
                return true;
            } else if (menuItem.getItemId() == R.id.menu_delete) {
                showDeleteConfirmation();
                return true;
            } else if (menuItem.getItemId() == R.id.menu_custom_tabs) {
                // Request code 7 comes back to onActivityResult, which reopens this visit on
                // RESULT_OK.
                ActivityNavigator.openProjectTabSettings(this, 7);
                return true;
            } else if (menuItem.getItemId() == R.id.menu_print) {
                VisitPrintDialog.newInstance(visitId).showPrintDialog(getSupportFragmentManager());
                return true;
            } else if (menuItem.getItemId() == R.id.menu_cancel) {
                // Cancel navigates up without the unsaved-changes prompt that home shows.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }

        return menuSyncHelper.onMenuItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When tab settings return OK, the visit screen is opened again so that the new tab list
        // is built. Every result, matched or not, is then passed to both helpers.
        if (requestCode == 7 &&
                resultCode == RESULT_OK) {
            ActivityNavigator.openVisitEditWithFlag(this, visitId, true);
        }
        attachmentHelper.onActivityResult(requestCode, resultCode, data);
        menuSyncHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();

        // On the notes tab, back first pops any nested fragment back stack. Only when nothing was
        // popped does it go on to the unsaved-changes check.
        if (isNotesTabSelected() && popChildFragments(manager)) {
            return;
        }

        if (hasUnsavedChanges) {
            // Alert dialog for back navigation should show only when the user has unsaved changes.
            confirmDiscardChanges();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onVisitChanged() {
        reloadVisit();
    }

    @Override
    public void onTakePatientPicture() {}

    @Override
    public void openGallery() {}

    @Override
    public void onRenameTabRequested() {
        ActivityNavigator.openProjectTabSettings(this, 7);
    }

    @Override
    public void onPrintCompleted() {}

    @Override
    public boolean handleUri(Uri uri) {
        return false;
    }

    @Override
    public AttachmentHelper getHelper() {
        return attachmentHelper;
    }

    @Override
    public void onAttachmentSaved(int requestType, String mediaType, File tempAttachment) {
        // Reloads the notes list so that the newly saved attachment appears.
        notesFragment.refresh();
    }

    @Override
    public void onDirtyStateChanged(String tabName, boolean dirty) {
        // Example: with custom tabs a and b, a reports true and then b reports false. The flag for
        // a is still true, so the save item stays visible until a reports false.
        tabSaveStates.put(tabName, dirty);

        boolean isDirty = false;
        for (Map.Entry<String, Boolean> entry : tabSaveStates.entrySet()) {
            if (entry.getValue().equals(true)) {
                isDirty = true;
                break;
            }
        }

        hasUnsavedChanges = isDirty;
        invalidateOptionsMenu();
    }

    /**
     * The order here must match buildTabTitles: schedule, patient, history if any, custom tabs in
     * projectItems order, notes, then billing if it is on.
     */
    protected ArrayList<Fragment> buildFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        scheduleFragment = VisitScheduleFragment.newInstance(visit.getId());
        detailsFragment = VisitPatientFragment.newInstanceWithVisit(project.getId(), visit.getId());

        fragments.add(scheduleFragment);
        fragments.add(detailsFragment);

        if (hasHistory) {
            tabArguments = BaseCompatActivity.bundleFromIntent(getIntent());
            tabArguments.putLong("cid", visit.getEntity().getId());
            tabArguments.putLong("vid", visit.getId());

            Fragment fragment = VisitHistoryFragment.newInstance();
            fragment.setArguments(tabArguments);
            fragments.add(fragment);
        }

        if (projectItems != null) {
            for (TabEntry projectItem : projectItems) {
                String attributeName = projectItem.getId();
                String tabValue = visit.getTextByName(attributeName);
                // Each custom tab starts from the visit's stored text under the tab's id, and it
                // is indexed by that id so it can be saved later.
                CustomTabFragment customTab = CustomTabFragment.newInstance(projectItem, tabValue, visit.getId(), "project");
                tabFragments.put(attributeName, customTab);
                fragments.add(customTab);
            }
        }

        fragments.add(notesFragment = AttachmentBrowserFragment.newInstance(visit.getEntity().getParentId(), "" + visit.getParentId(), "event"));

        // The fees fragment is created even when billing is off, but it is added to the page list
        // only when company.isBillOn().
        tabArguments = BaseCompatActivity.bundleFromIntent(getIntent());
        feesFragment = new VisitFeesFragment();
        feesFragment.setArguments(tabArguments);

        if (company.isBillOn()) {
            fragments.add(feesFragment);
        }

        return fragments;
    }

    protected ArrayList<String> buildTabTitles() {
        ArrayList<String> tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.title_schedule));

        // A non-blank "lc" setting replaces the default patient tab title.
        String patientTitle = company.getSetting("lc");
        tabTitles.add(AppUtils.isNotBlank(patientTitle) ? patientTitle : getString(R.string.title_patient));

        if (hasHistory) {
            tabTitles.add(getString(R.string.title_history));
        }

        for (TabEntry projectItem : projectItems) {
            tabTitles.add(projectItem.getName());
        }

        tabTitles.add(getString(R.string.title_tab_notes));

        if (company.isBillOn()) {
            tabTitles.add(getString(R.string.title_billing));
        }

        return tabTitles;
    }

    /**
     * Rebuilds the title list and compares the selected tab's title to the notes string. Any tab
     * whose title equals that string also counts as the notes tab.
     */
    private boolean isNotesTabSelected() {
        int selected = scaffold.getSelectedTab();
        ArrayList<String> tabTitles = buildTabTitles();

        String notesTitle = tabTitles.get(selected);
        return getString(R.string.title_tab_notes).equals(notesTitle);
    }

    /**
     * Depth-first search. It pops this manager's own back stack if that is non-empty. Otherwise it
     * recurses into each visible fragment's child manager and returns true at the first pop.
     */
    private boolean popChildFragments(FragmentManager manager) {
        if (manager == null) {
            return false;
        }
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        List<Fragment> fragments = manager.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    if (popChildFragments(fragment.getChildFragmentManager())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calls saveNote on each custom tab flagged dirty. The flags are not cleared here; they change
     * only through onDirtyStateChanged.
     */
    private void saveCustomTabs() {
        for (Map.Entry<String, Boolean> entry : tabSaveStates.entrySet()) {
            if (entry.getValue().equals(true)) {
                CustomTabFragment fragment = (CustomTabFragment) tabFragments.get(entry.getKey());
                fragment.saveNote();
            }
        }
    }

    /**
     * Yes finishes without saving, and cancel only closes the dialog.
     */
    private void confirmDiscardChanges() {
        AppUtils.createAlertDialogBuilder(this).setTitle(R.string.title_discard_changes)
                .setMessage(R.string.msg_are_you_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .create()
                .show();
    }

    private void showDeleteConfirmation() {
        // The two strings are joined with no separator between them.
        String message = getString(R.string.msg_confirm_delete_visit) + getString(R.string.msg_do_continue);
        AppUtils.createAlertDialogBuilder(this).setMessage(message)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteVisit();
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .create()
                .show();
    }

    /**
     * The title is the customer's full name. The subtitle fills title_project_screen with the date
     * in style 2 and the appointment time. reloadVisit uses this method.
     */
    private void refreshActionBar() {
        Calendar c = visit.getAppointmentDate();
        String title_date = AppUtils.formatDateWithStyle(company, c.getTime(), 2);
        String title_name = project.getFullName();
        String msg_subtitle = getString(
                R.string.title_project_screen,
                title_date,
                AppUtils.formatTime(company, c.getTime())
        );
        ActionBar actionBar = scaffold.getActionBar();
        actionBar.setTitle(title_name);
        actionBar.setSubtitle(msg_subtitle);
    }

    /**
     * Builds the same title and subtitle as refreshActionBar. It is called from onCreate and after
     * onResume's reload.
     */
    private void updateActionBarTitle() {
        Calendar c = visit.getAppointmentDate();
        String title_date = AppUtils.formatDateWithStyle(company, c.getTime(), 2);
        String title_name = project.getFullName();
        String msg_subtitle = getString(
                R.string.title_project_screen,
                title_date,
                AppUtils.formatTime(company, c.getTime())
        );

        ActionBar actionBar = scaffold.getActionBar();
        actionBar.setTitle(title_name);
        actionBar.setSubtitle(msg_subtitle);
    }

    private void deleteVisit() {
        // Returns before touching the database when external storage is not ready, so the record
        // is not deleted while its files cannot be removed.
        if (!AppUtils.isExternalStorageReady()) {
            AppUtils.showShortToast(this, getString(R.string.msg_sdcard_is_not_writable));
            return;
        }

        // The files directory is removed only after the database delete succeeds. An IOException
        // there is printed, and the screen still reports success and closes.
        if (database.deleteProject(visit.getId())) {
            try {
                // also remove the visit's files
                FileUtils.deleteDirectory(AppUtils.getProjectFilesDir(getApplication(), company.getId(), project.getId(), visit.getId()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppUtils.showShortToast(this, getString(R.string.msg_success_deleted));
            finish();
        } else {
            AppUtils.showShortToast(this, getString(R.string.msg_failed_to_delete));
        }
    }

    public void reloadVisit() {
        // Reads the visit again on the calling thread. It is triggered through onVisitChanged.
        visit = database.getProject(visit.getId());
        project = visit.getEntity();
        refreshActionBar();
    }

    @Override
    public void onSyncDone(boolean success) {
        // Rebuilds the menu after each sync, whether it succeeded or failed, so the sync helper
        // can refresh its item.
        invalidateOptionsMenu();
    }

    @Override
    public void onSyncNoNetwork() {
        // nothing to do
    }

    @Override
    public void onSyncNoAccount() {
        // When there is no account, the helper's sync task is started with this activity.
        menuSyncHelper.startSyncTask(this);
    }
}
