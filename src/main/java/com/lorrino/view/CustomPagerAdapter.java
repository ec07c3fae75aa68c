package com.lorrino.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Pager adapter over screen frames that MomentUtils has already added to the ViewPager:
 * the pages stay its children, so they are neither added nor removed here.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private List<FrameLayout> pages;

    public CustomPagerAdapter(Context context, List<FrameLayout> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
