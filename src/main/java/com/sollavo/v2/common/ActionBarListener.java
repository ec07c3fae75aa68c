/*
 * Maps a tapped action-bar item to an action on the current show, which is set through setShow;
 * until a show is set, every tap is ignored. Getting in touch opens the show's contact as a URI,
 * and sharing sends its name and stream link through a chooser. The other actions hand the show to
 * the download and reminder managers or open the station's webcam page.
 */
package com.sollavo.v2.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.view.KissActionBar;
import com.bralevio.v2.rc.R;

/**
 * Does the KissActionBar actions for the shown show: get in touch, share, download, webcam, remind me.
 */
public class ActionBarListener {

    private final Context mContext;
    private ShowModel mShow;

    public ActionBarListener(Context context) {
        mContext = context;
    }

    public void setShow(ShowModel show) {
        mShow = show;
    }

    public void onActionClick(KissActionBar.ActionBarItemType type) {
        if (mShow == null) {
            return;
        }
        switch (type) {
            case GetInTouch:
                getInTouch(mShow.getGetInTouch());
                break;
            case Share:
                share();
                break;
            case Download:
                ShowsDownloadManager.getInstance(mContext).download(mShow);
                break;
            case RemindMe:
                // The context must implement RemindersManager.Listener or this cast throws
                // ClassCastException; the listener is set before the reminders are added.
                RemindersManager.getInstance().setOnScheduleReadyListener((RemindersManager.Listener) mContext);
                RemindersManager.getInstance().addReminders(mShow);
                break;
            case Webcam:
                SollavoDataStore dataStore = SollavoDataStore.getInstance();
                // The webcam URL is chosen for the current station, and the show's name becomes
                // the page title.
                String webCamUrl = dataStore.getClientFeatures().getWebCamURL(dataStore.getCurrentStationId());
                mContext.startActivity(WebActivity.getWebActivityIntent(mContext, webCamUrl, mShow.getName(), false, false, false));
                break;
            default:
                // Downloading only shows the state
                break;
        }
    }

    // An e-mail address, or any URI (mailto:, tel:, http:)
    private void getInTouch(String contact) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }
        // A value with "@" but no ":" is taken as a bare e-mail address and gets the mailto:
        // scheme; anything already carrying a scheme, such as tel: or http:, is parsed unchanged.
        Uri uri = Uri.parse(contact.contains("@") && !contact.contains(":") ? "mailto:" + contact : contact);
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.logE("No application to get in touch through " + contact);
        }
    }

    private void share() {
        String text = mShow.getName();
        // The stream link is added on a second line only when present; otherwise the text is the
        // name alone.
        if (!TextUtils.isEmpty(mShow.getLawStreamUrl())) {
            text += "\n" + mShow.getLawStreamUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is the current station's name.
        intent.putExtra(Intent.EXTRA_SUBJECT, SollavoDataStore.getInstance().getCurrentStationName());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        mContext.startActivity(Intent.createChooser(intent, LocaleUtils.getInstance().getString(mContext, R.string.action_bar_share_title)));
    }
}
