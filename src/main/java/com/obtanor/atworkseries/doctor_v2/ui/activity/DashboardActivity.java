/*
 * Hosts one fragment container that the navigation drawer, toolbar menu and fragment callbacks
 * switch between the home, visit, patient, clinic, billing and doctor screens. showFragment
 * replaces the container, adds a back-stack entry and invalidates the options menu, so
 * onPrepareOptionsMenu looks at the new fragment to decide which items to show. The floating add
 * button is shared: the patient, visit and clinic create methods show it and bind a new click
 * listener, while drawer selection and getHomeFragment hide it. Patient multi-select runs through
 * a support action mode whose callback acts on the adapter handed over by the patient list. Sync
 * and billing work is delegated to a SyncController and a BillingManager set up in onCreate.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.amirarcane.lockscreen.activity.EnterPinActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManagerProvider;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.RecentItem;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CustomerAdapter;
import com.obtanor.atworkseries.doctor_v2.sync.SyncController;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BillingHomeFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicListFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ContactFilter;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.DashboardFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.DoctorFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.FragmentCallback;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.PatientListFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.RecentRecordsDialog;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ViewStubFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitListCalendarFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitListFragment;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

import java.util.Date;
import java.util.List;

import com.kobakei.ratethisapp.RateThisApp;
import pub.devrel.easypermissions.EasyPermissions;

public class DashboardActivity extends BaseCompatActivity
        implements
        FragmentCallback,
        DashboardFragment.DashboardListener,
        VisitListFragment.OnSyncAllListener,
        DoctorFormFragment.DoctorFormListener,
        EasyPermissions.PermissionCallbacks,
        SyncController.SyncListener,
        BillingManagerProvider {

    /**
     * Intent extra; when true, checkPinLock does not launch the PIN screen for this start.
     */
    public static String SKIP_CHECK_PIN_EXTRA = "skip_check_pin";
    private ActionBar actionBar;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * Loaded in onCreate (default true) and persisted by showAsCalendar and showAsList;
     * createVisitFragment uses it to pick the calendar or list variant.
     */
    private boolean calendarMode;
    /**
     * Last date reported through onDateSelected and passed to the add-visit screen by
     * datePickerClickListener; null until a date has been reported.
     */
    private Date selectedDate;
    /**
     * Created on first use and then reused, so repeated navigation to home, billing or the doctor
     * form shows the same instance.
     */
    private DashboardFragment homeFragment;
    private DoctorFormFragment doctorFragment;
    private BillingHomeFragment billingFragment;
    /**
     * Holds the navigation drawer's menu, not the options menu; captured in setupDrawer and used
     * by updateBillingMenuItem.
     */
    private Menu menu;
    /**
     * Set each time a patient list reports its adapter; selection toggling, the action mode and
     * the bulk confirm dialogs all act on this instance.
     */
    private CustomerAdapter customerAdapter;
    private ActionModeCallback actionModeCallback;
    /**
     * The running selection action mode, or null; onDestroyActionMode resets it, so
     * startSelectionMode starts a new mode only when none is active.
     */
    private ActionMode actionMode;
    private SyncController syncManager;
    private BillingManager billingManager;

    /**
     * Bound to the add button while a visit screen is shown; opens the add-visit form for
     * selectedDate.
     */
    View.OnClickListener datePickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityNavigator.openVisitAddForDate(DashboardActivity.this, selectedDate);
        }
    };

    /**
     * Bound to the add button while the patient list is shown; opens the new-patient form only if
     * the container currently holds a PatientListFragment, and otherwise does nothing.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (frag instanceof PatientListFragment) {
                PatientListFragment patientsFragment = (PatientListFragment) frag;
                patientsFragment.openNewPatientForm();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        ThemeUtils.tintMenuIcons(menu, getResources().getColor(R.color.grey_60));
        return true;
    }

    /**
     * Runs after every invalidateOptionsMenu call. Sync is hidden on the doctor form. Recent
     * records is hidden on the doctor form, on the clinic list, or when the current company has no
     * stored recent items. syncManager.updateMenu has the last word and supplies the return value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean isFormFragment = frag instanceof DoctorFormFragment;
        boolean isClinicFragment = frag instanceof ClinicListFragment;

        MenuItem syncItem = menu.findItem(R.id.menu_sync);
        if(syncItem != null) {
            syncItem.setVisible(!isFormFragment);
        }
        // Loads the stored list for this company id only to test whether it is empty.
        boolean hasNoRecentItems = RecentItem.loadRecentItems(preferences, company.getId()).isEmpty();
        MenuItem recentItem = menu.findItem(R.id.menu_recent_records);
        if(recentItem != null) {
            recentItem.setVisible(!(isFormFragment || isClinicFragment || hasNoRecentItems));
        }

        return syncManager.updateMenu(menu);
    }

    /**
     * Both handled cases break instead of returning, so every selection also reaches
     * syncManager.onMenuItemSelected, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_recent_records:

                RecentRecordsDialog recordsDialog = new RecentRecordsDialog();
                recordsDialog.setDismissListener(new RecentRecordsDialog.DismissListener() {
                    @Override
                    public void onDismissed() {
                        // Recomputes menu visibility once the dialog closes, so the recent-records
                        // item matches the stored list again.
                        invalidateOptionsMenu();
                    }
                });
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Removing any earlier dialog with the same tag in the same transaction keeps two
                // copies from stacking up.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("recent_records");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Because of the back-stack entry, Back dismisses the dialog before it affects the
                // screen underneath.
                ft.addToBackStack(null);

                recordsDialog.show(ft, "recent_records");
                break;
            // The up item pops the top back-stack entry and then pushes the home fragment.
            case android.R.id.home:
                getSupportFragmentManager().popBackStack();
                showFragment(getHomeFragment());
                break;
        }

        return syncManager.onMenuItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set; when a PIN is required it starts the PIN screen with
        // request code 100.
        checkPinLock();
        calendarMode = preferences.getBoolean("A8CEEA0C8846AF7085A6A05E28B095BC", true);
        setContentView(R.layout.activity_dashboard);
        // Order matters: the drawer toggle is built on the toolbar field set here, and
        // setupRatingDialog adds the home fragment into the container from the layout.
        setupToolbar();
        setupDrawer();
        setupRatingDialog();
        // onPrepareOptionsMenu, onActivityResult and the sync callbacks all call this controller.
        syncManager = SyncController.create(this);
        // The field is still null at this point, so getBillingManager builds a new manager and it
        // is stored here for later calls.
        billingManager = getBillingManager();

        initAds();
    }

    private void initAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) { // close the navigation drawer if it is open
            drawerLayout.closeDrawers();
        }
        // Re-reads the company on every resume, so the title and the billing drawer item reflect
        // changes saved elsewhere, for example in settings.
        reloadDoctorState();
    }

    private void reloadDoctorState() {
        if (this.company != null) {
            // Replaces the held company with a fresh database copy that has the same id.
            this.company = database.getCompany(this.company.getId());
            updateTitleIfHome();
        }
        updateBillingMenuItem();
        invalidateOptionsMenu();
    }

    /**
     * Retitles only when the home fragment is showing, so other screens keep their own titles. A
     * blank company name falls back to the app name.
     */
    private void updateTitleIfHome() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(frag instanceof DashboardFragment) {
            if(AppUtils.isBlank(company.getName())) {
                actionBar.setTitle(R.string.app_name);
            } else {
                actionBar.setTitle(company.getName());
            }
            actionBar.setSubtitle(null);
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.hideOverflowMenu();
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getDisplayTitle());
        actionBar.setSubtitle(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ThemeUtils.setStatusBarColorRes(this, R.color.colorPrimaryDark);
    }

    /**
     * Returns the company name unless AppUtils.isBlank rejects it; for example, an empty name
     * gives the app_name string.
     */
    private String getDisplayTitle() {
        String title = getString(R.string.app_name);
        String doctorName = company.getName();

        if(!AppUtils.isBlank(doctorName)) {
            title = doctorName;
        }

        return title;
    }

    private void setupDrawer() {
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);

        drawerLayout = (DrawerLayout) findViewById(R.id.root);
        // Ties the drawer to the toolbar's navigation icon; syncState draws the icon in the state
        // that matches the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        // Kept so updateBillingMenuItem can show or hide the billing entry later.
        menu = navigationView.getMenu();

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Every drawer selection first hides the add button and clears its listener. The
                // visit, patient and clinic create methods show it again and bind it, so home,
                // billing and the doctor form end up without a visible button.
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
                if(fab != null) {
                    fab.hide();
                    fab.setOnClickListener(null);
                }

                // Returning true marks the tapped item as the selected one.
                handleDrawerItem(menuItem);
                return true;
            }
        });
    }

    /**
     * Of the fragment cases, only home closes the drawer here. The patients case leaves the
     * subtitle to the filter listener. Settings is opened with request code 1, which
     * onActivityResult answers by returning to home.
     */
    private void handleDrawerItem(MenuItem menuItem) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch(menuItem.getItemId()) {
            case R.id.menu_drawer_home:
                showFragment(getHomeFragment());
                actionBar.setTitle(getDisplayTitle());
                actionBar.setSubtitle(null);
                drawerLayout.closeDrawers();
                break;
            case R.id.menu_drawer_appointments:
                // The visit and patient screens are built anew on every selection, unlike home,
                // billing and doctor, which are reused.
                showFragment(createVisitFragment());
                actionBar.setTitle(R.string.title_visits);
                actionBar.setSubtitle(null);
                break;
            case R.id.menu_drawer_customers:
                showFragment(createCustomerFragment());
                actionBar.setTitle(R.string.title_patients);
                break;
            case R.id.menu_drawer_clinic:
                showFragment(createClinicFragment());
                actionBar.setTitle(R.string.title_clinics);
                actionBar.setSubtitle(null);
                break;
            case R.id.menu_drawer_billing:
                showFragment(getBillingFragment());
                actionBar.setTitle(R.string.title_billing);
                actionBar.setSubtitle(null);
                break;
            case R.id.menu_drawer_doctor:
                showFragment(getDoctorFragment());
                actionBar.setTitle(R.string.title_doctor);
                actionBar.setSubtitle(null);
                break;
            case R.id.menu_drawer_settings:
                ActivityNavigator.openSettings(this, 1);
                break;
            case R.id.menu_drawer_support:
                sendSupportEmail();
                break;
            case R.id.menu_drawer_review:
                // The review prompt offers two ways out: support opens the support e-mail, and the
                // positive button opens the store page.
                AppUtils.createAlertDialogBuilder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.msg_app_rating_request)
                        .setNegativeButton(R.string.title_support, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendSupportEmail();
                            }
                        }).setPositiveButton(R.string.title_send_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityNavigator.openAppStorePage(DashboardActivity.this);
                    }
                }).create().show();
                break;
            case R.id.menu_drawer_help:
                // Opens the online help guide through an ACTION_VIEW intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/guide"));
                startActivity(browserIntent);
                break;
        }
    }


    private void showHomeFragment() {
        showFragment(getHomeFragment());
        actionBar.setTitle(getDisplayTitle());
        actionBar.setSubtitle(null);
    }

    /**
     * Each call adds a back-stack entry. invalidateOptionsMenu makes onPrepareOptionsMenu check
     * the new fragment's type again.
     */
    private void showFragment(Fragment frag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, frag);
        ft.addToBackStack(null);
        ft.commit();
        invalidateOptionsMenu();
    }

    @NonNull
    private DashboardFragment getHomeFragment() {
        if(homeFragment == null) {
            homeFragment = new DashboardFragment();
        }
        FloatingActionButton fab = getAddButton();
        if(fab != null) {
            fab.hide();
        }

        return homeFragment;
    }

    @NonNull
    private BillingHomeFragment getBillingFragment() {
        if(billingFragment == null) {
            billingFragment = new BillingHomeFragment();
        }

        return billingFragment;
    }

    @NonNull
    private DoctorFormFragment getDoctorFragment() {
        if(doctorFragment == null) {
            doctorFragment = new DoctorFormFragment();
        }

        return doctorFragment;
    }

    /**
     * May return null when the layout has no such view; every caller checks for null first.
     */
    private FloatingActionButton getAddButton() {
        return (FloatingActionButton)findViewById(R.id.fab_add);
    }

    @Override
    public void onFragmentAdded(Fragment frag) {
        drawerLayout.closeDrawers();
    }

    @Override
    public void openCustomers() {
        showFragment(createCustomerFragment());
        actionBar.setTitle(R.string.title_patients);
        actionBar.setSubtitle(null);
    }

    @Override
    public void openVisits() {
        showFragment(createVisitFragment());
        actionBar.setTitle(R.string.title_visits);
        actionBar.setSubtitle(null);
    }

    @Override
    public void openSettings() {
        ActivityNavigator.openSettings(this, 1);
    }

    /**
     * Builds a new patient list on each call. It binds the add button to refreshClickListener,
     * forwards the filter label to the subtitle, and wires row clicks into selection mode once the
     * adapter is ready. It also replaces actionModeCallback with a new instance.
     */
    @NonNull
    private PatientListFragment createCustomerFragment() {
        FloatingActionButton fab = getAddButton();
        if(fab != null) {
            fab.show();
            fab.setOnClickListener(refreshClickListener);
        }

        PatientListFragment frag = new PatientListFragment();
        frag.setFab(fab);
        frag.setSelectionListener(new PatientListFragment.SelectionListener() {
            @Override
            public void onFilterSelected(ContactFilter filter) {
                if(filter!= null) {
                    actionBar.setSubtitle(filter.getLabel());
                } else {
                    actionBar.setSubtitle(null);
                }
            }
        });
        frag.setAdapterListener(new PatientListFragment.AdapterListener() {
            @Override
            public void onAdapterReady(CustomerAdapter adapter, RecyclerView recyclerView) {
                // Stored so the action mode and the confirm dialogs work on the list that is
                // showing now.
                customerAdapter = adapter;
                customerAdapter.setOnClickListener(new CustomerAdapter.OnCustomerClickListener() {
                    @Override
                    public void onItemClick(View view, Customer cust, int position) {
                        // A tap toggles selection only while selection is active; for example,
                        // with 2 rows selected a tap makes it 1 or 3, and with 0 selected it opens
                        // the record.
                        if (customerAdapter.getSelectedItemCount() > 0) {
                            startSelectionMode(position);
                        } else {
                            ActivityNavigator.openCustomerView(DashboardActivity.this, cust.getId());
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, Customer cust, int position) {
                        // A long press always starts selection mode or extends it.
                        startSelectionMode(position);
                    }
                });
            }
        });

        actionModeCallback = new ActionModeCallback();

        return frag;
    }

    /**
     * Both variants leave the add button bound to datePickerClickListener; only the calendar
     * variant also receives the button itself.
     */
    private Fragment createVisitFragment() {
        FloatingActionButton fab = getAddButton();
        if(fab != null) {
            fab.show();
            fab.setOnClickListener(datePickerClickListener);
        }
        ViewStubFragment frag;

        if(calendarMode) {
            frag = VisitListCalendarFragment.newInstance();
            ((VisitListCalendarFragment)frag).setFloatingButton(fab);
        } else {
            frag = new VisitListFragment();
        }

        return frag;
    }

    /**
     * Selecting a clinic records it as a recent item and opens the clinic form dialog for its id.
     * The add button opens the same dialog with a null id to create a clinic. Saving or deleting
     * in either dialog refreshes the captured list fragment.
     */
    @NonNull
    private ClinicListFragment createClinicFragment() {
        final ClinicListFragment frag = ClinicListFragment.newInstance();
        frag.setListener(new ClinicListFragment.ClinicSelectListener() {
            @Override
            public void onClinicSelected(LocationData location) {
                // Stores the id as a string, the type "location", the name, the clinic label and
                // the current time formatted for the company, keyed by company id. The next
                // onPrepareOptionsMenu can then show the recent-records item.
                RecentItem.saveRecentItem(
                        preferences,
                        new RecentItem("" + location.getId(), "location", location.getName(),
                                getString(R.string.title_clinic),
                                AppUtils.formatDateTime(company, new Date().getTime())),
                        company.getId());

                ClinicFormFragment clinicForm = ClinicFormFragment.newInstance(location.getId(), new ClinicFormFragment.ClinicFormListener() {
                    @Override
                    public void onClinicDeleted(long clinicId) {
                        frag.refresh();
                    }

                    @Override
                    public void onClinicSaved(LocationData loc) {
                        frag.refresh();
                    }
                });
                clinicForm.showLocationDialog(getSupportFragmentManager());
            }
        });

        FloatingActionButton fab = getAddButton();
        if(fab != null) {
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClinicFormFragment clinicForm = ClinicFormFragment.newInstance(null, new ClinicFormFragment.ClinicFormListener() {
                        @Override
                        public void onClinicDeleted(long clinicId) {
                            frag.refresh();
                        }

                        @Override
                        public void onClinicSaved(LocationData loc) {
                            frag.refresh();
                        }
                    });
                    clinicForm.showLocationDialog(getSupportFragmentManager());
                }
            });
        }

        return frag;
    }

    @Override
    public void showAsCalendar() {
        // Persists the choice under the same key onCreate reads, then rebuilds the visit screen as
        // a new back-stack entry; showAsList mirrors this with false.
        calendarMode = true;
        preferences.edit().putBoolean("A8CEEA0C8846AF7085A6A05E28B095BC", calendarMode).apply();
        showFragment(createVisitFragment());
    }

    @Override
    public void showAsList() {
        calendarMode = false;
        preferences.edit().putBoolean("A8CEEA0C8846AF7085A6A05E28B095BC", calendarMode).apply();
        showFragment(createVisitFragment());
    }

    @Override
    public void onDateSelected(Date date) {
        // Only stores the date; the add button uses it on its next click.
        selectedDate = date;
    }

    @Override
    public void onSaveComplete() {
        // Pops the doctor form's back-stack entry before returning home.
        getSupportFragmentManager().popBackStack();
        // Re-read first: showHomeFragment titles the screen from the doctor held here.
        reloadDoctorState();
        showHomeFragment();
    }

    @Override
    public void close() {
        // On a non-home screen this shows home; on home it asks whether to exit.
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the settings screen started from the drawer or openSettings; returning from it
        // closes the drawer and shows home.
        if(requestCode == 1) {
            drawerLayout.closeDrawers();
            showHomeFragment();
        }
        // Every result, including code 100 from the PIN screen, is passed on to the sync
        // controller.
        syncManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSyncNoAccount() {
        // With no sync account, this restarts the sync task through requestSyncPermissions.
        requestSyncPermissions();
    }

    @Override
    public void onSyncDone(boolean result) {
        // Lets syncManager.updateMenu redraw the sync item in its finished state.
        invalidateOptionsMenu();
    }

    @Override
    public void onSyncNoNetwork() {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        // Once the permissions are granted, sync starts at once.
        syncManager.startSyncTask(this);
    }

    /**
     * Back never pops a back-stack entry here. Any screen other than home pushes home instead, and
     * home asks for confirmation before finish. The dialog text depends on the lock state: PIN
     * enabled with a stored code shows the lock-exit message, enabled without one shows the no-PIN
     * message, and disabled shows only the title.
     */
    @Override
    public void onBackPressed() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(frag instanceof DashboardFragment)) {
            showHomeFragment();
            return;
        }
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.title_exit_this_app_)
                .setNegativeButton(R.string.title_cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // Reads the lock-screen library's own preference file; a non-null "pin" string means a
        // code has been set.
        SharedPreferences lockPreferences = getSharedPreferences("com.amirarcane.lockscreen", Context.MODE_PRIVATE);
        boolean hasSecurityCode = lockPreferences.getString("pin", null) != null;
        boolean pinEnabled = preferences.getBoolean("8F95013DFD166E75D47D14ED3142C662", false);
        if(pinEnabled && hasSecurityCode) {
            builder.setMessage(getString(R.string.msg_app_lock_exit));
        } else if(pinEnabled && !hasSecurityCode) {
            builder.setMessage(getString(R.string.msg_no_pin));
        }

        builder.create().show();
    }

    /**
     * Also seeds the container with the home fragment, but only when it is empty; after recreation
     * the fragment manager has already restored one, and adding again would stack two. This first
     * add has no back-stack entry, so home is the base.
     */
    private void setupRatingDialog() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, getHomeFragment());
            ft.commit();
        }

        // The two arguments are the install-day and launch-count thresholds;
        // showRateDialogIfNeeded shows the non-cancelable prompt only once they are met, after
        // onStart has counted this launch.
        RateThisApp.Config builder = new RateThisApp.Config(14, 50);
        builder.setMessage(R.string.msg_app_rating_request);
        builder.setCancelable(false);
        RateThisApp.init(builder);
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(new ContextThemeWrapper(this, R.style.AlertDialog_Light));
    }

    /**
     * Shows the billing drawer entry only when the company has billing turned on. It runs on
     * resume and whenever the billing manager finishes checking purchases.
     */
    private void updateBillingMenuItem() {
        if(menu != null) {
            MenuItem item = menu.findItem(R.id.menu_drawer_billing);
            if(item != null) {
                item.setVisible(company.isBillOn());
            }
        }
    }

    private void sendSupportEmail() {
        // Passes the support address, an empty string, the device info and a "<app name> -
        // <support title>" string to the e-mail helper.
        EmailUtils.sendEmail(
                DashboardActivity.this,
                getString(R.string.data_support_email),
                "",
                AppUtils.getDeviceInfo(),
                getString(R.string.app_name) + " - " + getString(R.string.title_support));
    }

    /**
     * On yes, applies the activate or deactivate flag to the selected patients and finishes the
     * action mode, which clears the selection in onDestroyActionMode. Cancel leaves the selection
     * and the mode in place.
     */
    private void confirmActivateDeactivate(final ActionMode actionMode, final boolean activate) {
        int msgId = activate? R.string.title_activate_selected : R.string.title_deactivate_selected;
        AppUtils.createAlertDialogBuilder(DashboardActivity.this)
                .setMessage(msgId)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        customerAdapter.deactivatePatients(database, activate);
                        actionMode.finish();
                    }
                }).setNegativeButton(R.string.title_cancel, null).create().show();
    }

    private void confirmDeletePatients(final ActionMode actionMode) {
        String prompt = getString(R.string.msg_confirm_delete_customer);
        AppUtils.createAlertDialogBuilder(DashboardActivity.this)
                .setMessage(prompt)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes the selected patients through the adapter, then ends the mode so
                        // the selection is cleared.
                        customerAdapter.deletePatients(database);
                        actionMode.finish();
                    }
                }).setNegativeButton(R.string.title_cancel, null).create().show();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ends any selection mode when the activity stops, so the selection does not outlive the
        // screen.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Unless the skip extra is set, starts the PIN screen only when the lock is enabled in
     * preferences and a PIN is stored. Enabled with no stored PIN does not lock.
     */
    private void checkPinLock() {
        if(!getIntent().getBooleanExtra(SKIP_CHECK_PIN_EXTRA, false)) {
            SharedPreferences lockPreferences = getSharedPreferences("com.amirarcane.lockscreen", Context.MODE_PRIVATE);
            boolean hasSecurityCode = lockPreferences.getString("pin", null) != null;
            boolean pinEnabled = preferences.getBoolean("8F95013DFD166E75D47D14ED3142C662", false);
            if (pinEnabled && hasSecurityCode ) {
                Intent intent = new Intent(this, EnterPinActivity.class);
                startActivityForResult(intent, 100);
            }
        }
    }

    @Override
    public BillingManager getBillingManager() {
        // After onCreate stores the manager, later calls return that same instance.
        if(billingManager!=null) return billingManager;
        return  new BillingManager(this, new BillingManager.PurchaseListener() {
            @Override
            public void onPurchasesChecked() {
                // Refreshes the billing drawer item once purchase state is known.
                updateBillingMenuItem();
            }

            @Override
            public void onBillingDisconnected() {
                billingManager.queryPurchases();
            }
        });
    }

    /**
     * Colours the status bar and inflates the delete menu when the mode starts. It dispatches
     * delete, activate and deactivate to the confirm dialogs, and it clears the selection and
     * restores the status bar colour when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            ThemeUtils.setStatusBarColorRes(DashboardActivity.this, R.color.blue_grey_700);
            actionMode.getMenuInflater().inflate(R.menu.menu_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False tells the framework the action menu was not changed on invalidate.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.action_delete:
                    confirmDeletePatients(actionMode);
                    return true;
                case R.id.action_activate:
                    if(customerAdapter != null && customerAdapter.getSelectedItems() != null) {
                        confirmActivateDeactivate(actionMode, true);
                    }
                    return true;
                case R.id.action_deactivate:
                    if(customerAdapter != null && customerAdapter.getSelectedItems() != null) {
                        confirmActivateDeactivate(actionMode, false);
                    }
                    return true;
                default:
                    return false;

            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            customerAdapter.clearSelections();
            DashboardActivity.this.actionMode = null;
            ThemeUtils.setStatusBarColorRes(DashboardActivity.this, R.color.colorPrimaryDark);
        }
    }

    /**
     * Starts the action mode only once, then toggles the row in every case.
     */
    private void startSelectionMode(int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }

        toggleItemSelection(position);
    }

    /**
     * Just starts the sync task again.
     */
    private void requestSyncPermissions() {
        syncManager.startSyncTask(this);
    }

    /**
     * Toggles one row and updates the mode from the new count; for example, removing the last
     * selected row gives 0 and ends the mode, while 3 selected rows set the title to "3".
     */
    private void toggleItemSelection(int position) {
        customerAdapter.toggleSelection(position);
        int count = customerAdapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }
}
