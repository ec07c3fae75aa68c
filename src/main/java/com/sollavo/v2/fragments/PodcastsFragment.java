/*
 * Reuses the video list for podcast posts with its own notification key, content type and drawer
 * entry, square thumbnails, and search that runs only while the page is actually visible. Tapping
 * a post opens the show details screen set to autoplay, carrying the post's show, its
 * continuous-play flag and this page's source, with the cell thumbnail animated into it.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.ShowDetailsActivity;
import com.bralevio.v2.rc.R;

public class PodcastsFragment extends VideosFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getNotificationType() {
        return "PODCAST_POSTS_NOTIFICATION";
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS;
    }


    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }



    //override empty method
    @Override
    public void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isStreamLive) {

    }


    @Override
    public void searchProcessing(final String keyword) {
        // Hidden tabs ignore the keyword, so only the visible page runs a search.
        if (isActuallyVisible) {
            doSearch(keyword);
        }
    }


    @Override
    protected float getImageRatio() {
        // A ratio of 1.0 makes podcast thumbnails square.
        return 1.0f;
    }

    @Override
    protected void onPostClicked(PostModel postModel, View view) {
        Intent showDetailsIntent = new Intent(getActivity(), ShowDetailsActivity.class);
        showDetailsIntent.putExtra(ShowDetailsActivity.AUTOPLAY, true);
        showDetailsIntent.putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, postModel.getShow());
        showDetailsIntent.putExtra("continuousPlay", postModel.isContinuousPlay());

        showDetailsIntent.putExtra(INTENT_SOURCE_KEY, getPageSourceValue());

        // The cell's thumbnail view is paired with the shared-element name showImage for the
        // transition into the details screen.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                view.findViewById(R.id.videoCellThumbnailImage), "showImage");

        ((PlayerBaseActivity) getActivity()).startActivity(showDetailsIntent, options.toBundle(), true, false, false);
    }

}
