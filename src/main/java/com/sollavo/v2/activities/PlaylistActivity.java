/*
 * Runs the news feed screen for playlist posts. It changes the content type, drawer type and
 * notification key, and sets the ad frequency and start position from the playlist values instead
 * of the activity values. It does this in onCreate when features are already known, or when the
 * features notification first arrives.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;

public class PlaylistActivity extends NewsFeedActivity {

    /**
     * These fields are separate from the same-named fields in NewsFeedActivity. The base class
     * reads its own copies.
     */
    AdsModel adsModel;
    ClientFeaturesModel featuresModel;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already built adapterWrapper through setupAdapter. These lines then
        // replace its activity frequency and start position with the playlist ones.
        featuresModel  = SollavoDataStore.getInstance().getClientFeatures();
        if(featuresModel!=null) {
            adsModel = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds();
            adapterWrapper.setNoOfDataBetweenAds(adsModel.getPlaylistNativeFrequency());
            adapterWrapper.setAdStartPosition(adsModel.getPlaylistNativeStartPosition());
        }
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PLAYLIST;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.PLAYLIST;
    }

    @Override
    protected String getNotificationType() {
        return "PLAYLIST_POSTS_NOTIFICATION";
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // The super call comes first, so the base class can build the wrapper from the new
        // features. The playlist values below then overwrite the activity ones it set.
        super.notifiedModelFetched( notificationName,  model);
        if(notificationName.equals("CLIENT_FEATURES_NOTIFICATION")){
            if(featuresModel==null) {
                featuresModel = (ClientFeaturesModel) model;
                adsModel = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds();
                adapterWrapper.setNoOfDataBetweenAds(adsModel.getPlaylistNativeFrequency());
                adapterWrapper.setAdStartPosition(adsModel.getPlaylistNativeStartPosition());
            }
        }
    }
}
