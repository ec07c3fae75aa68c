/*
 * Shows one show passed in the launching intent: its title, summary, hero image and an action bar
 * whose items depend on the show's tense, download status and webcam availability. onCreate reads
 * the intent extras and finishes when no show is present. Otherwise it may start playback through
 * invokePlay, which chooses between the playback service, a link check and openSCLink based on
 * tense and client features. onResume rebuilds the hero view and action bar and, for past shows
 * with downloads enabled, registers a broadcast receiver that onPause unregisters. onStart and
 * onStop pair a data-store listener whose played-show notification swaps mShow and rebuilds the
 * page.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.NativePlayerWrapper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.KissActionBar;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ShowDetailsActivity extends PlayerBaseActivity implements RemindersManager.Listener {


  /**
   * Intent extra keys. BY_SHOWS_KEY is forwarded to the data store, AUTOPLAY and SHAREDNAME_KEY
   * decide autoplay in onCreate, and ENDLESS_KEY lets a non-past show take the on-demand playback
   * path in invokePlay.
   */
  public static final String BY_SHOWS_KEY = "com.sollavo.kiss.showdetails.BYSHOWS";
  public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";
  public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";
  public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";
  public static final String SHAREDNAME_KEY = "com.sollavo.kiss.showdetails.SHAREDNAME";
  public static final String AUTOOPENPLAYER = "com.sollavo.kiss.showdetails.AUTOOPENPLAYER";


  private KissActionBar _songActionBar;

  private ShowModel mShow;


  private BroadcastReceiver _downloadManagerBroadcastReceiver;
  private ActionBarListener _actionListener;
  private BroadcastReceiver redirectReceiver;
  private IntentFilter redirectFilter;
  /**
   * False only when the SHAREDNAME_KEY extra equals "hero". onCreate combines it with AUTOPLAY to
   * decide whether to start playback.
   */
  private boolean shouldStartPlay;

  @Override
  protected int getNavigationResId() {
      // Returns the resource the theme gives for homeAsUpIndicator, or 0 when the theme does not
      // resolve that attribute.
      TypedValue tv = new TypedValue();
      if (getTheme().resolveAttribute(R.attr.homeAsUpIndicator, tv, true)) {
          return tv.resourceId;
      } else {
          return 0;
      }
  }

  private HeroView mHeroView;
  private static final int DELETE_BUTTON = 68473421;



  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate so the screen slides in from the right while the previous one
    // holds still.
    overridePendingTransition(R.anim.slide_from_right, R.anim.hold);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.show_details_activity);



    // The show may be absent. The data store and mini player settings just below are applied
    // before the null check, so they take effect even when the activity then finishes.
    mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);

    SollavoDataStore.getInstance().setSwitchByShows(getIntent().getBooleanExtra(BY_SHOWS_KEY,false));

    getMiniPlayerView().setContinuousPlay(getIntent().getBooleanExtra("continuousPlay",false));

    if (mShow == null) {
      finish();
      return;
    }

    mHeroView = (HeroView) findViewById(R.id.showDetailsHeroView);

    Logger.logE("ERROR: in OnCreate heroview success found "+(mHeroView !=null));

    mHeroView.setBlurBackground(true);


    _songActionBar = (KissActionBar) findViewById(R.id.showDetailsActionBar);



    // Needs a non-null mShow, which the check above guarantees.
    setupActivityWithShow();


    // The listener must exist before onResume runs setupHeroView, which passes the show to it.
    _actionListener = new ActionBarListener(this);
    _songActionBar.setActionListener(_actionListener);

    boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY, false);

    String sharedName = getIntent().getStringExtra(SHAREDNAME_KEY);
    // Example: with no extra, sharedName is null and this is true; with "hero" it is false.
    shouldStartPlay = sharedName == null ||
            !sharedName.equals("hero");

    Log.d("BJ","ShowDetailsActity savedInstanceState="+savedInstanceState+" autoPlay="+autoPlay);
    // Plays only on a fresh launch with no saved state, so recreating the activity does not
    // restart playback. The single & evaluates both sides but gives the same result as &&.
    if (savedInstanceState == null && shouldStartPlay & autoPlay) {

        invokePlay();
    }
  }



  @Override
  protected void onStart() {
    super.onStart();
    // Registered here and removed in onStop, so played-show notifications reach
    // notifiedModelFetched only between these two callbacks.
    PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
  }

  @Override
  protected void onStop() {
    super.onStop();
    PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);

    if (isFinishing()) {
        // Pending hero image loads are cancelled only when the activity is being finished, not on
        // an ordinary stop.
        Picasso.with(this).cancelTag(HeroView.HERO_VIEW_TAG);
    }
   }

  @Override
  protected void onResume() {
    super.onResume();


     // mShow is null only when onCreate finished early for a missing extra.
     if (mShow != null) {
        setupHeroView();
        setupActionBarItems(mShow);

        // Download state is tracked only for past shows with downloads enabled, the same condition
        // setupActionBarItems uses to add the download items.
        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)
                && mShow.getTense() == DateHelper.Tense.PAST) {
          refreshDownloadState();
          observeDownloadNotifications();
        }
    }

    }

  @Override
  protected void onPause() {
    super.onPause();

    RemindersManager.getInstance().setOnScheduleReadyListener(null);
    // Undoes the registration made in onResume. The field is reset to null there, so the next
    // onResume builds a new receiver.
    stopObservingDownloadNotifications();

    // When leaving for good, the playback service is stopped only if it is neither playing nor
    // buffering.
    if (isFinishing() && ( !PlaybackServiceHelper.isPlaying() &  !PlaybackServiceHelper.isBuffering() ) ) {

      Logger.logE("ERROR: ShowDetailsActivity will stop service");

      PlaybackServiceHelper.stop(this,true);
      }

  }

  @Override
  protected boolean shouldInflateMenu() {
    return false;
  }

  @Override
  protected void onDestroy() {
        super.onDestroy();

  }

  @Override
  protected void showErrorMessage(String errorMessage) {

  }

  @Override
  protected void hideErrorContainer() {

  }

  @Override
  protected void notifiedModelFetched(String name, Object model) {

    // Compares by reference, so a different instance of the same show still triggers a full
    // rebuild of summary, hero view and action bar.
    if (name.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION) && model != null
            && mShow != model) {
        mShow = (ShowModel) model;
        setupActivityWithShow();
        setupHeroView();
        setupActionBarItems(mShow);
    }
  }

  @Override
  protected void notifiedModelFetchFailed(String name, Throwable ex) {
      if (name.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
          Logger.logE("Failed to get current show from data store");
      }
  }

  @Override
  protected void retryMainModelRequest() {
  }

  private void setupHeroView() {
      // Cancels image loads still pending for the previous show before the hero view is given the
      // current one.
      Picasso.with(this).cancelTag(HeroView.HERO_VIEW_TAG);
      mHeroView.setShow(mShow);
      _actionListener.setShow(mShow);

        // For an ongoing show with the playlist feature on, asks the data store for the playing
        // songs; the return value is not used here.
        if (SollavoDataStore.getInstance().getClientFeatures().isPlaylistEnabled() &&
            mShow.getTense() == DateHelper.Tense.ONGOING) {
            SollavoDataStore.getInstance().getPlayingSongs();
        }

  }

  @Override
  protected void refreshPage(ShowModel newShow, SongModel newSong, boolean isLive) {

  }

	private void setupActivityWithShow() {
    setToolbarTitle(mShow.getName());
    TextView summaryTextView = (TextView) findViewById(R.id.showSummary);
    String summaryString = mShow.getSummary();

    // Only non-empty summaries get the mark, so an empty summary still falls through to the show
    // name below.
    if(LocaleUtils.getInstance().isRtlLocale() && !TextUtils.isEmpty(summaryString)){

      // prepend a right-to-left mark for RTL locales

      summaryString = "\u200F" + summaryString;
    }

    // A null or empty summary is replaced by the show name, so the text view is never left blank.
    if(summaryString != null && !TextUtils.isEmpty(summaryString)) {
      summaryTextView.setText(summaryString);
    } else {
      summaryTextView.setText(mShow.getName());
    }
  }

  private void setupActionBarItems(ShowModel model) {
    // White stays only for a tense outside the three cases. Past and ongoing shows share green,
    // and future shows use purple.
    int color = R.color.white;
    switch (model.getTense()) {
      case PAST:
        color = R.color.green;
        break;
      case ONGOING:
        color = R.color.green;
        break;
      case FUTURE:
        color = R.color.purple;
        break;
    }
    _songActionBar.setTextColor(getResources().getColor(color));

    // Items are added in this order: GetInTouch when contact data exists, Share always, RemindMe
    // for future shows, a download item for past shows, and Webcam for the show currently on air.
    ArrayList<KissActionBar.ActionBarItemType> barItems = new ArrayList<>();
    if(model.getGetInTouch() != null){
      barItems.add(KissActionBar.ActionBarItemType.GetInTouch);
    }

    barItems.add(KissActionBar.ActionBarItemType.Share);

    if (model.getTense() == DateHelper.Tense.FUTURE) {
      barItems.add(KissActionBar.ActionBarItemType.RemindMe);
    }

    if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)
            && model.getTense() == DateHelper.Tense.PAST) {
      // Status 0 adds Download and 1 adds Downloading. Any other value adds neither, matching
      // setDownloadState, which hides both for 2.
      switch (ShowsDownloadManager.getInstance(this).getStatus(model)) {
        case 0:
          barItems.add(KissActionBar.ActionBarItemType.Download);
          break;
        case 1:
          barItems.add(KissActionBar.ActionBarItemType.Downloading);
          break;
        default:
          break;
      }
    }

    boolean displayingLiveShow = mShow.equals(SollavoDataStore.getInstance().getCurrentShow());

    // This lookup can yield null, so the condition checks features before reading the webcam
    // settings.
    ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures(false);
    if (displayingLiveShow &&
        features != null &&
        features.isWebCamEnabled() &&
        features.getWebCamURL(SollavoDataStore.getInstance().getCurrentStationId()) != null) {

      barItems.add(KissActionBar.ActionBarItemType.Webcam);
    }

    _songActionBar.setActions(barItems);
  }

  private void play(ShowModel show) {
      // Records the show as played after starting it, so invokePlay's same-show check and the mini
      // player refresh both see it.
      PlaybackServiceHelper.play(this, show, getPageSourceValue());
      PlaybackDataStore.getInstance().setPlayedShow(show);
      refreshMiniPlayer();
  }

  //region Download

  private void refreshDownloadState() {
      if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
          ShowsDownloadManager manager = ShowsDownloadManager.getInstance(this);
          int downloadStatus = manager.getStatus(mShow);
          // Progress is read only while downloading (status 1); other statuses pass 0.
          float progress = 0.0f;
          // status 1: download in progress
          if (downloadStatus == 1) {
              progress = manager.getProgress(mShow);
          }
          setDownloadState(downloadStatus, progress, null);
      }
  }

  private void setDownloadState(int status, float progress, String message) {
      if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
          // Status 1 shows only Downloading, and 2 hides both items. Any other value, including 0,
          // shows Download and hides Downloading.
          if (status == 1) {
              hideDownloadButtons();
              showDownloadingButton();
          } else if (status == 2) {
              hideDownloadButtons();
          } else {
              showDownloadButton();
              hideDownloadingButton();
          }
      }
  }

  private void showDownloadButton() {
      _songActionBar.showItem(KissActionBar.ActionBarItemType.Download);
  }

  private void showDownloadingButton() {
      _songActionBar.showItem(KissActionBar.ActionBarItemType.Downloading);
  }

  private void hideDownloadingButton() {
      _songActionBar.hideItem(KissActionBar.ActionBarItemType.Downloading);
  }

  private void hideDownloadButtons() {
      _songActionBar.hideItem(KissActionBar.ActionBarItemType.Download);
      _songActionBar.hideItem(KissActionBar.ActionBarItemType.Downloading);
  }

  private void observeDownloadNotifications() {
      // The receiver is created lazily, but it is registered on every call, which relies on
      // onPause having unregistered and cleared it.
      if (_downloadManagerBroadcastReceiver == null) {
          _downloadManagerBroadcastReceiver = new BroadcastReceiver() {

              @Override
              public void onReceive(Context context, Intent intent) {

                  if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED.equals(intent.getAction())) {
                      long id = intent.getLongExtra(ShowsDownloadManager.ID_KEY,
                              Long.MIN_VALUE);

                      // A broadcast without an id (defaulting to Long.MIN_VALUE) applies to this
                      // page. Otherwise the id must match this show's download identifier. A
                      // missing status defaults to 0, which shows the Download button.
                      if (id == Long.MIN_VALUE
                              || id == ShowsDownloadManager.getInstance(ShowDetailsActivity.this).identifier(mShow)) {

                          int status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY,
                                  0);

                          float progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY,
                                  0.0f);


                          String message = intent.getStringExtra("MESSAGE_KEY");

                          setDownloadState(status, progress, message);
                      }
                  }
              }

          };
      }

      IntentFilter filter = new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED);
      this.registerReceiver(_downloadManagerBroadcastReceiver, filter);
  }

  private void stopObservingDownloadNotifications() {
      if (_downloadManagerBroadcastReceiver != null) {
          this.unregisterReceiver(_downloadManagerBroadcastReceiver);
          _downloadManagerBroadcastReceiver = null;
      }
  }

  private void invokePlay() {
    // Does nothing only when this show is already the played one and is playing. Example: the same
    // show while paused is started again.
    if (!mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) ||
        !PlaybackServiceHelper.isPlaying()) {

      DateHelper.Tense tense = mShow.getTense();
      // Past shows or the endless flag take the on-demand path, and ongoing shows without the flag
      // play live. A future show without the flag starts nothing.
      if (tense == DateHelper.Tense.PAST || getIntent().getBooleanExtra(ENDLESS_KEY,false)) {

        boolean openInWebView = SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();

        boolean callChecker = checkForChecker();

        // Outside the web view, checkForChecker decides whether LinkChecker validates the stream
        // URL first: a valid URL plays, and an invalid one opens getLawStreamUrl. In the web view,
        // past shows open that link and endless ones play directly.
        if (!openInWebView) {
          if (callChecker) {
            new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener() {
              @Override
              public void valid() {
                play(mShow);
              }

              @Override
              public void invalid() {
                openSCLink(mShow.getLawStreamUrl());
              }
            }).execute();
          } else {
            play(mShow);
          }
        }
        else {
          if (tense == DateHelper.Tense.PAST) {
             openSCLink(mShow.getLawStreamUrl());
          }
          else {
              play(mShow);
          }
        }
      } else if (tense == DateHelper.Tense.ONGOING) {
        PlaybackServiceHelper.playLive(this);
      }
    }
  }

  private boolean checkForChecker(){
      boolean result = false;

      // True when the running service uses NativePlayerWrapper, or when ExoPlayer is off and the
      // show is not endless, not live, or uses HLS. Example: with no service, ExoPlayer off and an
      // endless, live, non-HLS show, the result is false and play runs without a link check.
      if(PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlayerClass() == NativePlayerWrapper.class){
            result = true;
      }else if( !SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer()
                      && ( !mShow.isEndless() || !mShow.isLive()
                              || mShow.getStreamUrlType() == StreamingConsts.StreamType.HLS)){
              result = true;
      }

      return result;
  }

  //endregion

  //Reminders callback
    @Override
    public void onScheduleLoaded() {
        // Both callbacks clear the listener, so each schedule load is reported only once.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
    }

    @Override
    public void onScheduleLoadFailed() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        // A failed schedule load shows the localized connection error as a long toast.
        Toast toast = Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.connection_error_message), Toast.LENGTH_LONG);
        toast.show();
    }


    /**
     * Left empty: only played-show notifications rebuild this page, and the mini player is
     * refreshed in play.
     */
    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }
}
