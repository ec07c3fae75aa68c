package com.sollavo.v2.activities;

import com.sollavo.core.models.PageModel;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.PodcastsFragment;

// A podcasts page of its own (extras "source" and "title")
public class PodcastsActivity extends VideosActivity {

    @Override
    protected BaseFragment createFragment() {
        return new PodcastsFragment();
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }
}
