/*
 * Builds the tab pages of a ViewPager from a list of page models and creates one fragment per page
 * on demand. configurePages filters and orders the models. getItem turns the model at a position
 * into the matching fragment, gives it the model and its position, and records it by position in a
 * map that callers read through getTotalFragments. getCount and getPageTitle read the same
 * filtered list, so titles line up with fragments.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.FavoritesFragment;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.fragments.PlaylistFragment;
import com.sollavo.v2.fragments.PodcastsFragment;
import com.sollavo.v2.fragments.RemindersFragment;
import com.sollavo.v2.fragments.ScheduleFragment;
import com.sollavo.v2.fragments.VideosFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsMenuAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener{


    private int mSelected;
    private List<PageModel> mPages = new ArrayList<>();
	private final Map<Integer, BaseFragment> createdPages = new HashMap<>();
	BaseFragment currentTab;
	private Context context;


	public TabsMenuAdapter(FragmentManager fragment, Context ctx, List<PageModel> pages, int selected) {
		super(fragment);
		// The pages are configured before the context is stored, which works because
		// configurePages does not use the context.
		configurePages(pages);
		mSelected = selected;
        context = ctx;
    }

	/**
	 * Rebuilds the list in place. It puts a HOME page first when the data store asks for the
	 * default home, then adds each given page except settings, contact and side pages. For
	 * right-to-left locales the whole list is then reversed, so HOME ends up last there.
	 */
	private void configurePages(List<PageModel> newPages) {
		mPages.clear();
		if (SollavoDataStore.getInstance().getUseDefaultHome()) {
			mPages.add(new PageModel(PageModel.Type.HOME));
		}
		for (int i = 0; i<newPages.size(); i++){
			if (newPages.get(i).getType() != PageModel.Type.SETTINGS && newPages.get(i).getType() != PageModel.Type.CONTACT && !newPages.get(i).isItSidePage()) {
				mPages.add(newPages.get(i));
			}
		}
		boolean isRtl = LocaleUtils.getInstance().isRtlLocale();
		if (isRtl) {
			Collections.reverse(mPages);
		}
	}

    public List<PageModel> getPages() {
        // Returns the live list that setPages rewrites, not a copy.
        return mPages;
    }

    public void setPages(List<PageModel> newPages) {
	    configurePages(newPages);
    }




	/**
	 * Keyed by position; a fragment created again for the same position replaces the earlier
	 * entry.
	 */
	public Map<Integer, BaseFragment> getTotalFragments()
	{	return createdPages;
	}
    @Override
    public Fragment getItem(int position) {

        PageModel model = mPages.get(position);
        // Any page type not listed falls back to a HomeFragment.
        switch (model.getType()) {

            case HOME:
                currentTab = new HomeFragment();
                break;

			case PLAYLIST:
                currentTab = new PlaylistFragment();
                break;

			case ACTIVITY:
                currentTab = new NewsFeedFragment();
                break;

            case PODCAST:
                currentTab = new PodcastsFragment();
                break;

			case VIDEOS:
                currentTab = new VideosFragment();
                break;
            case SCHEDULE:
                currentTab = new ScheduleFragment();
                break;
			case REMINDERS:
                currentTab = new RemindersFragment();
                break;
			case FAVORITES:
                currentTab = new FavoritesFragment();
                break;
            default:
                currentTab = new HomeFragment();
                break;
		}
		Log.e("TabBaseActivity", "Created new fragment - " + currentTab.getClass());
		currentTab.setBaseModel(model);

		currentTab.setTabPosition(position);

		// currentTab ends up as the fragment created last, which is not necessarily the selected
		// page.
		createdPages.put(position, currentTab);


		return currentTab;

	}



    @Override
    public Parcelable saveState() {
        // Returning null means no fragment states are written for the pager to restore later.
        return null;
    }

	@Override
	public int getItemPosition(Object item) {
		// always recreate pages when the data set changes
		return POSITION_NONE;
	}

    @Override
    public int getCount() {

        return mPages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPages.get(position).getCaption(context);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
