/*
 * Runs a wizard of the model's text pages followed by one review page, and writes the entered
 * company and location data when Finish is pressed on that review page. The pager adapter exposes
 * pages only up to the first required page that is still incomplete, so the user cannot move past
 * it. moveToFirstIncomplete recomputes that limit whenever the model reports changed data or a
 * changed page tree, and updateNavigation then refreshes the buttons. The review fragment calls
 * onEditScreenAfterReview to jump back to a page in review mode, where Next returns to the last
 * page. onCreate restores and registers the model and sets the adapter before onPageTreeChanged
 * fills pageList, which the click handlers and the adapter read.
 */
package com.obtanor.atworkseries.doctor_v2.wizardpager;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.juliansuarez.libwizardpager.wizard.model.AbstractWizardModel;
import co.juliansuarez.libwizardpager.wizard.model.ModelCallbacks;
import co.juliansuarez.libwizardpager.wizard.model.Page;
import co.juliansuarez.libwizardpager.wizard.ui.ReviewFragment;
import co.juliansuarez.libwizardpager.wizard.ui.StepPagerStrip;
import co.juliansuarez.libwizardpager.wizard.ui.PageFragmentCallbacks;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.List;

/**
 * Used to collect user initiation info - name & company info
 */
public class FirstStepsActivity extends BaseCompatActivity implements PageFragmentCallbacks,
        ReviewFragment.Callbacks, ModelCallbacks {
    private ViewPager pager;
    private StepPagerStrip pageStrip;
    private StepAdapter pagerAdapter;
    /**
     * reviewMode makes Next jump straight to the last exposed page and labels it Review;
     * skipPageSelect lets one programmatic page change keep reviewMode instead of clearing it.
     */
    private boolean skipPageSelect, reviewMode;
    private View nextButton;
    private View prevButton;
    private FirstStepsModel model;
    private TextView nextLabel;

    /**
     * Current page sequence from the model; index pageList.size() is the review page, so with two
     * pages the review page sits at position 2.
     */
    private List<Page> pageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        model = new FirstStepsModel(this);
        if (savedInstanceState != null) {
            // The state saved under "model" in onSaveInstanceState is restored here, before
            // model.registerListener(this) and before onPageTreeChanged.
            model.load(savedInstanceState.getBundle("model"));
        }
        model.registerListener(this);

        pagerAdapter = new StepAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        pageStrip = (StepPagerStrip) findViewById(R.id.strip);
        pageStrip.setOnPageSelectedListener(position -> {
            // Strip taps are clamped to the exposed pages: with a count of 1, tapping the third
            // step (position 2) stays on position 0.
            position = Math.min(pagerAdapter.getCount() - 1, position);
            if (pager.getCurrentItem() != position) {
                pager.setCurrentItem(position);
            }
        });

        nextButton = findViewById(R.id.next_button);
        prevButton = findViewById(R.id.prev_button);
        nextLabel = (TextView) findViewById(R.id.txt_next);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageStrip.setCurrentPage(position);

                // The flag is set by onEditScreenAfterReview(), so a jump made there keeps reviewMode on. It is cleared
                // after one use.
                if (skipPageSelect) {
                    skipPageSelect = false;
                } else {
                    reviewMode = false;
                    updateNavigation();
                }
            }
        });

        nextButton.setOnClickListener(view -> {
            // Position pageList.size() is the review page, where Next acts as Finish.
            if (pager.getCurrentItem() == pageList.size()) {
                saveCompany();
            } else {
                // In review mode Next returns to the last exposed page, which is the review page
                // once every required page is complete (count 3 with two pages, so index 2).
                pager.setCurrentItem(reviewMode ? (pagerAdapter.getCount() - 1)
                        : (pager.getCurrentItem() + 1));
            }
        });

        prevButton.setOnClickListener(view -> pager.setCurrentItem(pager
                .getCurrentItem() - 1));

        // Fills pageList and the exposed page count before updateNavigation reads them.
        onPageTreeChanged();
        updateNavigation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with model.registerListener(this) in onCreate.
        model.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", model.save());
    }

    @Override
    public Page onGetPage(String key) {
        // Page fragments fetch their TextPage by key through this, so their key must be one the
        // model holds.
        return model.findByKey(key);
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return model;
    }

    @Override
    public void onEditScreenAfterReview(String key) {
        // Searches from the last page down and stops at the first key match; if no page has the
        // key nothing changes.
        for (int i = pageList.size() - 1; i >= 0; --i) {
            if (pageList.get(i).getKey().equals(key)) {
                skipPageSelect = true;
                reviewMode = true;
                pager.setCurrentItem(i);

                // Sets the label to Review here, because the page-change listener skips its own
                // refresh for this jump.
                updateNavigation();
                break;
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        // moveToFirstIncomplete looks only at required pages, so edits on other pages cannot move
        // the limit and skip the recount.
        if (page.isRequired()) {
            if (moveToFirstIncomplete()) {
                // The pager is refreshed only when the limit moved, which leaves the page being
                // typed into undisturbed on ordinary keystrokes.
                pagerAdapter.notifyDataSetChanged();
                updateNavigation();
            }
        }
    }

    /**
     * Stores in the adapter the index of the first required, incomplete page and returns true if
     * it differs from the previous value. With pages 0 and 1 where only page 1 is incomplete, the
     * position is 1 and the adapter exposes pages 0 and 1 only.
     */
    private boolean moveToFirstIncomplete() {
        // Used when nothing blocks: one past the review page, so getCount is capped by
        // pageList.size() + 1 instead.
        int position = pageList.size() + 1;
        for (int i = 0; i < pageList.size(); ++i) {
            Page page = pageList.get(i);
            // A page blocks when isRequired() holds and isCompleted() is false. For a TextPage, isCompleted() is false while
            // any required key is empty.
            if (page.isRequired() && !page.isCompleted()) {
                position = i;
                break;
            }
        }

        if (pagerAdapter.getPosition() != position) {
            pagerAdapter.setPosition(position);
            return true;
        }

        return false;
    }

    @Override
    public void onPageTreeChanged() {
        pageList = model.getCurrentPageSequence();
        moveToFirstIncomplete();
        pageStrip.setPageCount(pageList.size() + 1); // + 1 =
        // review page
        pagerAdapter.notifyDataSetChanged();
        updateNavigation();
    }

    /**
     * On the review page Next reads Finish in green; elsewhere it reads Review or Next in grey.
     */
    private void updateNavigation() {
        int currentItem = pager.getCurrentItem();
        if (currentItem == pageList.size()) {
            nextLabel.setText(R.string.title_finish);
            nextLabel.setTextColor(getResources().getColor(
                    R.color.review_green));
        } else {
            nextLabel.setText(reviewMode ? R.string.title_review
                    : R.string.title_next);
            nextLabel.setTextColor(getResources().getColor(R.color.grey_60));
            // Next is disabled on the first blocked page itself: with position 1, Next is off on
            // page 1 and on for page 0.
            nextButton.setEnabled(currentItem != pagerAdapter.getPosition());
        }

        prevButton.setVisibility(currentItem <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    protected void saveCompany() {
        // Save company info:

        Company company = model.buildCompany();

        // 1) Company:
        long coId = database.getDefaultCompanyId();
        // The default company row is updated in place with the person's name and email and the
        // office address and phone; saved records whether that update succeeded.
        ContentValues values = new ContentValues();
        values.put("co_name", company.getName());
        values.put("co_email", company.getEmail());
        values.put("co_address", company.getAddress());
        values.put("co_phone", company.getPhone());
        boolean saved = database.updateCompany(coId, values);

        // 2) Location:
        if (!AppUtils.isBlank(company.getDisplayName())
                || !AppUtils.isBlank(company.getAddress()) || !AppUtils.isBlank(company.getPhone())) {
            // A location row is written only if the office name, address or phone holds non-blank
            // text; the same ContentValues is cleared, reused and linked to the company through
            // coId.
            values.clear();
            values.put("loc_name", company.getDisplayName());
            values.put("loc_address", company.getAddress());
            values.put("loc_phone", company.getPhone());
            values.put("loc_co", coId);

            database.saveLocation(values);
        }

        // The company update alone decides between the failure toast and moving on; on success
        // reminders are switched on and the dashboard opens.
        if (!saved) {
            AppUtils.showShortToast(this,
                    getString(R.string.msg_failed_to_save));
        } else {
            AppPrefs.setReminderEnabled(this, true);
            ActivityNavigator.openDashboard(this);
        }
    }

    public class StepAdapter extends FragmentStatePagerAdapter {
        /**
         * position is the first blocked page index set by moveToFirstIncomplete; primaryFragment
         * is the fragment currently shown.
         */
        private int position;
        private Fragment primaryFragment;

        private StepAdapter(FragmentManager fm) {
            super(fm);
        }

        private int getPosition() {
            return position;
        }

        private void setPosition(int position) {
            this.position = position < 0 ? Integer.MAX_VALUE : position;
        }

        @Override
        public int getCount() {
            // Before onPageTreeChanged sets pageList, the count is at most 1. With 2 pages and position 0
            // the count is 1, and with position 3 it is 3.
            return Math.min(position + 1, pageList == null ? 1 : pageList
                    .size() + 1);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // On notifyDataSetChanged only the shown fragment keeps its place; every other one,
            // such as the review page, is dropped and rebuilt from current data.
            return object == primaryFragment ? POSITION_UNCHANGED
                    : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            super.setPrimaryItem(container, position, object);
            primaryFragment = (Fragment) object;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position at or past the end of the page list yields the review page.
            if (position >= pageList.size()) {
                return new ReviewFragment();
            }

            return pageList.get(position).createFragment();
        }
    }
}
