/*
 * Reuses the news feed screen for playlist posts, giving it its own notification key, content type
 * and drawer entry, and after the base view setup applies the playlist-specific native ad spacing
 * and start position.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.View;

import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;

public class PlaylistFragment extends NewsFeedFragment {

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        super.setupCreatedView(view, savedInstanceState);
        // Without feature config the ad wrapper keeps whatever spacing the base setup gave it.
        if (featuresModel != null) {
            AdsModel adsModel = featuresModel.getFeatureAds();
            adapterWrapper.setNoOfDataBetweenAds(adsModel.getPlaylistNativeFrequency());
            adapterWrapper.setAdStartPosition(adsModel.getPlaylistNativeStartPosition());
        }
    }

    @Override
    protected String getNotificationType() {
        return "PLAYLIST_POSTS_NOTIFICATION";
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PLAYLIST;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PLAYLIST;
    }
}
