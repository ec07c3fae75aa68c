/*
 * Shows a FAQ dialog built from a GetFAQResponse and lets a tap on a FAQ entry open a matching
 * experience as a Moment. The constructor creates the FAQDialog with this class's listeners.
 * styleDialog then parses the response's colours, sorts entries featured-first and installs the
 * list adapter, so showFAQ only has to display the dialog. A tap builds a Moment from the
 * GetExperienceResponse whose code matches the entry and hands it to a new MomentUtils;
 * currentMomentInProgress blocks further taps until that experience's dialog is dismissed. As an
 * Observable, the class posts a SHOW_FAQ LorrinoResponse when the FAQ or an experience is shown,
 * and re-posts the LorrinoResponse objects its MomentUtils publishes.
 */
package com.lorrino.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lorrino.network.RestClient;
import com.lorrino.network.model.response.Cn;
import com.lorrino.network.model.response.DataInfo;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.KnownImages;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FAQUtils extends Observable{

    private static final String TAG = FAQUtils.class.getSimpleName();

    private FAQDialog faqDialog;

    private GetFAQResponse getFAQResponse;

    /**
     * Searched on each list tap; an entry opens the experiences whose c equals its code, ignoring
     * case.
     */
    private List<GetExperienceResponse> experiences;

    private FAQListAdapter faqListAdapter;

    private Activity activity;
    private RestClient restClient;

    /**
     * Set together when an experience starts and cleared together by experienceDismissListener; a
     * non-null moment means one is open, and list taps are then ignored.
     */
    private MomentUtils currentMomentUtils;
    private Moment currentMomentInProgress;

    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Stops a second tap, made while an experience is loading or shown, from starting
            // another MomentUtils.
            if(currentMomentInProgress == null) {

                DataInfo d = (DataInfo) adapterView.getItemAtPosition(i);
                for(GetExperienceResponse exp : experiences){
                    // Case-insensitive match: an entry code "Intro" matches an experience whose c
                    // is "intro".
                    if(d.code.equalsIgnoreCase(exp.c)){
                        //show progress bar for exp
                        faqDialog.updateProgressBar(true);

                        Moment m = new Moment();
                        m.name = exp.n;
                        m.show = true;

                        m.subObjects = exp.values;

                        ServerKnownUserImages userImages = new ServerKnownUserImages();
                        // Only the base URL comes from the experience, and it stays null when the
                        // experience has no images.
                        userImages.baseURL = exp.images != null ? exp.images.baseURL : null;

                        // The known images get a Cn with an empty URL, so userImages carries
                        // non-null knownImages and cn objects.
                        KnownImages images = new KnownImages();
                        Cn cn = new Cn();
                        cn.url = "";
                        images.cn = cn;

                        userImages.knownImages = images;
                        // Set before MomentUtils is created, so the tap guard is already active
                        // while the experience loads.
                        currentMomentInProgress = m;

                        // The dismiss listener clears the in-progress state, and expShowListener
                        // hides the progress bar once the experience dialog appears.
                        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress, restClient, userImages, null, null, experienceDismissListener, null, false, expShowListener);
                        // Registered before showMoment, so responses published during showMoment
                        // are not missed.
                        currentMomentUtils.addObserver(momentUtilsObserver);
                        currentMomentUtils.showMoment(exp.n);
                    }
                }
            }
        }
    };

    /**
     * Resets the single-experience guard when the experience dialog closes, so the next list tap
     * can open another; the null check makes a repeated dismiss harmless.
     */
    private DialogInterface.OnDismissListener experienceDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (currentMomentInProgress != null) {
                Log.d(TAG, "FAQ experience: " + currentMomentInProgress.name + " was closed");
                currentMomentInProgress = null;
                currentMomentUtils = null;
            }
        }
    };

    /**
     * Fires when an experience dialog appears: it stops the progress bar started by the tap and
     * reports SHOW_FAQ with the FAQ title.
     */
    private DialogInterface.OnShowListener expShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            faqDialog.updateProgressBar(false);

            // java.util.Observable delivers notifyObservers only after setChanged has set the
            // changed flag, so the order matters; the flag is cleared again after delivery.
            setChanged();

            final LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.SHOW_FAQ, "FAQ with title" + getFAQResponse.title + " was shown", null, getFAQResponse.title);
            notifyObservers(resp);
        }
    };

    /**
     * Sends the same SHOW_FAQ response as expShowListener, but when the FAQ dialog itself appears.
     */
    private DialogInterface.OnShowListener dialogShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {

            setChanged();

            final LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.SHOW_FAQ, "FAQ with title" + getFAQResponse.title + " was shown", null, getFAQResponse.title);
            notifyObservers(resp);
        }
    };

    /**
     * Opens an email chooser addressed to the FAQ's support address; nothing happens when that
     * address is null or empty.
     */
    private View.OnClickListener icEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(getFAQResponse.email != null && !getFAQResponse.email.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows resolution to apps that handle email messages.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getFAQResponse.email});
                intent.putExtra(Intent.EXTRA_SUBJECT, "App support");

                // resolveActivity returns null when no installed app can take the intent, so no
                // activity is started in that case.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(Intent.createChooser(intent, "Send email with"));
                }
            }
        }
    };

    /**
     * dismissListener is passed to the FAQDialog; experienceDismissListener is used only for
     * experiences.
     */
    public FAQUtils(Activity activity, GetFAQResponse getFAQResponse, List<GetExperienceResponse> experiences, RestClient restClient, DialogInterface.OnDismissListener dismissListener){

        faqDialog = new FAQDialog(activity, listClickListener, icEmailClickListener, dialogShowListener, dismissListener);
        this.getFAQResponse = getFAQResponse;
        this.activity = activity;
        this.experiences = experiences;
        this.restClient = restClient;

        // Styling runs here, so getFAQResponse must be non-null and carry color, subColor and
        // headColor maps when the object is built.
        styleDialog();
    }

    public void showFAQ(){
        // Skipped while the dialog is already visible, so repeated calls do not show it again.
        if(faqDialog != null && !faqDialog.isShowing())
            faqDialog.show();
    }

    private void styleDialog(){
        // Each colour map holds r, g and b as integer strings and a as a 0-1 fraction; alpha is
        // scaled and truncated, so an "a" of "0.5" gives (int)127.5 = 127.
        int color =  Color.argb( (int)(Float.valueOf(getFAQResponse.color.get("a"))*255),
                Integer.valueOf(getFAQResponse.color.get("r")),
                Integer.valueOf(getFAQResponse.color.get("g")),
                Integer.valueOf(getFAQResponse.color.get("b")));

        int subColor =  Color.argb( (int)(Float.valueOf(getFAQResponse.subColor.get("a"))*255),
                Integer.valueOf(getFAQResponse.subColor.get("r")),
                Integer.valueOf(getFAQResponse.subColor.get("g")),
                Integer.valueOf(getFAQResponse.subColor.get("b")));

        int headColor =  Color.argb( (int)(Float.valueOf(getFAQResponse.headColor.get("a"))*255),
                Integer.valueOf(getFAQResponse.headColor.get("r")),
                Integer.valueOf(getFAQResponse.headColor.get("g")),
                Integer.valueOf(getFAQResponse.headColor.get("b")));

        List<DataInfo> data = getFAQResponse.data;

        if(data != null) {
            // Featured entries (isFeatured == 1) move to the top, and the response's own list is
            // sorted in place. Collections.sort is stable, so the received order holds within each
            // group.
            Collections.sort(data, new Comparator<DataInfo>() {
                @Override
                public int compare(DataInfo o1, DataInfo o2) {
                    Boolean featured1 = o1.isFeatured == 1;
                    Boolean featured2 = o2.isFeatured == 1;
                    // The reversed comparison puts true first: with o1 featured and o2 not,
                    // false.compareTo(true) is -1, so o1 sorts ahead.
                    return featured2.compareTo(featured1);
                }
            });
        }

        // A null data list becomes an empty list so the adapter always gets one; for the flags, 1
        // means on and any other value means off.
        faqListAdapter = new FAQListAdapter(activity, 0, data != null ? data : new ArrayList<DataInfo>(), color, subColor, headColor, getFAQResponse.showSearch == 1);
        faqDialog.setAdapterForList(faqListAdapter);
        faqDialog.styleDialog(color, subColor, headColor, getFAQResponse.showEmail == 1, getFAQResponse.showSearch == 1, getFAQResponse.title, getFAQResponse.searchTitle, getFAQResponse.searchSubTitle);
    }

    private Observer momentUtilsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (observable instanceof MomentUtils){
                if(o instanceof LorrinoResponse) {
                    // Forwards MomentUtils responses unchanged, so observers of FAQUtils also see
                    // the experience's events.
                    setChanged();
                    notifyObservers(o);
                }
            }
        }
    };
}
