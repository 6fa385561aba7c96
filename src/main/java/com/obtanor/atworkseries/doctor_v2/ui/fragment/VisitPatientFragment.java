/*
 * Shows one patient's details in a fragment whose layout comes from a view stub, in either plain
 * patient mode (visit id 0) or visit mode (visit id above 0). onCreate reads both ids from the
 * arguments before onViewInflated runs. onViewInflated then uses the visit id to pick the
 * picture-tap and edit-button behaviour, and starts loadPatient. loadPatient runs
 * PatientDetailTask and hands a non-null Customer to bindPatient, which fills every row and stores
 * it in patient for the click handlers and the showcase. Picture actions go through a popup menu
 * to the host activity's PatientPictureActions, gated by AppPrefs access checks, while deletion
 * goes through a confirm dialog.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.PatientDetailTask;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ShowcaseBuilder;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;
import java.util.Date;

public class VisitPatientFragment extends ViewStubFragment {
    /**
     * Callbacks the host activity implements so the fragment can hand off capturing a new picture
     * or picking one from the gallery.
     */
    public interface PatientPictureActions {
        void onTakePatientPicture();
        void openGallery();
    }

    private View customerLayout;
    private TextView fullNameView;
    private TextView ageView;
    private TextView genderView;
    private TextView dobView;
    private TextView referredByView;
    private TextView addressView;
    private TextView codeView;
    private TextView emailView;
    private TextView phone1View;
    private TextView phone2View;
    private TextView statusView;
    private View statusLayout;
    private CircularImageView pictureView;
    private ImageButton editButton;
    private View systemBlock;
    private TextView extIdView;
    private TextView systemIdView;
    private TextView lastUpdatedView;
    private TextView lastUpdatedByView;
    /**
     * Zero in patient mode, positive in visit mode; set from the arguments in onCreate and read in
     * onViewInflated, the edit button and the showcase.
     */
    private long visitId;
    private long customerId;
    private PatientPictureActions listener;
    /**
     * Last customer delivered by the load task; the click listeners and the showcase read it.
     */
    private Customer patient;

    /**
     * Shared by every picture popup built in showPictureMenu, and returns false for every item.
     */
    private androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener pictureMenuListener = new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String msg;
            AppPrefs.KeyedAction k;

            switch(item.getItemId()) {
                case R.id.menu_picture_select:
                    // Without full or feature access, the action is wrapped in a KeyedAction
                    // carrying a fixed key string and handed to showFeatureGate, which gets the
                    // chance to run execute later; with access, the listener is called directly.
                    if(!AppPrefs.hasFullAccess(getContext()) && !AppPrefs.hasFeatureAccess(getContext())){
                        k = new AppPrefs.KeyedAction() {
                            @Override
                            public String getKey() {
                                return "CCCA8C4E5FBEF2D7A95C010A22B008564";
                            }

                            @Override
                            public void execute() {
                                listener.openGallery();
                            }
                        };

                        AppUtils.showFeatureGate(getActivity(), getString(R.string.title_add_patient_picture), k);
                        return false;
                    }

                    listener.openGallery();
                    return false;
                case R.id.menu_picture_new:
                    // Same gating as the gallery option, with the same key string, but the
                    // deferred and direct actions take a new picture instead.
                    if(!AppPrefs.hasFullAccess(getContext()) && !AppPrefs.hasFeatureAccess(getContext())){
                        k = new AppPrefs.KeyedAction() {
                            @Override
                            public String getKey() {
                                return "CCCA8C4E5FBEF2D7A95C010A22B008564";
                            }

                            @Override
                            public void execute() {
                                listener.onTakePatientPicture();
                            }
                        };

                        AppUtils.showFeatureGate(getActivity(), getString(R.string.title_add_patient_picture), k);
                        return false;
                    }

                    listener.onTakePatientPicture();
                    return false;
                case R.id.menu_picture_delete:
                    // The two string resources are joined with no separator, so any spacing has to
                    // come from the resources themselves.
                    msg = getString(R.string.msg_confirm_remove_photo) + getString(R.string.msg_do_continue);

                    AppUtils.createAlertDialogBuilder(VisitPatientFragment.this.getActivity())
                            .setMessage(msg)
                            .setNegativeButton(R.string.title_cancel, null)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The placeholder is shown only when deleteEntity2 reports
                                    // success for this customer id; on false the current image
                                    // stays.
                                    if (database2.deleteEntity2(customerId)) {
                                        setPicture(null);
                                    }
                                }
                            }).create().show();
                    return false;
            }

            return false;
        }
    };

    private View.OnClickListener pictureClickListener = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            // The delete option is offered only when the loaded patient has a non-empty picture
            // name.
            boolean hasPicture = !AppUtils.isEmpty(patient.getPicture());
            showPictureMenu(view, hasPicture);
        }
    };

    private View.OnClickListener customerClickListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            ActivityNavigator.openCustomerView(VisitPatientFragment.this.getActivity(), patient.getId());
        }
    };

    /**
     * Fills every view from one customer and keeps it in patient. Rows built with setRowText hide
     * their whole parent row when the value is empty; the code view hides only itself; the address
     * is always shown, as an empty string when missing.
     */
    private void bindPatient(Customer c) {
        this.patient = c;

        customerLayout.setVisibility(View.VISIBLE);

        fullNameView.setText(c.getFullName());

        // Male is checked second, so it wins if both flags are set; when neither is set, gender
        // stays empty and its row is hidden.
        String gender = c.isFemale() ? getString(R.string.title_female) : "";
        gender = c.isMale() ? getString(R.string.title_male) : gender;

        // Formatted from the millisecond value, but only when the date object is non-null;
        // otherwise empty, which hides the row.
        String dob = (c.getDateOfBirth() != null) ? AppUtils.formatDateShort(dataStore, new Date(c.getDateOfBirthMillis())) : "";

        boolean active = c.isActive();
        // The status block appears only for inactive patients, so the active title is set but
        // stays hidden.
        statusLayout.setVisibility(active ? View.GONE : View.VISIBLE);
        statusView.setText(getString(active ? R.string.title_active : R.string.title_inactive));

        setRowText(ageView, c.getAge());
        setRowText(genderView, gender);
        setRowText(emailView, formatEmails(c));
        setRowText(phone1View, c.getPhone1());
        setRowText(phone2View, c.getPhone2());
        setRowText(dobView, dob);
        setRowText(referredByView, c.getReferral());
        setOptionalText(codeView, c.getCode());
        addressView.setText(orDefault(c.getAddress(), ""));

        setPicture(c.getPicture());

        setRowText(extIdView, c.getParentId());
        // The id is always wrapped in brackets, so this row is never empty and never hidden; for
        // example, id 42 shows as "[42]".
        setRowText(systemIdView, "[" + c.getId() + "]");
        setRowText(lastUpdatedView, AppUtils.formatDateTime(dataStore, c.getTimestamp()));
        setRowText(lastUpdatedByView, c.getUby());
    }

    /**
     * Puts each comma-separated email on its own line; for example, "a,b" becomes "a\nb". A null
     * email yields an empty string, which hides the row.
     */
    private String formatEmails(Customer c) {
        String emails = AppUtils.trimOrEmpty(c.getEmail());

        return emails.replaceAll(",", "\n");
    }

    public static VisitPatientFragment newInstance(long customerId) {
        // A visit id of 0 selects patient mode.
        return newInstanceWithVisit(customerId, 0);
    }

    public static VisitPatientFragment newInstanceWithVisit(long customerId, long visitId) {
        Bundle args = new Bundle();

        args.putLong("customer_id", customerId);
        args.putLong("visit_id", visitId);

        VisitPatientFragment fragment = new VisitPatientFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_visit_patient;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        customerLayout = view.findViewById(R.id.lyt_customer);
        fullNameView = view.findViewById(R.id.customer_fullname);
        ageView = view.findViewById(R.id.customer_age);
        genderView = view.findViewById(R.id.customer_gender);
        dobView = view.findViewById(R.id.customer_dob);
        referredByView = view.findViewById(R.id.customer_referredby);
        addressView = view.findViewById(R.id.customer_address);
        codeView = view.findViewById(R.id.customer_code);
        phone1View = view.findViewById(R.id.customer_phone_1);
        phone2View = view.findViewById(R.id.customer_phone_2);
        emailView = view.findViewById(R.id.customer_email);
        statusView = view.findViewById(R.id.customer_status);
        statusLayout = view.findViewById(R.id.lyt_customer_status);
        pictureView = (CircularImageView) view.findViewById(R.id.btn_customer_picture);
        // visitId is already set here because onCreate reads the arguments before the view is
        // inflated; in visit mode, tapping the picture opens the customer view instead of the
        // picture menu.
        pictureView.setOnClickListener(visitId > 0 ? customerClickListener : pictureClickListener);
        systemBlock = view.findViewById(R.id.block_system);
        extIdView = view.findViewById(R.id.system_extid);
        systemIdView = view.findViewById(R.id.system_id);
        lastUpdatedView = view.findViewById(R.id.system_lastupdated);
        lastUpdatedByView = view.findViewById(R.id.system_lastupdated_by);

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String q = addressView.getText().toString();

                // Tapping the address checks it but performs no action yet
                AppUtils.isEmpty(q);
            }
        });

        editButton = (ImageButton)view.findViewById(R.id.btn_edit);

        // Only patient mode swaps in the edit icon; visit mode keeps whatever the layout declares.
        if(visitId == 0) {
            Drawable saveIcon = getResources().getDrawable(R.drawable.ic_edit);
            editButton.setImageDrawable(saveIcon);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In visit mode the button opens the visit options menu; otherwise it goes
                // straight to the patient form with mode argument 1.
                if(visitId > 0) {
                    showVisitMenu(v);
                } else {
                    ActivityNavigator.openPatientForm(getActivity(), patient.getId(), 1);
                }

            }
        });

        // The patient arrives asynchronously, so the showcase below relies on its own delay rather
        // than on the load having finished.
        reload();

        showShowcase();

        // Ads are requested only when access is blocked; the ad container is hidden in every other
        // case.
        boolean showadMob = AppPrefs.isAccessBlocked(getContext());

        if(showadMob) {
            AdView mAdView = view.findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
        }

        view.findViewById(R.id.lyt_admob).setVisibility(showadMob? View.VISIBLE : View.GONE);
    }

    public void reload() {
        loadPatient();
    }

    /**
     * Every call starts a new task for the current customer id. Only a non-null result is bound,
     * so a failed lookup leaves the previous data on screen.
     */
    private void loadPatient() {
        PatientDetailTask task = new PatientDetailTask(database2, customerId);

        task.setOnDisplayPatientTaskListener(new PatientDetailTask.OnDisplayPatientTaskListener() {
            @Override
            public void onPatientLoaded(Customer customer) {
                if(customer != null) {
                    bindPatient(customer);
                }
            }
        });

        task.execute();
    }

    /**
     * Picture names are resolved relative to the app root directory; an empty or null name shows
     * the person placeholder.
     */
    public void setPicture(String picName) {
        if(!AppUtils.isEmpty(picName)) {
            Drawable pic = Drawable.createFromPath(new File(AppUtils.getAppRootDir(getContext()), picName).getPath());

            pictureView.setImageDrawable(pic);
        } else {
            Drawable placeholder = getResources().getDrawable(R.drawable.placeholder_person);

            pictureView.setImageDrawable(placeholder);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is assigned only when the host activity implements PatientPictureActions.
        if(context instanceof PatientPictureActions) {
            listener = (PatientPictureActions) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // A missing key reads as 0, so a fragment built without newInstance runs in patient
            // mode with customer id 0.
            customerId = args.getLong("customer_id");
            visitId = args.getLong("visit_id");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check skips the reload until the stub's views exist, since bindPatient writes to
        // them.
        if(isInflated()) {
            loadPatient();
        }
    }

    /**
     * Runs 500 ms after inflation under sequence id "PATIENT_DETAIL_PATIENT". In patient mode it
     * targets the picture only when none is set, and targets phone and email only when they are
     * non-empty. In visit mode no targets are added before show. Any exception is printed instead
     * of propagating out of the handler.
     */
    private void showShowcase() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    boolean isVisit = visitId > 0;

                    ShowcaseBuilder b = ShowcaseBuilder.create(getActivity());
                    b.setSequenceId("PATIENT_DETAIL_PATIENT");

                    if(!isVisit) {
                        if(AppUtils.isEmpty(patient.getPicture())) {
                            b.addTarget(pictureView, getString(R.string.msg_showcase_patient_target_picture_button));
                        }

                        if(!AppUtils.isEmpty(patient.getPhone1())) {
                            b.addTarget(phone1View, getString(R.string.msg_showcase_patient_target_phone_link));
                        }

                        if(!AppUtils.isEmpty(patient.getEmail())) {
                            b.addTarget(emailView, getString(R.string.msg_showcase_patient_target_email_link));
                        }
                    }

                    b.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    private void showVisitMenu(View v) {
        androidx.appcompat.widget.PopupMenu m = new androidx.appcompat.widget.PopupMenu(getContext(), v);

        m.getMenuInflater().inflate(R.menu.menu_visit_patient_options, m.getMenu());

        m.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Edit opens the form for the loaded patient's id, while View uses the customerId
                // argument; only View reports the click as handled.
                switch(item.getItemId()) {
                    case R.id.menu_edit:
                        ActivityNavigator.openPatientForm(getActivity(), patient.getId(), 1);
                        break;
                    case R.id.menu_view:
                        ActivityNavigator.openCustomerView(getActivity(), customerId);
                        return true;
                }

                return false;
            }
        });

        m.show();
    }

    private void showPictureMenu(View v, Boolean showDelete) {
        androidx.appcompat.widget.PopupMenu m = new androidx.appcompat.widget.PopupMenu(getContext(), v);

        m.getMenuInflater().inflate(R.menu.menu_patient_picture_options, m.getMenu());

        m.setOnMenuItemClickListener(pictureMenuListener);

        // The menu is inflated with the delete item, which is then hidden when there is no picture
        // to remove.
        if(!showDelete) {
            m.getMenu().findItem(R.id.menu_picture_delete).setVisible(false);
        }

        m.show();
    }

    /**
     * Unlike setRowText, this hides the text view itself rather than its parent row.
     */
    private void setOptionalText(TextView tv, String text) {
        tv.setText(orDash(text));
        tv.setVisibility(AppUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Assumes every view passed in sits inside its own row container, because the parent is hidden
     * along with it.
     */
    private void setRowText(TextView tv, String text) {
        tv.setText(orDash(text));

        boolean e =AppUtils.isEmpty(text);

        ((View) tv.getParent()).setVisibility(e ? View.GONE : View.VISIBLE);
    }

    private String orDash(String s) {
        return orDefault(s, null);
    }

    /**
     * An empty or null input returns def, or "--" when def is null; for example, orDash(null)
     * gives "--" while orDefault("", "") gives "".
     */
    private String orDefault(String s, String def) {
        if(AppUtils.isEmpty(s)) {
            return def == null ? "--" : def;
        }

        return s;
    }
}
