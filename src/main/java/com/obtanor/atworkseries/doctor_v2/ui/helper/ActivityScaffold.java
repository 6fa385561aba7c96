/*
 * Wires the common chrome of an activity screen: toolbar and action bar, a tabbed ViewPager or a
 * single fragment container, and a floating action button. createForLayout looks up the views
 * once, and the chained setters only record options. apply then pushes everything into the views,
 * so setters must be called before apply to take effect. The single fragment receives the
 * activity's launch intent data as arguments, built by bundleFromIntent.
 */
package com.obtanor.atworkseries.doctor_v2.ui.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.adapter.TitledFragmentPagerAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

import java.util.List;

public class ActivityScaffold {

	BaseCompatActivity activity;

	private int accentColor;

	View.OnClickListener fabClickListener;
	int fabIcon;

	int navigationIcon = 0;

	private boolean scrollEnabled;
	private AppBarLayout appBar;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private FloatingActionButton fab;
	private Fragment singleFragment;
	private Bundle extras;
	private FrameLayout rootContainer;
	private List<Fragment> fragments;
	private List<String> tabTitles;
	String title;
	String subtitle;
	boolean showFab;
	private int startPage = 0;

    /**
     * Merges the intent's data URI, under the key "_uri", with all its extras, and a null intent
     * gives an empty bundle. Extras are copied last, so an extra also named "_uri" would replace
     * the URI.
     */
    public static Bundle bundleFromIntent(Intent data) {
        Bundle bundle = new Bundle();
        if (data == null) {
            return bundle;
        }

        Uri uri = data.getData();
        if (uri != null) {
            bundle.putParcelable("_uri", uri);
        }

        if (data.getExtras() != null) {
            bundle.putAll(data.getExtras());
        }

        return bundle;
    }

    /**
     * Uses layout 1, the tabbed pager.
     */
    public static ActivityScaffold create(BaseCompatActivity activity) {
        return createForLayout(activity, 1);
    }

    /**
     * For a layout other than 1 or 3, only the toolbar, app bar and fab are looked up.
     * findViewById returns null for views absent from the current content view, and apply skips
     * null parts.
     */
    public static ActivityScaffold createForLayout(BaseCompatActivity activity, int layout) {
		ActivityScaffold scaffold = new ActivityScaffold();
		scaffold.activity = activity;

        scaffold.toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        scaffold.appBar = (AppBarLayout) activity.findViewById(R.id.appbar);
        scaffold.fab = (FloatingActionButton) activity.findViewById(R.id.fab);

        // layout 1 has a tabbed pager, layout 3 a single fragment container
        if (layout == 1) {
			scaffold.viewPager = (ViewPager) activity.findViewById(R.id.view_pager);
			scaffold.tabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);
		}

		if (layout == 3) {
			scaffold.rootContainer = (FrameLayout) activity.findViewById(R.id.root_container);
		}
		return scaffold;
	}

    /**
     * Tabs and titles are paired by index in apply, so a non-empty titles list needs at least as
     * many entries as tabs.
     */
    public ActivityScaffold setPages(List<Fragment> tabs, List<String> titles, int startPage) {
        this.tabTitles = titles;
        this.fragments = tabs;
        this.startPage = startPage;
        return this;
    }

    public ActivityScaffold apply() {
		if (toolbar != null) {

			// 0 keeps the toolbar's own navigation icon.
			if (navigationIcon > 0) {
				toolbar.setNavigationIcon(navigationIcon);
			}

			activity.setSupportActionBar(toolbar);

			actionBar = activity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);

			if (title != null) {
				actionBar.setTitle(title);
			}

			if (subtitle != null) {
				actionBar.setSubtitle(subtitle);
			}

			ThemeUtils.setStatusBarColorRes(activity, R.color.colorPrimaryDark);

			// With scrolling off, clearing the scroll flags pins the toolbar so it does not
			// collapse with the content. The cast requires the toolbar's parent to be an
			// AppBarLayout.
			if (!scrollEnabled) {
                ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);
			}
		}
		// The pager is only built when there is at least one fragment and the layout provided a
		// ViewPager.
		if (fragments != null && fragments.size() > 0 && viewPager != null) {

			viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					super.onPageSelected(position);
				}
			});
			// Keeps up to 24 pages on each side of the current one alive, so fragments are not
			// torn down while swiping between nearby tabs.
			viewPager.setOffscreenPageLimit(24);
			TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(activity.getSupportFragmentManager());

			for (int i = 0; i < fragments.size(); i++) {
				// With no titles, every tab gets an empty title; otherwise each title goes through
				// AppUtils.trimOrEmpty.
				String title = "";
                if (tabTitles != null && !tabTitles.isEmpty()) {
                    title = AppUtils.trimOrEmpty(tabTitles.get(i));
                }
				adapter.addFragment(fragments.get(i), title);
			}
            viewPager.setAdapter(adapter);
            // A pager without an adapter ignores the current item, so it is set after.
            viewPager.setCurrentItem(startPage);

			if (tabLayout != null && tabTitles != null && !tabTitles.isEmpty()) {

				// 0 means no accent was chosen, so the theme's colorAccent is read once and cached
				// in the field.
				if (accentColor == 0) {
					accentColor = activity.getResources().getColor(R.color.colorAccent);
				}

				// setupWithViewPager builds the tabs from the adapter's page titles. Without
				// titles, the strip is hidden instead.
				tabLayout.setupWithViewPager(viewPager);
				tabLayout.setSelectedTabIndicatorColor(accentColor);

				tabLayout.setVisibility(View.VISIBLE);
			} else if (tabLayout != null) {
				tabLayout.setVisibility(View.GONE);
			}
		}
		// The fragment is added only when one was set and no extras were given. It receives the
		// launch intent's URI and extras, merged into any arguments it already had.
		if (singleFragment != null && extras == null) {

			Bundle arguments = singleFragment.getArguments();
			if (arguments == null) {
				singleFragment.setArguments(bundleFromIntent(activity.getIntent()));
			} else {
				arguments.putAll(bundleFromIntent(activity.getIntent()));
			}

			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			// The tag "single_pane" is what the else branch looks up.
			transaction.add(R.id.root_container, singleFragment, "single_pane");
			transaction.commit();
		} else {
			// Otherwise the field is replaced by whatever fragment the manager holds under that
			// tag, possibly null. This also drops a fragment given to setSingleFragment when
			// extras were set.
			singleFragment = activity.getSupportFragmentManager().findFragmentByTag("single_pane");
		}
		if (fab != null) {
			if (showFab) {
				fab.setVisibility(View.VISIBLE);
				// Icon and click listener are applied only when the fab is shown.
				fab.setImageResource(fabIcon);
				fab.setOnClickListener(fabClickListener);
			} else {
				fab.setVisibility(View.GONE);
			}
		}

		return this;
	}

	public ActionBar getActionBar() {
		return actionBar;
	}

	public FrameLayout getRootContainer() {
		return rootContainer;
	}

	/**
	 * Returns 0 when the layout has no tab strip.
	 */
	public int getSelectedTab() {
		return tabLayout != null ? tabLayout.getSelectedTabPosition() : 0;
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Smooth-scrolls to the page, and does nothing without a pager.
	 */
	public void selectPage(int pageIndex) {
		if (viewPager != null) {
			viewPager.setCurrentItem(pageIndex, true);
		}
	}

	public ActivityScaffold setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
		return this;
	}

	public ActivityScaffold setFab(boolean showFab, int fabIcon, View.OnClickListener clickListener) {
		this.showFab = showFab;
		this.fabIcon = fabIcon;
		this.fabClickListener = clickListener;
		return this;
	}

	public ActivityScaffold setSingleFragment(Fragment singleFragment) {
		this.singleFragment = singleFragment;
		return this;
	}

	/**
	 * apply only checks this for null: any non-null bundle stops the single fragment from being
	 * added.
	 */
	public ActivityScaffold setExtras(Bundle extras) {
		this.extras = extras;
		return this;
	}

	public ActivityScaffold setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	public ActivityScaffold setTitle(String title) {
		this.title = title;
		return this;
	}

	public ActivityScaffold setNavigationIcon(int navigationIcon) {
		this.navigationIcon = navigationIcon;
		return this;
	}
}
