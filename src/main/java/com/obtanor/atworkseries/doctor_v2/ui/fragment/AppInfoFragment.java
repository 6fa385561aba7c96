/*
 * Builds the app information screen: it checks whether the full version is active, hides the
 * upgrade card when it is, and wires the rate, feedback and donate cards to open the store page,
 * compose a support email with device details, or open the website. The version line combines a
 * full or free label with the app's version name. The scroll view then plays the card animation
 * while the version text fades in later.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;

public class AppInfoFragment extends BaseFragment {

    private TextView versionText;
    private TextView priceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_appinfo, null);

        // The account key is checked only when the license key check fails, and either one is
        // enough to count as the full version.
        boolean isFullVersion = AppPrefs.checkLicenseKey(getContext()) || AppPrefs.checkAccountKey(getContext());

        upgradeCard = v.findViewById(R.id.card_upgrade);
        // The free version shows the upgrade card; the full version removes it from the layout.
        upgradeCard.setVisibility(isFullVersion ? View.GONE : View.VISIBLE);
        upgradeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        rateCard = v.findViewById(R.id.card_rate);
        rateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openMarketPageWithFlags(getActivity());
            }
        });

        feedbackCard = v.findViewById(R.id.card_feedback);
        feedbackCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the support address, an empty string and the device info, and builds the
                // subject as app name, " - ", support title.
                EmailUtils.sendEmail(getActivity(),
                        getString(R.string.data_support_email),
                        "",
                        AppUtils.getDeviceInfo(),
                        getString(R.string.app_name) + " - " + getString(R.string.title_support));
            }
        });

        donateCard = v.findViewById(R.id.card_donate);
        donateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openCompanyWebsite(getActivity());
            }
        });

        String version = AppUtils.getAppVersionName(getActivity());

        // Uses the same flag as the upgrade card, so the label always matches whether that card is
        // shown.
        String priceTxt = isFullVersion ?
                getActivity().getString(R.string.title_full_version) : getActivity().getString(R.string.title_free_version);
        priceText = (TextView)v.findViewById(R.id.txt_price);

        versionText = (TextView)v.findViewById(R.id.txt_version);
        // The text is the label, one space, then the version name.
        versionText.setText(priceTxt + " " + version);

        fadeInCard(v, versionText);

        doNothing();
        return v;
    }

    private void fadeInCard(View rootView, TextView textView) {
        NestedScrollView view = (NestedScrollView)rootView.findViewById(R.id.scrollView);

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.about_card);
        view.startAnimation(anim);

        // The text fades from transparent to opaque over 300 ms after a 600 ms delay, so it
        // finishes 900 ms after the call; the scroll view's animation takes its timing from its
        // resource.
        AlphaAnimation anim2 = new AlphaAnimation(0, 1);
        anim2.setDuration(300);
        anim2.setStartOffset(600);
        textView.startAnimation(anim2);
    }

    private View upgradeCard, donateCard, rateCard, feedbackCard;

    private void doNothing() {

    }
}
