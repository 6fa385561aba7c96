/*
 * Base for fragments that inflate their real layout only once the user can see them. onCreateView
 * inflates a host layout with a ViewStub and a progress bar, and points the stub at getLayoutRes.
 * It inflates the stub at once only when the user-visible hint is already true; otherwise
 * setUserVisibleHint does it later. Both paths call onViewInflated and then hideProgress, which
 * sets the inflated flag. onCreate takes the database, current company, number formats and tag
 * mappings from InitializeApp and retains the instance.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.TagMapping;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DecimalFormat;

public abstract class ViewStubFragment extends BaseFragment
{
    protected FragmentCallback host;
    protected AppDatabase database2;
    private Bundle savedState;
    private ViewStub stub;
    /**
     * Guards against inflating the stub twice for one view. It is reset when a new view is created
     * and on detach.
     */
    private boolean inflated = false ;
    protected SharedPreferences preferences2;

    /**
     * Current company, read in onCreate. This field and both formats stay null when the app has no
     * database.
     */
    protected Company dataStore;

    protected DecimalFormat amountFormat;

    protected DecimalFormat quantityFormat;
    protected TagMapping repository;

    protected abstract int getLayoutRes();

    protected abstract void onViewInflated(View view, Bundle savedInstanceState);

    protected boolean isInflated() {
        return inflated;
    }

    @Override
    public void showLongToast(String str){
        int dur = Toast.LENGTH_LONG;
        Toast.makeText(this.getActivity(), str, dur).show();
    }

    /**
     * The flag is set before the null check, so it is marked even when no parent view is given.
     * The progress bar is then hidden.
     */
    protected void hideProgress(View parent) {
        this.inflated = true ;
        if (parent == null)
            return;

        View progress = parent.findViewById(R.id.inflateProgressbar);
        progress.setVisibility(View.GONE);
    }

    /**
     * With exit true, pressing OK finishes the given activity.
     */
    @Override
    public void showAlert(final Activity parent, String message,
                             final boolean exit) {
        AppUtils.createAlertDialogBuilder(parent)
                .setMessage(message)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (parent != null && exit) {
                            parent.finish();
                        }
                    }
                })
                .create().show();
    }

    protected String formatAmount(double amount){
        return formatNumber(amount, true);
    }

    protected String formatNumber(double amount, boolean isAmount){
        // isAmount picks the currency format with its symbol; otherwise the format without a
        // symbol is used.
        DecimalFormat df = isAmount ? amountFormat : quantityFormat;
        return df.format(amount);
    }

    @Override
    protected void updateTitle() {
        // Sets the activity title from getTitleResId, which is blank unless a subclass overrides
        // it.
        getActivity().setTitle(getTitleResId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateTitle();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentCallback){
            host = (FragmentCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        InitializeApp app = InitializeApp.getInstance(getActivity());
        repository = app.getTagMappings();
        app.getPksData();
        preferences2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
        database2 = app.getDatabase();
        if (database2 != null) {
            dataStore = database2.getCurrentCompany();
            amountFormat = AppUtils.buildCurrencyFormat(dataStore);
            quantityFormat = AppUtils.buildCurrencyFormatNoSymbol(dataStore);
        }
        // The retained instance keeps its fields, including the formats and savedState, across
        // configuration changes of the activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle b)
    {
        // the real layout is inflated only once the fragment is visible
        View v = inflater
                .inflate(R.layout.fragment_viewstub, container, false);
        stub = (ViewStub) v.findViewById(R.id.fragmentViewStub);
        int layoutRes = getLayoutRes();
        stub.setLayoutResource(layoutRes);
        // Kept so the deferred inflation in setUserVisibleHint gets the same bundle.
        this.savedState = b;
        // A fresh stub has not been inflated yet.
        inflated = false;
        // Already visible: inflate now. v is passed to hideProgress because getView() is not yet
        // set during onCreateView.
        if( this.getUserVisibleHint() ) {
            if (!inflated) {
                // inflate the real stub to create the view subclass
                // initialize view here
                onViewInflated(stub.inflate(), savedState);
                hideProgress(v);
            }
        }

        return v;
    }

    public TagMapping getRepository() {
        return repository;
    }

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    @Override
    public Company getPractice(){
        return dataStore;
    }

    @Override
    public AppDatabase getDatabase(){
        return database2;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detaching, the next view created has to inflate its stub again.
        inflated = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Up navigates to the parent activity of this task.
                androidx.core.app.NavUtils.navigateUpFromSameTask(getActivity());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Inflates later, once visible, but only if a view with a stub exists and it has not been
        // inflated yet.
        if( isVisibleToUser ) {
            if( stub != null ) {
                if( !inflated ) {
                    // inflate the real stub to create the view subclass
                    // initialize view here
                    onViewInflated(stub.inflate(), savedState);
                    hideProgress( getView() );
                }
            }
        }
    }

    @Override
    protected void showShortToast(String message) {
        int dur = Toast.LENGTH_SHORT;
        Toast.makeText(this.getActivity(), message, dur).show();
    }
}
