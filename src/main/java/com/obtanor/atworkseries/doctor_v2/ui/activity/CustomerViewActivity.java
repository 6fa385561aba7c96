/*
 * Shows one customer record on a tabbed screen and runs the actions on it. onCreate reads the
 * customer from the "cid" intent extra and builds the pages with matching titles: a summary page,
 * one page per configured custom tab, visit history and notes. It then creates the sync, profile
 * photo, attachment and billing helpers. Custom tab pages report per-tab dirty flags, and the
 * combined flag shows the save item and makes leaving ask for confirmation. Menu items delete the
 * record, toggle its active state, open tab settings or print the visit history, and activity and
 * permission results are passed on to the helpers.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManagerProvider;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.RecentItem;
import com.obtanor.atworkseries.doctor_v2.sync.SyncController;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.CustomTabFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.FragmentCallback;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitHistoryFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitPatientFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.notes.AttachmentBrowserFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.ui.helper.AttachmentHelper;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ProfilePhotoHelper;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.AttachmentViewer;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements several callback interfaces so the hosted fragments and helpers can call back into
 * this activity; getHelper and getBillingManager hand the shared helper instances to them.
 */
public class CustomerViewActivity extends BaseCompatActivity implements VisitPatientFragment.PatientPictureActions, FragmentCallback, SyncController.SyncListener, AttachmentBrowserFragment.HelperProvider, AttachmentHelper.AttachmentListener, BillingManagerProvider, CustomTabFragment.CustomTabListener {
    /**
     * Reloaded from the database after toggling the active state and before printing, so menus,
     * titles and printed placeholders use current values.
     */
    private Customer customer;
    /**
     * Comes from the "cid" intent extra and is 0 when the extra is absent.
     */
    private long customerId;
    private VisitPatientFragment summaryFragment;
    private VisitHistoryFragment visitHistoryFragment;
    private AttachmentBrowserFragment notesFragment;
    /**
     * Holds the pager; its selected position indexes into getTabTitles, so titles and pages must
     * stay in the same order.
     */
    private ActivityScaffold tabHelper;
    /**
     * Handles sync and any menu item this activity does not handle itself.
     */
    private SyncController menuHelper;
    private ProfilePhotoHelper photoHelper;
    private AttachmentHelper attachmentHelper;
    /**
     * Assigned once in onCreate and asked to query purchases on every resume.
     */
    private BillingManager refreshHelper;
    /**
     * Both buildFragments and getTabTitles walk this list in the same order, so custom tab pages
     * and their titles share indices.
     */
    private ArrayList<TabEntry> tabDefinitions;
    /**
     * True while any value in tabChecked is true; recomputed on each dirty-state callback.
     */
    private boolean hasUnsavedChanges;
    /**
     * Keyed by the tab id passed to onDirtyStateChanged; saveTabs uses the same key to find the
     * fragment in fragmentsByTab, so the keys must be TabEntry ids.
     */
    private Map<String, Boolean> tabChecked = new HashMap<>();
    private Map<String, Fragment> fragmentsByTab = new HashMap<>();

    /**
     * The prompt text depends on the current state; on confirm the state is toggled and the menu
     * is rebuilt so the item title flips.
     */
    private void confirmToggleActive() {
        final CustomerViewActivity self = this;
        AppUtils.createAlertDialogBuilder(this).setMessage(customer.isActive() ? R.string.msg_confirm_update_customer_inactive : R.string.msg_confirm_update_customer_active).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                self.toggleActiveState();
                self.invalidateOptionsMenu();
            }
        }).setNegativeButton(R.string.title_cancel, null).create().show();
    }

    private void confirmDelete() {
        final CustomerViewActivity self = this;
        String message = getString(R.string.msg_confirm_delete_customer);
        AppUtils.createAlertDialogBuilder(this).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                self.deleteCustomer();
            }
        }).setNegativeButton(R.string.title_cancel, null).create().show();
    }

    /**
     * Compares the title at the selected position with the notes title, which only works because
     * titles are listed in page order.
     */
    private boolean isNotesTabSelected() {
        int position = tabHelper.getSelectedTab();
        String title = getTabTitles().get(position);
        return getString(R.string.title_tab_notes).equals(title);
    }

    /**
     * Refuses to run unless external storage is writable, because the customer's files are deleted
     * right after the database record.
     */
    private void deleteCustomer() {
        if (!AppUtils.isExternalStorageReady()) {
            AppUtils.showShortToast(this, getString(R.string.msg_sdcard_is_not_writable));
            return;
        }
        // The nested customers are read before the record is deleted, and each one's directory is
        // removed as well.
        ArrayList<Customer> nestedCustomers = database.getEntities(this.customer.getId());
        boolean deleted = database.deleteEntity(this.customer.getId());
        if (deleted) {
            // A failure to remove a directory is only printed; the delete still counts as
            // successful and the screen closes.
            try {
                FileUtils.deleteDirectory(AppUtils.getCustomerDir(this.getApplication(), company.getId(),
                        this.customer.getId()));
                for (int i = 0; i < nestedCustomers.size(); i++) {
                    FileUtils.deleteDirectory(AppUtils.getCustomerDir(getApplication(),
                            company.getId(), nestedCustomers.get(i).getId()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Toast.makeText(this, getString(R.string.msg_success_deleted), Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {
            Toast.makeText(this, getString(R.string.msg_failed_to_delete), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The raw tpl_print_visit resource is the outer JMTE template with "header", "visits" and
     * "footer1" keys. Company template 1 supplies the parts: tplbody holds its header, tplVisits
     * its body (rendered once per visit) and tplFooter its footer.
     */
    private void printVisitHistory() {
        String tplHeader = AppUtils.readStreamToString(getResources().openRawResource(R.raw.tpl_print_visit));
        ClinicalRecord printTemplate = database.getTemplate(this.company.getId(), 1);
        String tplbody = printTemplate.getHeader();
        String tplVisits = printTemplate.getBody();
        String tplFooter = printTemplate.getFooter();
        this.customer = database.getEntity(this.customerId);
        com.floreysoft.jmte.Engine engine = new com.floreysoft.jmte.Engine();
        TemplateFiller.PlaceholderRenderer filler = TemplateFiller.buildTemplate(this, settings, TemplateFiller.PlaceholderRenderer.FORMAT_HTML, company, new
                Object[]{company, customer});
        tplbody = filler.render(tplbody);
        tplFooter = filler.render(tplFooter);
        ArrayList<Object> visitsContent = buildVisitItems(tplVisits);
        Map<String, Object> templateModel = new HashMap<String, Object>();
        templateModel.put("header", tplbody);
        templateModel.put("visits", visitsContent);
        templateModel.put("footer1", tplFooter);
        // JMTE expands the outer template first, and the result goes through the placeholder
        // filler again so placeholders in the raw resource are filled too.
        String tplContent = engine.transform(tplHeader, templateModel);
        tplContent = filler.render(tplContent);
        File html = AppUtils.writeTextFile(AppUtils.getCustomerDir(this, company.getId(),
                customer.getId()), "visithistory.html", tplContent);
        String message = customer.getFullName() + " - " + getString(R.string.title_visit_history) + " - " +
                AppUtils.formatDateShort(company, new Date());
        // The toast appears only if the clipboard copy succeeded; the text looks like "<full name>
        // - <visit history title> - <short date>".
        if (AppUtils.copyToClipboard(this, message)) {
            AppUtils.showShortToast(this, message);
        }
        AttachmentViewer.forDatabase(this, company, null).printFileAsDocument(html);
    }

    private void toggleActiveState() {
        // The current active flag is stored as "isinactive", which flips the state
        final ContentValues cv = new ContentValues();
        cv.put("_id", customer.getId());
        cv.put("isinactive", customer.isActive());
        boolean success = database.setEntityInactive(cv);
        // The message is chosen from the state before the update, because customer is not reloaded
        // until afterwards. For example, an active customer writes isinactive=true and, on
        // success, shows the deactivate-success message.
        int msgId = success ? customer.isActive() ? R.string.msg_customer_deactivate_success :
                R.string.msg_customer_activate_success
                : customer.isActive() ? R.string.msg_customer_deactivate_failed : R.string.msg_customer_activate_failed;
        Toast.makeText(this, getString(msgId), Toast.LENGTH_LONG).show();
        // Reloading before the menu and summary refresh lets both show the new state.
        customer = database.getEntity(this.customerId);
        invalidateOptionsMenu();
        summaryFragment.reload();
    }

    /**
     * Pages are built in the order summary, custom tabs in tabDefinitions order, visits, notes,
     * matching getTabTitles. Each custom tab starts with the customer's text field named by the
     * tab id.
     */
    private List<Fragment> buildFragments() {
        List<Fragment> fragments = new ArrayList<>();
        summaryFragment = VisitPatientFragment.newInstance(this.customer.getId());
        fragments.add(summaryFragment);
        if (tabDefinitions != null) {
            for (TabEntry entry : tabDefinitions) {
                String name = entry.getId();
                CustomTabFragment fragment = CustomTabFragment.newInstance(entry,
                        customer.getTextField(name), customer.getId(), "customer");
                fragmentsByTab.put(name, fragment);
                fragments.add(fragment);
            }
        }
        visitHistoryFragment = VisitHistoryFragment.newInstance();
        // The visit history page receives this activity's intent extras as its arguments.
        visitHistoryFragment.setArguments(bundleFromIntent(this.getIntent()));
        fragments.add(visitHistoryFragment);
        // Notes are keyed by the parent id as a string, the same key the attachment helper gets in
        // onCreate.
        notesFragment = AttachmentBrowserFragment.newInstance(String.valueOf(customer.getParentId()),
                null, null);
        fragments.add(notesFragment);
        return fragments;
    }

    /**
     * Returns 0, the summary page, when no title matches; with two custom tabs the visits page is
     * found at index 3.
     */
    private int findVisitsTabIndex() {
        List<String> titles = getTabTitles();
        int visitsIndex = 0;
        for (int i = 0; i < titles.size(); i++) {
            if (titles.get(i).equals(getString(R.string.title_visits))) {
                return i;
            }
        }
        return visitsIndex;
    }

    /**
     * Pops this manager's back stack if it has entries. Otherwise it recurses depth-first into the
     * child managers of visible fragments and stops at the first pop. A null manager or nothing to
     * pop returns false, so the caller goes on with normal back handling.
     */
    private boolean popFragmentBackStack(FragmentManager fm) {
        if (fm == null) {
            return false;
        }
        int entries = fm.getBackStackEntryCount();
        if (entries > 0) {
            fm.popBackStack();
            return true;
        }
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f != null && f.isVisible()) {
                    boolean childPopped = popFragmentBackStack(f.getChildFragmentManager());
                    if (childPopped) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks each tab flagged dirty to save its note; clean tabs are skipped.
     */
    private void saveTabs() {
        for (Map.Entry<String, Boolean> entry : tabChecked.entrySet()) {
            if (entry.getValue().equals(Boolean.TRUE)) {
                CustomTabFragment tab = (CustomTabFragment) fragmentsByTab.get(entry.getKey());
                tab.saveNote();
            }
        }
    }

    private void confirmDiscardChanges() {
        final CustomerViewActivity self = this;
        AppUtils.createAlertDialogBuilder(this).setTitle(R.string.title_discard_changes).setMessage(R.string.msg_are_you_sure).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                self.finish();
            }
        }).setNegativeButton(R.string.title_cancel, null).create().show();
    }

    /**
     * EasyPermissions calls this again once the storage permission requested with code 101 is
     * granted, through the forwarding in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(101)
    private void showPrintDialog() {
        if (!PermissionUtils.hasStoragePermissions(this)) {
            PermissionUtils.requestStoragePermission(this, R.string.permission_rationale_device_storage,
                    101);
        } else {
            final CustomerViewActivity self = this;
            AppUtils.createAlertDialogBuilder(this).setTitle(R.string.title_print_patient_history).setNegativeButton(R.string.title_cancel, null).setNeutralButton(R.string.title_customize, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityNavigator.openSettingsTemplatePrintCustomer(self);
                }
            }).setPositiveButton(R.string.title_print, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With a valid license or account key, printing starts at once; otherwise the
                    // feature gate decides and runs printVisitHistory through the keyed action.
                    if (AppPrefs.checkLicenseKey(self) || AppPrefs.checkAccountKey(self)) {
                        self.printVisitHistory();
                    } else {
                        AppUtils.showFeatureGate(self, getString(R.string.title_print_patient_history), new
                                AppPrefs.KeyedAction() {
                                    @Override
                                    public void execute() {
                                        self.printVisitHistory();
                                    }

                                    @Override
                                    public String getKey() {
                                        return "0AEECA3BC3D614120846E3A6CD410E0F";
                                    }
                                });
                    }
                }
            }).create().show();
        }
    }

    @Override
    public void onRenameTabRequested() {
        // RESULT_FIRST_USER is passed as the request code for the tab settings screen, as in the
        // menu handler.
        ActivityNavigator.openCustomerTabSettings(this, Activity.RESULT_FIRST_USER);
    }

    @Override
    public void openGallery() {
        photoHelper.pickFromGallery();
    }

    /**
     * The flag is recomputed from all tabs, so one tab turning clean keeps hasUnsavedChanges true
     * while another is still dirty.
     */
    @Override
    public void onDirtyStateChanged(String name, boolean dirty) {
        tabChecked.put(name, dirty);
        hasUnsavedChanges = false;
        for (Map.Entry<String, Boolean> entry : tabChecked.entrySet()) {
            if (entry.getValue().equals(Boolean.TRUE)) {
                this.hasUnsavedChanges = true;
                break;
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onFragmentAdded(Fragment fragment) {
    }

    /**
     * Produces one rendered string per project row of this customer. Each row gets a fresh filler
     * bound to the company, the project, its entity and its location. An empty cursor gives an
     * empty list, and the cursor is closed after the loop.
     */
    protected ArrayList<Object> buildVisitItems(String tpl) {
        ArrayList<Object> visits = new ArrayList<>();
        Cursor projects = database.getEntityProjects(customerId, null, null);
        for (int i = 0; i < projects.getCount(); i++) {
            projects.moveToPosition(i);
            ProjectData project = (ProjectData) database.mapCursor("project", projects);
            TemplateFiller.PlaceholderRenderer filler = TemplateFiller.buildTemplate(this, settings, TemplateFiller.PlaceholderRenderer.FORMAT_HTML,
                    company, new Object[]{company, project, project.getEntity(), project.getLocation()});
            visits.add(filler.render(tpl));
        }
        projects.close();
        return visits;
    }

    /**
     * Returns the stored instance when there is one. onCreate stores the first one created, and
     * that stored field is what requeries purchases after a disconnect.
     */
    @Override
    public BillingManager getBillingManager() {
        if (refreshHelper != null) {
            return refreshHelper;
        }
        final CustomerViewActivity self = this;
        return new BillingManager(this, new BillingManager.PurchaseListener() {
            @Override
            public void onPurchasesChecked() {
                //do nothing
            }

            @Override
            public void onBillingDisconnected() {
                self.refreshHelper.queryPurchases();
            }
        });
    }

    @Override
    public boolean handleUri(Uri uri) {
        return false;
    }

    /**
     * Order must match buildFragments: basic info, custom tab names, visits, notes.
     */
    protected List<String> getTabTitles() {
        ArrayList<String> names = new ArrayList<>();
        names.add(getString(R.string.tab_basic_info));
        for (TabEntry entry : tabDefinitions) {
            names.add(entry.getName());
        }
        names.add(getString(R.string.title_visits));
        names.add(getString(R.string.title_tab_notes));
        return names;
    }

    /**
     * A missing "cid" extra gives id 0; when no record is found a toast is shown and false makes
     * onCreate finish.
     */
    protected boolean loadCustomer() {
        this.customerId = getIntent().getLongExtra("cid", 0);
        this.customer = database.getEntity(customerId);
        if (customer == null) {
            AppUtils.showShortToast(this, getString(R.string.msg_record_not_found));
            return false;
        }
        return true;
    }

    @Override
    public void onSyncDone(boolean success) {
        invalidateOptionsMenu();
    }

    @Override
    public void onSyncNoNetwork() {
    }

    /**
     * The subtitle is the company's "lc" setting, or the default patient title when it is blank. A
     * customer with a parent always shows the sub-customer title instead.
     */
    protected void updateActionBarTitle() {
        ActionBar bar = tabHelper.getActionBar();
        String templateParm = company.getSetting("lc");
        if (!AppUtils.isNotBlank(templateParm)) {
            templateParm = getString(R.string.title_patient);
        }
        if (customer.hasParent()) {
            templateParm = getString(R.string.title_sub_customer);
        }
        bar.setTitle(customer.getFullName());
        bar.setSubtitle(templateParm);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 with RESULT_OK opens the customer view again. Every result is then passed
        // to all three helpers whatever its request code.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ActivityNavigator.openCustomerView(this, customerId);
        }
        photoHelper.onActivityResult(requestCode, resultCode, intent);
        attachmentHelper.onActivityResult(requestCode, resultCode, intent);
        menuHelper.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = this.getSupportFragmentManager();
        // On the notes tab a pop inside nested fragments wins; only when nothing was popped do
        // unsaved changes trigger the discard prompt.
        if (isNotesTabSelected() && popFragmentBackStack(fm)) {
            return;
        }
        if (hasUnsavedChanges) {
            confirmDiscardChanges();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes before any view or helper is created, so nothing below runs without a customer.
        if (!loadCustomer()) {
            this.finish();
            return;
        }
        this.tabDefinitions = TabEntry.getCustomerTabs(company);
        this.setContentView(R.layout.activity_tab_scrolling_layout);
        final ActivityScaffold scaffold = ActivityScaffold.create(this);
        scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
        // Starts on the first page with swiping disabled, so pages change only through the tabs.
        scaffold.setPages(buildFragments(), getTabTitles(), 0);
        scaffold.setScrollEnabled(false);
        scaffold.apply();
        tabHelper = scaffold;
        menuHelper = SyncController.create(this);
        updateActionBarTitle();
        photoHelper = ProfilePhotoHelper.create(this, this.customer.getId(), new
                ProfilePhotoHelper.PhotoSavedListener() {
                    @Override
                    public void onPhotoSaved(Uri dir) {
                        // setPicture takes the name relative to the app root, as stored in en_pic.
                        summaryFragment.setPicture(AppUtils.stripAppDirPath(CustomerViewActivity.this, dir.getPath()));
                    }
                });
        // Same label rule as the action bar subtitle but without the sub-customer override; it is
        // used only for the recent-items entry.
        String templateParm = company.getSetting("lc");
        if (!AppUtils.isNotBlank(templateParm)) {
            templateParm = getString(R.string.title_patient);
        }
        attachmentHelper = AttachmentHelper.create(this, 2,
                String.valueOf(customer.getParentId()), null, null, null, 0, this);
        // The "tab_visits" extra opens the screen directly on the visits page.
        if (this.getIntent().getBooleanExtra("tab_visits", false)) {
            tabHelper.selectPage(findVisitsTabIndex());
        }
        refreshHelper = getBillingManager();
        // Records this customer in the recent items list under type "customer", with the label and
        // the current date and time.
        RecentItem.saveRecentItem(preferences, new RecentItem(customer.getId() + "",
                "customer", customer.getFullName(), templateParm, AppUtils.formatDateTime(company, new Date().getTime())), company.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_patient_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button uses the same discard prompt as back, but it does not pop nested
        // fragments on the notes tab.
        if (item.getItemId() == android.R.id.home) {
            if (hasUnsavedChanges) {
                confirmDiscardChanges();
            } else {
                this.finish();
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_save_tabs) {
            saveTabs();
            return true;
        }
        if (item.getItemId() == R.id.menu_delete) {
            confirmDelete();
            return true;
        }
        if (item.getItemId() == R.id.menu_custom_tabs) {
            ActivityNavigator.openCustomerTabSettings(this, Activity.RESULT_FIRST_USER);
            return true;
        }
        if (item.getItemId() == R.id.menu_activate_customer) {
            confirmToggleActive();
            return true;
        }
        if (item.getItemId() == R.id.menu_print) {
            showPrintDialog();
            return true;
        }
        // Anything not handled above goes to the sync controller.
        return menuHelper.onMenuItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The activate item's title follows the current state, and the save item shows only while
        // some tab has unsaved changes.
        MenuItem inactive = menu.findItem(R.id.menu_activate_customer);
        inactive.setTitle(customer.isActive() ? R.string.title_deactivate_customer : R.string.title_activate_customer);
        MenuItem saveTabs = menu.findItem(R.id.menu_save_tabs);
        saveTabs.setVisible(hasUnsavedChanges);
        return menuHelper.updateMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what makes the methods marked AfterPermissionGranted
        // run again after a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu on every resume and asks the billing manager to query purchases once
        // it exists.
        this.invalidateOptionsMenu();
        if (refreshHelper != null) {
            refreshHelper.queryPurchases();
        }
    }

    @Override
    @AfterPermissionGranted(100)
    public void onTakePatientPicture() {
        // Camera and storage permissions are both required. When either is missing, a request with
        // code 100 is made, and EasyPermissions calls this method again after the grant.
        if (PermissionUtils.hasCameraPermission(this) && PermissionUtils.hasStoragePermissions(this)) {
            photoHelper.takePhoto();
        } else {
            PermissionUtils.requestCameraPermission(this, R.string.permission_rationale_take_picture,
                    100);
        }
    }

    @Override
    public void onSyncNoAccount() {
        // With no sync account configured, the sync controller starts its sync task from here.
        menuHelper.startSyncTask(this);
    }

    @Override
    public AttachmentHelper getHelper() {
        return attachmentHelper;
    }

    @Override
    public void onAttachmentSaved(int requestCode, String dbPath, File convertedFile) {
        // Any saved attachment reloads the notes list, whatever the request code.
        notesFragment.refresh();
    }
}
