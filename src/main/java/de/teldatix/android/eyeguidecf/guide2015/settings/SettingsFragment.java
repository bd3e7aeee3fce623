/*
 * Hosts the settings pages in a ViewPager with a tab strip whose background is a darkened primary
 * colour. The inner adapter always builds the common page, and builds the favourites page only
 * when the activity has an HTML favourites controller. It registers this fragment as each page's
 * PageActionListener. Page action 1 leads through showScreen to dialog id 25, which onCreateDialog
 * answers with a ReminderSettingsDialog. A "settingsPage=fav" query parameter on the fragment's
 * uri opens the favourites page directly.
 */
package de.teldatix.android.eyeguidecf.guide2015.settings;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.dialogs.ReminderSettingsDialog;
import de.teldatix.android.eyeguidecf.data.model.MenuItem2;
import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;

import java.util.ArrayList;
import java.util.Arrays;

public final class SettingsFragment extends BaseFragment implements PageActionListener {

    /**
     * Page type codes: 0 is the common page and 1 is the favourites page. The order of this array
     * is the tab order.
     */
    private static final Integer[] allPageTypes = new Integer[]{0, 1};
    private ViewPager pager;
    private PagerTabStrip tabStrip;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, viewGroup, false);
        pager = (ViewPager) view.findViewById(R.id.fragment_settings_pager);
        tabStrip = (PagerTabStrip) view.findViewById(R.id.fragment_settings_pager_title_strip);
        tabStrip.setTextSpacing(60);
        int color = getActivity().getResources().getColor(R.color.primary_color);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Lowers the HSV brightness by 20 percent while keeping hue and saturation. For example, a
        // value of 0.9 becomes 0.72.
        hsv[2] = Math.min(1.0f, hsv[2] * 0.8f);
        color = Color.HSVToColor(hsv);
        tabStrip.setBackgroundColor(color);
        tabStrip.setTabIndicatorColor(Color.WHITE);
        tabStrip.setDrawFullUnderline(true);

        pager.setAdapter(new SettingsPagerAdapter(this));

        String navUrl = uri != null ? uri.getQueryParameter("settingsPage") : null;
        if ("fav".equals(navUrl)) {
            // If settingsPage is set to "fav", the favorites page should be shown.
            if (((SettingsPagerAdapter) pager.getAdapter()).pageTypes.contains(1)) {
                pager.setCurrentItem(1);
            }
        }

        return view;
    }

    @Override
    public void onPageAction(View pageView, int actionId) {
        switch (actionId) {
            case 1:
                // Screen id 25 is the dialog id that onCreateDialog turns into the reminder
                // settings dialog.
                showScreen(25);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (25 == id) {
            return new ReminderSettingsDialog(getActivity());
        }

        // Any other dialog id is handled by BaseFragment.
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onCreateMenu(Menu menu) {
        // Do nothing
    }

    /**
     * Keeps the page types in tab order and creates a fresh page view each time the pager
     * instantiates a position.
     */
    private final class SettingsPagerAdapter extends PagerAdapter {

        final SettingsFragment fragment;

        ArrayList<Integer> pageTypes;

        public SettingsPagerAdapter(SettingsFragment fragment) {
            this.fragment = fragment;
            pageTypes = new ArrayList<>();
            // The hosting activity must be an EgcfFragmentActivity, since it is cast here while
            // the adapter is being built.
            if (!((EgcfFragmentActivity) fragment.getActivity()).hasController(MenuItem2.MenuType.HTML_FAVORITES)) {
                // Without an HTML favorites controller only the common page is shown
                pageTypes.add(0);
            } else {
                pageTypes.addAll(Arrays.asList(SettingsFragment.allPageTypes));
            }
        }

        private View createPage(int type) {
            ViewGroup page = null;
            switch (type) {
                case 0:
                    page = new CommonSettingsView(fragment.getActivity());
                    break;
                case 1:
                    page = new FavouritesSettingsView(fragment.getActivity());
                    break;
            }
            if (page == null) {
                // A type code with no case reaches this line and fails immediately rather than
                // adding a null page.
                throw new RuntimeException("Undefined settings page class " + Integer.toString(type));
            }
            ((SettingsPage) page).setListener(fragment);
            return page;
        }

        @Override
        public int getCount() {
            return pageTypes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns each page view as its own key, so a view matches only
            // itself.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int type = pageTypes.get(position);
            View page = createPage(type);
            container.addView(page);
            TypefaceHelper.applyTypeface(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed pages are discarded. Returning to that position builds a new page, which
            // reads the settings again.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitle(pageTypes.get(position));
        }

        private String pageTitle(int type) {
            int titleId = -1;
            switch (type) {
                case 0:
                    titleId = R.string.settings_page_common;
                    break;
                case 1:
                    titleId = R.string.favorites_text;
                    break;
            }
            // An unknown type leaves titleId at -1, which yields an empty title.
            return titleId > 0 ? EyeGuideCFApp.getInstance().getString(titleId) : "";
        }
    }
}
