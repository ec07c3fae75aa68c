/*
 * Runs a singleton SDK entry point: each time an activity is ready, it picks one path, either
 * fetching a deep-linked, onboarding or what's-new experience, or starting a synced session. A
 * successful sync stores the server response in DataStorage and marks the session LIVE. It then
 * uploads the locally stored cases, dynamic objects, actions and moments, preloads images on a
 * background task, and shows the "OnBoarding" moment. Most public visit, goal, event and snapshot
 * calls do nothing unless sessionState is LIVE. Network results are wrapped in LorrinoResponse
 * objects and pushed to the registered Observers. Moments and FAQs are displayed through
 * MomentUtils and FAQUtils, whose observers and dialog listeners feed goals, events and follow-up
 * launches back into this class.
 */
package com.lorrino.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.lorrino.model.DataStorage;
import com.lorrino.model.LorrinoAction;
import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoDynamicObject;
import com.lorrino.model.LorrinoMoment;
import com.lorrino.model.LorrinoMomentType;
import com.lorrino.model.LorrinoSessionParams;
import com.lorrino.network.LorrinoApiService;
import com.lorrino.network.RestClient;
import com.lorrino.network.model.request.ActionsBody;
import com.lorrino.network.model.request.CaseBody;
import com.lorrino.network.model.request.DynamicObjectBody;
import com.lorrino.network.model.request.EventBody;
import com.lorrino.network.model.request.GetExperienceBody;
import com.lorrino.network.model.request.GetFAQBody;
import com.lorrino.network.model.request.MomentsBody;
import com.lorrino.network.model.request.ShareUserInfoBody;
import com.lorrino.network.model.request.SubsyncBody;
import com.lorrino.network.model.request.UserInfoBody;
import com.lorrino.network.model.request.VisitBody;
import com.lorrino.network.model.request.VisitExpBody;
import com.lorrino.network.model.response.Cn;
import com.lorrino.network.model.response.DataInfo;
import com.lorrino.network.model.response.DefineMomentsResponse;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.KnownImages;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.network.model.response.SubObject;
import com.lorrino.network.model.response.SyncRequestResponse;
import com.lorrino.provider.callback.DismissBlock;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.utils.Utils;
import com.lorrino.view.FAQUtils;
import com.lorrino.view.MomentUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Lorrino extends Observable {

    private static final String TAG = Lorrino.class.getSimpleName();

    /**
     * Mutable switch that only gates the Log.d traces wrapped in `if (DEBUG_LOG)`; error logs and
     * several unconditional Log.d calls print regardless of it.
     */
    public static boolean DEBUG_LOG = false;
    /**
     * Sent as the SDK version in the sync, experience, visit-experience and FAQ request bodies;
     * getLorrinoVersion returns it too.
     */
    public static String API_VERSION = "2.0.0";
    /**
     * flag contains the state of the session:
     * TRUE - sync was successfully done.
     * FALSE- sync is not done yet.
     */
    private boolean synced = false;
    /**
     * Copied from the session settings in setSessionParams and forced to true by
     * showOnLaunchOnTimeout. When true, the send*ToServer uploads return early, getIndexForCase
     * answers 0, and showAppTrigger reads moments from asset JSON files instead of the sync
     * response.
     */
    private boolean isOfflineMode = false;
    /**
     * When true, the definition uploads after sync are skipped; its negation is also sent as a
     * string flag inside the sync user-info body.
     */
    private boolean inProduction = false;
    /**
     * Passed to every RestClient this class builds; enableHTTPS can only set it while the session
     * is still PRESYNC.
     */
    private boolean isEnableHttps = false;
    /**
     * Moves PRESYNC to SYNC_IN_PROGRESS in startSession, then to LIVE on the first successful sync
     * or to FAILED on an error body or network failure; restartSession puts it back to PRESYNC.
     */
    private LorrinoSessionState sessionState = LorrinoSessionState.PRESYNC;

    /**
     * Set by appTriggerShowListener the first time any moment dialog appears, after which
     * showOnLaunch and showOnLaunchOnTimeout stop showing the onboarding moment automatically.
     */
    private boolean isOnLaunchShownOnce = false;
    /**
     * Set in showExperience; once true, doCheckAfterInit skips every experience branch and goes
     * straight to startSession.
     */
    private boolean isExperienceShown = false;

    private String apiKey;
    private String userEmail;
    /**
     * Read once in the constructor, before any saveOldVersion call in this run, so it holds the
     * version stored by the previous run and drives the what's-new decision.
     */
    private String appOldVersion;
    /**
     * Moment queued by showMomentFromAction; momentDismissListener shows it once the currently
     * open moment closes, then clears it.
     */
    private LorrinoMoment momentOnAction;
    /**
     * This and the next three queues are refilled from DataStorage by the matching send*ToServer
     * method and also serve as lock objects; the define callbacks remove names from the case and
     * dynamic-object maps once the server confirms them.
     */
    private List<LorrinoMoment> momentsQueue;
    private Map<String, Integer> casesQueue;
    private Map<String, LorrinoDynamicObject> dObjectsQueue;
    private List<LorrinoAction> actionsQueue;
    private LorrinoSessionParams sessionParams;
    /**
     * Keyed by analytics name; the map itself is handed to each MomentUtils, while requests to the
     * server carry only its key set (see getSessionAttributes and
     * getThirdPartyAnalyticsForGetExperience).
     */
    private Map<String, LorrinoBlock> thirdPartyAnalytics;
    /**
     * Null until addActions accepts an action; holds only actions not already defined in
     * DataStorage and is passed to MomentUtils and to experience requests.
     */
    private List<LorrinoAction> actions;


    /**
     * Non-null while a moment is open; momentDismissListener resets it, and showAppTrigger refuses
     * to open another moment while it reports a moment showing.
     */
    private MomentUtils currentMomentUtils;
    /**
     * The moment being shown, taken from the sync response, an asset file or an experience;
     * endAppTriggerWithCompletion uses its name to report the goal.
     */
    private Moment currentMomentInProgress;
    /**
     * Non-null from the moment all FAQ experiences have arrived until faqDismissListener clears
     * it; while set, showFAQ is rejected.
     */
    private FAQUtils faqUtils;

    /**
     * Obtained from the current RestClient; each caller treats a null service as offline mode and
     * skips its network call with a log line.
     */
    private LorrinoApiService lorrinoApiService;
    private RestClient restClient;
    private DataStorage dataStorage;

    /**
     * The single shared instance created by getInstance; it outlives activities, which are swapped
     * in through updateActivity.
     */
    private static Lorrino instance;
    private Activity activity;

    /**
     * Does not run any checks itself; the app must call ready() after the first getInstance. The
     * observer is added unconditionally here, and java.util.Observable rejects a null observer
     * with a NullPointerException.
     */
    private Lorrino(Activity activity, String apiKey, Observer observer) {
        this.activity = activity;
        this.apiKey = apiKey;
        this.addObserver(observer);
        dataStorage = DataStorage.getInstance(activity);
        Utils.checkPermissions(activity);
        UserInfoProvider uip = new UserInfoProvider(activity);
        // Captured before populateUserInfoBody, getExperience or showFAQ call saveOldVersion, so
        // the previous run's version survives for the whole process.
        this.appOldVersion = uip.getOldAppVersion();
    }

    /**
     * Use this method to call all required methods to start using Lorrino.
     */
    public static Lorrino getInstance(Activity activity, String apiKey, Observer observer) {
        // The first call builds the instance; later calls with the same activity return it
        // unchanged and ignore the observer argument.
        if (instance == null) {
            instance = new Lorrino(activity, apiKey, observer);
        } else if (!activity.equals(instance.activity)) {
            if (observer != null) {
                instance.addObserver(observer);
            }
            instance.updateActivity(activity);
        }
        return instance;
    }

    /**
     * Will be called (inside getInstance) if activity was updated
     */
    private void updateActivity(@NonNull Activity newActivity) {
        // Replaces the activity before ready() so doCheckAfterInit reads the new activity's
        // intent, including a deep link it may carry.
        this.activity = newActivity;
        this.ready();
    }

    /**
     * Use this method to init and run Lorrino SDK
     */
    public void ready() {
        // Delegates to doCheckAfterInit with isFirstCheck true, which allows the deep-link branch
        // to run.
        if (instance == null) {
            Log.e(TAG, "Please call getInstance() first");
        } else {
            doCheckAfterInit(true);
        }
    }

    /**
     * Set newIntent to the current activity. And start SDK checks once again.
     */
    public void setNewIntent(Intent newIntent) {
        // Storing the new intent on the activity before ready() lets a deep link delivered through
        // a new intent reach the support-link branch of doCheckAfterInit.
        if (this.activity != null) {
            this.activity.setIntent(newIntent);
            this.ready();
        } else {
            Log.e(TAG, "setNewIntent failed: activity instance is null. \nPlease call getInstance() first");
        }
    }

    /**
     * Main logic after entry point of the application / activity.
     * Important to note that all the call procedures are asynchronous
     * so one should take care to write his code properly.
     * <p>
     * 1.check deep-linking. If yes call experience with the corresponding code and type
     * 2.check if it is the first usage ever. In this case start experience with type onboarding.
     * 3.check application version. In case it has been changed (or first usage after upgrade)
     * start What's new experience
     * 4. start normal mode (call sync and show onboarding if necessary)
     */
    private void doCheckAfterInit(boolean isFirstCheck) {
        // Branches are tried in order: deep link with a "c" parameter, first launch, unchanged
        // version or already-shown experience, and finally what's new. When called from a failed
        // experience fetch, isFirstCheck is false, so the deep-link branch is skipped; for example
        // a failing deep-link fetch on a later launch of the same version falls through to
        // startSession.
        UserInfoProvider uip = new UserInfoProvider(this.activity);
        Intent intent = this.activity.getIntent();
        if (intent.getData() != null && intent.getData().getQueryParameter("c") != null && isFirstCheck && !isExperienceShown) {
            if (DEBUG_LOG) {
                Log.d(TAG, "SUPPORT LINK");
            }
            // The "c" query value is the experience code and "o" the type code; both are stored
            // for visitExp to report after the experience is shown.
            String expID = intent.getData().getQueryParameter("c");
            String typeCode = intent.getData().getQueryParameter("o");
            // Clearing the intent data keeps later ready() calls, such as after an activity
            // change, from fetching the same deep-link experience again.
            intent.setData(null);
            dataStorage.setExpCode(expID);
            dataStorage.setExpTypeCode(typeCode);
            // The stored type code (3 here, 1 and 4 in the branches below) is read back by
            // visitExp and by getExperienceCallback, which only treats 4 differently on failure.
            dataStorage.setExpType(3);
            // The request carries -1 as its type for a deep link while the stored type stays 3;
            // only the experience code identifies it to the server.
            getExperience(uip, expID, -1);
        } else if (uip.isFirstLaunch() && !isExperienceShown) {
            if (DEBUG_LOG) {
                Log.d(TAG, "DYNAMIC ONBOARDING");
            }
            dataStorage.setExpType(1);
            getExperience(uip, null, 1);
        } else if ((appOldVersion != null && uip.getVersionName().equals(appOldVersion)) || isExperienceShown) {
            startSession();
        } else {
            if (DEBUG_LOG) {
                Log.d(TAG, "WHAT'S NEW");
            }
            dataStorage.setExpType(4);
            getExperience(uip, null, 4);
        }
    }

    /**
     * Method to save apiKey. Could be used if it is not set in the previous methods.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Begin a new Session if the previous Session has already ended.
     */
    public synchronized void restartSession() {
        // Refused while a sync is in flight or without an API key. Otherwise the stored data is
        // cleaned up, dataStorage is dropped so startSession re-creates it, and the state is reset
        // to PRESYNC so startSession's guard accepts it.
        if (sessionState == LorrinoSessionState.SYNC_IN_PROGRESS) {
            Log.e(TAG, "restartSession failed: current session state is SYNC_IN_PROGRESS");
        } else if (apiKey == null) {
            Log.e(TAG, "restartSession failed: API key is null");
        } else {
            //cleanup data storage
            if (dataStorage != null) {
                dataStorage.cleanup();
                dataStorage = null;
            }
            sessionState = LorrinoSessionState.PRESYNC;
            startSession();
        }
    }

    /**
     * Begin an active session.
     */
    private synchronized void startSession() {
        // Each guard only logs and returns. Because only PRESYNC passes, repeated calls, for
        // example from showExperience and an experience-failure callback, start at most one sync
        // until restartSession resets the state.
        String appName = Utils.getAppName(activity);

        if (apiKey == null) {
            Log.e(TAG, "startSession failed: apiKey cannot be null. Use Lorrino#setApiKey(String) method.");
        } else if (appName == null) {
            Log.e(TAG, "startSession failed: appName cannot be null");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "startSession failed: no observers registered. Use Observable#addObserver()");
        } else if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "startSession failed: active session is already in progress");
        } else if (activity == null) {
            Log.e(TAG, "Activity instance is null. Call getInstance first");
        } else if (sessionParams == null) {
            Log.e(TAG, "startSession failed: sessionParams are not set");
        } else {
            if (dataStorage == null) {
                dataStorage = DataStorage.getInstance(activity);
            }

            // A fresh RestClient is built per session using the connection and image-download
            // timeouts from the session settings.
            restClient = new RestClient(apiKey,
                    sessionParams == null ? 15000 : sessionParams.settings.getConnectionTimeout(),
                    sessionParams == null ? 15000 : sessionParams.settings.getImageDownloadTimeout(),
                    isOfflineMode, activity, isEnableHttps);
            lorrinoApiService = restClient.getLorrinoApiService();
            if (lorrinoApiService != null) {
                // Building the body also saves the current app version as the old version for the
                // next run.
                Call<SyncRequestResponse> call = lorrinoApiService.sync(populateUserInfoBody(appName));
                // Set before enqueueing so any second startSession while the request is in flight
                // fails the PRESYNC guard.
                sessionState = LorrinoSessionState.SYNC_IN_PROGRESS;
                call.enqueue(syncCallback);
            } else {
                // Without a service no sync happens and the state stays PRESYNC; showOnLaunch then
                // loads the onboarding moment from assets through showAppTrigger.
                Log.d(TAG, "startSession network call cannot be done: Lorrino® is in offline mode. OnBoarding will be shown from offline.");
                showOnLaunch();
            }
        }
    }


    /**
     * Pass the session parameters
     */
    public synchronized void setSessionParams(LorrinoSessionParams sessionParams) {
        // Must run before startSession, which refuses to start without session params, and after
        // getInstance, since dataStorage is built from the stored activity. It seeds DataStorage
        // with the cases, dynamic objects and moment names from the params and always adds an
        // "OnBoarding" on-launch moment.
        if (sessionParams == null) {
            Log.e(TAG, "setSessionParams failed: sessionParams cannot be null");
        } else {
            this.sessionParams = sessionParams;
            isOfflineMode = sessionParams.settings.isOfflineMode();
            inProduction = sessionParams.settings.isInProduction();

            if (dataStorage == null) {
                dataStorage = DataStorage.getInstance(activity);
            }
            //cases
            {
                // Every case from the params is written to storage with its number of states; an
                // empty or null map adds nothing.
                if (sessionParams.data.getCases() != null && !sessionParams.data.getCases().isEmpty()) {
                    Map<String, Integer> casesToDefine = sessionParams.data.getCases();
                    for (String key : casesToDefine.keySet()) {
                        dataStorage.addCase(key, casesToDefine.get(key));
                    }
                }
            }
            //dynamic objects
            {
                if (sessionParams.data.getDynamicObjects() != null && !sessionParams.data.getDynamicObjects().isEmpty()) {
                    List<LorrinoDynamicObject> dObjects = sessionParams.data.getDynamicObjects();
                    for (LorrinoDynamicObject dObj : dObjects) {
                        // Dynamic objects are stored directly, without the type and default-value
                        // checks that defineDynamicObject applies.
                        dataStorage.addDynamicObject(dObj.getName(), dObj.getType(), dObj.getDefaultValue());
                    }
                }
            }
            //moments
            {
                if (sessionParams.data.getMoments() != null && !sessionParams.data.getMoments().isEmpty()) {
                    List<String> moments = sessionParams.data.getMoments();
                    for (String moment : moments) {
                        // Each listed name becomes an in-session moment with version "1" and the
                        // same fixed trailing arguments; these stored moments are what
                        // sendMomentsToServer uploads and showMomentFromAction searches.
                        LorrinoMoment lorrinoMoment = new LorrinoMoment(moment, "1", false,
                                LorrinoMomentType.IN_SESSION.getValue(), new ArrayList<>(), "3");
                        dataStorage.addMoment(lorrinoMoment);
                    }
                }

                //add onLaunch
                dataStorage.addMoment(
                        new LorrinoMoment("OnBoarding",
                                sessionParams.settings.getOnLaunchVersion() != null ?
                                        sessionParams.settings.getOnLaunchVersion() : "1.0",
                                false, LorrinoMomentType.ON_LAUNCH.getValue(), new ArrayList<>(), "3")
                );
            }
        }
    }

    /**
     * Sends a subsync request for the current live session.
     */
    private synchronized void subSync() {
        // Called once right after the first successful sync; its response goes to syncCallback,
        // which, with the state already LIVE, only reports SESSION_RESTARTED.
        if (countObservers() <= 0) {
            Log.e(TAG, "subSync failed: no observers registered. Use Observable#addObserver()");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "subSync failed: session is not active");
        } else if (lorrinoApiService != null) {
            Call<SyncRequestResponse> call = lorrinoApiService.subSync(new SubsyncBody(dataStorage.getSessionId()));
            call.enqueue(syncCallback);
        } else {
            Log.d(TAG, "subSync network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Collects device, app and storage details into the sync body. The test flag is the negation
     * of inProduction, and the on-launch version defaults to "1.0" without session params.
     */
    private UserInfoBody populateUserInfoBody(String appName) {
        UserInfoProvider uip = new UserInfoProvider(activity);
        UserInfoBody userInfo = new UserInfoBody("Android", API_VERSION,
                uip.getVersionCode(), uip.getAppBundleIdentifier(),
                String.valueOf(uip.isInstalledFromGooglePlay(activity.getPackageName())),
                uip.getDeviceLanguage(), appName, apiKey, uip.getVersionName(), String.valueOf(uip.getBatteryLevel()), String.valueOf(!inProduction),
                uip.getDeviceBrandName(), uip.getDeviceModel(), String.valueOf(uip.isDeviceRooted()),
                "Android", String.valueOf(uip.getFreeInternalStorage()),
                String.valueOf(uip.isHeadphonesPluggedIn()),
                uip.getInstalledAppsList(),
                uip.getNetworkType(), sessionParams != null ? sessionParams.settings.getOnLaunchVersion() : "1.0",
                String.valueOf(uip.isPowerCableConnected()), "yes",
                String.valueOf(uip.getScreenBrightness()), uip.getResolution(), getSessionAttributes(),
                "Android", uip.getSystemVersion(), uip.getTimezone(),
                uip.getTotalStorageSpace(), uip.getDeviceId(),
                userEmail, appOldVersion);
        //We need save those values for the next app run to identify app as update or not.
        uip.saveOldVersion();
        // The old-version save just above means the next process compares against the version sent
        // in this sync.
        return userInfo;
    }

    /**
     * Sends one defineCase request per stored case after sync; nothing is sent in production or
     * offline mode.
     */
    private void sendCasesToServer() {
        if (inProduction || isOfflineMode) {
            return;
        }

        if (DEBUG_LOG) {
            Log.d(TAG, "in sendCasesToServer");
        }

        // The field is replaced by a fresh map from storage, which defineCaseCallback later
        // shrinks as the server confirms each case.
        casesQueue = dataStorage.retrieveCases();
        if (casesQueue != null) {
            // defineCaseCallback also synchronizes on casesQueue when removing names, so while the
            // field still refers to this map its removals wait for the loop to finish.
            synchronized (casesQueue) {
                if (casesQueue != null && !casesQueue.isEmpty()) {
                    for (String key : casesQueue.keySet()) {
                        CaseBody caseToDefine = new CaseBody(dataStorage.getSessionId(), key, String.valueOf(casesQueue.get(key)));
                        // Checked per case: if the session stops being LIVE part-way, the loop
                        // returns and the remaining cases are not sent.
                        if (sessionState != LorrinoSessionState.LIVE) {
                            Log.e(TAG, "sendCasesToServer failed: active session is not live");
                            return;
                        }

                        Call<SyncRequestResponse> call = lorrinoApiService.defineCase(caseToDefine);
                        call.enqueue(defineCaseCallback);
                    }
                }
            }

        }
    }

    /**
     * Mirrors sendCasesToServer for dynamic objects: one request per stored object, carrying its
     * name, the type's server code and the default value; defineDynamicObjectCallback removes
     * confirmed names.
     */
    private void sendDynamicObjectsToServer() {
        if (inProduction || isOfflineMode) {
            return;
        }

        if (DEBUG_LOG) {
            Log.d(TAG, "in sendDynamicObjectsToServer");
        }

        dObjectsQueue = dataStorage.retrieveDynamicObjects();
        if (dObjectsQueue != null) {
            synchronized (dObjectsQueue) {
                if (dObjectsQueue != null && !dObjectsQueue.isEmpty()) {
                    for (String key : dObjectsQueue.keySet()) {
                        if (sessionState != LorrinoSessionState.LIVE) {
                            Log.e(TAG, "sendDynamicObjectsToServer failed: active session is not live");
                            return;
                        }

                        DynamicObjectBody dynamicObjectBody = new DynamicObjectBody(dataStorage.getSessionId(),
                                dObjectsQueue.get(key).getName(),
                                dObjectsQueue.get(key).getType().getLorrinoDObjType(),
                                dObjectsQueue.get(key).getDefaultValue());

                        Call<SyncRequestResponse> call = lorrinoApiService.defineDynamicObject(dynamicObjectBody);
                        call.enqueue(defineDynamicObjectCallback);
                    }
                }
            }
        }
    }

    /**
     * Unlike cases and dynamic objects, all stored actions go in a single batched request tied to
     * the session id.
     */
    private void sendActionsToServer() {
        if (inProduction || isOfflineMode) {
            return;
        }

        if (DEBUG_LOG) {
            Log.d(TAG, "in sendActionsToServer");
        }

        actionsQueue = dataStorage.retrieveActions();
        if (actionsQueue != null) {
            synchronized (actionsQueue) {
                if (actionsQueue != null && !actionsQueue.isEmpty()) {
                    if (sessionState != LorrinoSessionState.LIVE) {
                        Log.e(TAG, "sendDynamicObjectsToServer failed: active session is not live");
                        return;
                    }

                    ActionsBody actionsBody = new ActionsBody(dataStorage.getSessionId(), actionsQueue);
                    Call<DefineMomentsResponse> call = lorrinoApiService.defineActions(actionsBody);
                    call.enqueue(defineActionCallback);
                }
            }
        }
    }

    /**
     * Moments are sent in one batch; besides the LIVE check it needs session params, and an empty
     * or missing list sends nothing.
     */
    private void sendMomentsToServer() {
        if (inProduction || isOfflineMode) {
            return;
        }

        if (DEBUG_LOG) {
            Log.d(TAG, "in sendMomentsToServer");
        }

        momentsQueue = dataStorage.retrieveMoments();
        if (momentsQueue != null) {
            synchronized (momentsQueue) {
                if (momentsQueue != null && !momentsQueue.isEmpty()) {
                    if (sessionState != LorrinoSessionState.LIVE) {
                        Log.e(TAG, "sendMomentsToServer failed: active session is not live");
                    } else if (sessionParams == null) {
                        Log.e(TAG, "Failed to send moments to server: session params are not initialized");
                    } else {
                        Call<DefineMomentsResponse> call = lorrinoApiService.defineMoments(new MomentsBody(dataStorage.getSessionId(), momentsQueue));
                        call.enqueue(defineMomentCallback);
                    }
                }
            }
        }
    }

    /**
     * Method to define case.
     * Cases can't be defined after a session was synced.
     *
     * @param caseName       A unique case name
     * @param numberOfStates Number of states applied for the case
     */
    private void defineCase(@NonNull String caseName, int numberOfStates) {
        // Rejected once the session has synced. A name already stored with a different state
        // count, or any definition in offline mode, is also recorded in the ignore list, which
        // makes getIndexForCase return 0; the case is still stored with the new count. Example:
        // "hdr" defined with 3 states, then again with 2, ends up ignored and stored with 2.
        if (caseName == null) {
            Log.e(TAG, "defineCase failed: caseName cannot be null");
        } else if (numberOfStates < 2) {
            Log.e(TAG, "defineCase failed: define a case with less than 2 states is pointless");
        } else if (synced) {
            Log.e(TAG, "defineCase failed: can't define case after starting a session.");
        } else {
            if (DEBUG_LOG) {
                Log.d(TAG, "in defineCase with name: " + caseName);
            }
            int currCasenumberOfStates = dataStorage.getNumberOfStatesForCase(caseName);

            if ((currCasenumberOfStates != -1 && currCasenumberOfStates != numberOfStates) || isOfflineMode) {
                //case redefined with different number of states, or offline mode
                dataStorage.addIgnoredCase(caseName, numberOfStates);
                Log.e(TAG, "defineCase ignore." + caseName + "case redefined with different number of states and will be ignored in this session.");
            }
            dataStorage.addCase(caseName, numberOfStates);
        }
    }

    /**
     * Calling this method will also update the server about
     * visiting the case and will return the state index
     */
    public synchronized int stateIndexForCaseWithVisit(@NonNull String caseName) {
        // Returns -1 when any guard fails. Otherwise the index from getIndexForCase is returned
        // right away, and the visit is sent only when a service exists, so offline mode still
        // answers without contacting the server.
        int index = -1;
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: caseName must be not null");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: no observers registered. Use Observable#addObserver()");
        } else if (!synced) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: can't define states before starting a session. Use the 'startSession' first.");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: active session is not live");
        } else {
            index = getIndexForCase(caseName);
            // The visit carries the same index the caller receives, including -1 for a case the
            // server did not select.
            VisitBody visitBody = new VisitBody(dataStorage.getSessionId(), caseName, String.valueOf(index));
            if (lorrinoApiService != null) {
                Call<SyncRequestResponse> call = lorrinoApiService.visitCase(visitBody);
                call.enqueue(visitCaseCallback);
            } else {
                Log.d(TAG, "stateIndexForCaseWithVisit network call cannot be done: Lorrino® is in offline mode");
            }
        }
        return index;
    }

    /**
     * Calling this method will not update the server and will return the state index
     * <br>
     * It only returns the value if the session is already active
     * and the data is already fetched from the server
     *
     * @param caseName Name of the case
     */
    public synchronized int stateIndexForCaseWithoutVisit(@NonNull String caseName) {
        // Same lookup as the visiting variant but with no observer check and no request.
        int index = -1;
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: caseName must be not null");
        } else if (!synced) {
            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: can't define states before starting a session. Use the 'startSession' first.");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: Active session is not live");
        } else {
            index = getIndexForCase(caseName);
        }
        return index;
    }

    /**
     * This method will update the server about visiting the case
     */
    public synchronized void visitCase(@NonNull String caseName) {
        // Unlike stateIndexForCaseWithVisit, it requires the case to be defined in storage before
        // sending, so no visit goes out for an unknown name.
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "visitCase failed: caseName must be not null");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "visitCase failed: no observers registered. Use Observable#addObserver()");
        } else if (!synced) {
            Log.e(TAG, "visitCase failed: can't visit before starting a session. Use the 'startSession' first.");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "visitCase failed: active session is not live");
        } else {
            boolean isCaseDefined = dataStorage.isCaseDefined(caseName);
            if (!isCaseDefined) {
                Log.e(TAG, "visitCase failed: can't call 'visitCase' before define. Use the 'defineCase' first." + caseName);
            } else {
                // getIndexForCase yields -1, 0 or the server-selected state, sent as a string.
                String index = String.valueOf(getIndexForCase(caseName));
                VisitBody visitBody = new VisitBody(dataStorage.getSessionId(), caseName, String.valueOf(index));
                if (lorrinoApiService != null) {
                    Call<SyncRequestResponse> call = lorrinoApiService.visitCase(visitBody);
                    call.enqueue(visitCaseCallback);
                } else {
                    Log.d(TAG, "visitCase network call cannot be done: Lorrino® is in offline mode");
                }
            }
        }
    }

    /**
     * This method will update the server that the end user has
     * reached your desired goal of the test
     *
     * @param caseName Name of the case or dynamic object
     */
    public synchronized void goalReached(@NonNull String caseName) {
        // Accepts either a case or a dynamic-object name; when both exist the case index is used.
        // A dynamic object without a server selection sends a null index.
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "goalReached failed: caseName must be not null");
        } else if (!synced) {
            Log.e(TAG, "goalReached failed: can't reach goal before starting a session. Use the 'startSession' first.");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "goalReached failed: no observers registered. Use Observable#addObserver()");
        } else {
            boolean isCaseDefined = dataStorage.isCaseDefined(caseName);
            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(caseName);

            if (!isCaseDefined && !isDynamicObjDefined) {
                Log.e(TAG, "goalReached failed: can't call 'goalReached' before define. Use the 'define' methods first." + caseName);
            } else if (sessionState != LorrinoSessionState.LIVE) {
                Log.e(TAG, "goalReached failed: can't update servert about 'Goal Reached' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
            } else {
                String index;
                if (isCaseDefined) {
                    index = String.valueOf(getIndexForCase(caseName));
                } else {
                    index = getIndexForDynamicObject(caseName);
                }
                VisitBody visitBody = new VisitBody(dataStorage.getSessionId(), caseName, index);
                if (lorrinoApiService != null) {
                    Call<SyncRequestResponse> call = lorrinoApiService.goalReached(visitBody);
                    call.enqueue(goalReachedCallback);
                } else {
                    Log.d(TAG, "goalReached network call cannot be done: Lorrino® is in offline mode");
                }
            }
        }
    }

    /**
     * Goal variant for moments: the name must be a stored moment, and its index comes from the
     * moments list of the stored sync response, null when absent.
     */
    public synchronized void goalReachedForAppTrigger(@NonNull String caseName) {
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "goalReachedForAppTrigger failed: caseName must be not null");
        } else if (!synced) {
            Log.e(TAG, "goalReachedForAppTrigger failed: can't reach goal before starting a session. Use the 'startSession' first.");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "goalReachedForAppTrigger failed: no observers registered. Use Observable#addObserver()");
        } else {
            boolean isMomentDefined = dataStorage.isMomentDefined(caseName);

            if (!isMomentDefined) {
                Log.e(TAG, "goalReachedForAppTrigger failed: can't call 'goalReached' before define. Use the 'define' methods first." + caseName);
            } else if (sessionState != LorrinoSessionState.LIVE) {
                Log.e(TAG, "goalReachedForAppTrigger: can't update servert about 'Goal Reached' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
            } else {
                String index = getIndexForMoment(caseName);
                VisitBody visitBody = new VisitBody(dataStorage.getSessionId(), caseName, index);
                if (lorrinoApiService != null) {
                    Call<SyncRequestResponse> call = lorrinoApiService.goalReached(visitBody);
                    call.enqueue(goalReachedCallback);
                } else {
                    Log.d(TAG, "goalReachedForAppTrigger network call cannot be done: Lorrino® is in offline mode");
                }

            }
        }
    }

    /**
     * Returns -1 for an undefined case, 0 for an ignored case or offline mode, and otherwise the
     * server-selected state. Example: a selection of {"hdr": "2"} gives 2, and a case missing from
     * that map stays -1. A non-numeric selection makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int getIndexForCase(String caseName) {
        int index = -1;
        int numberOfStatesPerCase = dataStorage.getNumberOfStatesForCase(caseName);
        if (numberOfStatesPerCase == -1) {
            Log.e(TAG, "stateIndexForCase failed: case is not defined. Use Lorrino#defineCase() first");
        } else {
            //case ignored
            if (dataStorage.isCaseInIgnoreList(caseName) || isOfflineMode) {
                index = 0;
            }
            // The stored sync response is read even when the index is already 0, so a response
            // must have been saved; the public callers require synced first.
            SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();
            Map<String, String> selectedValuePerCases = syncResponse.selectedStatePerCase;

            if (index == -1 && selectedValuePerCases.containsKey(caseName)) {
                index = Integer.valueOf(selectedValuePerCases.get(caseName));
            }
        }
        return index;
    }

    /**
     * Element 0 of the server's list for a dynamic object is its index and element 1 its value
     * (see valueForDynamicObject). Element 0 is cast to String, so a non-string entry throws
     * ClassCastException; a name without a server entry gives null.
     */
    private String getIndexForDynamicObject(String name) {
        SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();
        Map<String, List<Object>> selectedValuePerDObj = syncResponse.selectedValuePerDObj;
        String index = selectedValuePerDObj.containsKey(name) ? (String) selectedValuePerDObj.get(name).get(0) : null;
        return index;
    }

    /**
     * Linear scan of the stored sync response's moments; the first name match wins and no match
     * returns null.
     */
    private String getIndexForMoment(String name) {
        SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();
        List<Moment> moments = syncResponse.moments;
        for (Moment m : moments) {
            if (name.equals(m.name)) {
                return m.index;
            }
        }
        return null;
    }

    /**
     * Method to define dynamic object for the end user
     * <br>
     * Dynamic objects can't be defined once the session is live
     * and can't be redefined once defined.
     *
     * @param dObjName   — Name of the dynamic object.
     * @param type       — Type of the object
     * @param defaultVal — Value to set if there is no server response
     */
    private synchronized void defineDynamicObject(@NonNull String dObjName, @NonNull LorrinoDObjType type, @NonNull Object defaultVal) {
        if (dObjName == null || dObjName.length() == 0) {
            Log.e(TAG, "defineDynamicObject failed: dObjName must be not null");
        } else if (type == LorrinoDObjType.NONE) {
            Log.e(TAG, "defineDynamicObject failed: define a dynamic object without type is pointless");
        } else if (defaultVal == null) {
            Log.e(TAG, "defineDynamicObject failed: can't Define a dynamic object without default value.");
        } else if (!Utils.isValueMatchDObjType(defaultVal, type)) {
            Log.e(TAG, "defineDynamicObject failed: " + dObjName + ") Default value not matching type.");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "defineDynamicObject failed: " + dObjName + ") No observers registered. Use Observable#addObserver().");
        } else if (sessionState == LorrinoSessionState.LIVE) {
            Log.e(TAG, "Define dynamic object failed: (" + dObjName + "). Can't define dynamic object after starting a session. Use the 'startSession' first.");
        } else if (dataStorage.isDynamicObjectDefined(dObjName)) {
            Log.e(TAG, "defineDynamicObject: ignore define (" + dObjName + "). dynamic object is defined.");
        } else {
            dataStorage.addDynamicObject(dObjName, type, defaultVal);
        }
    }

    /**
     * This method will return the value of the defined dynamic object
     * with the given <b>name</b>: the server value if there is one,
     * the default value otherwise.
     * <br>
     * The server is updated about the visit automatically with no additional call.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Object valueForDynamicObject(@NonNull String name) {
        // Sends the visit first, then returns element 1 of the server's list when it is non-null,
        // otherwise the stored default, passed through Utils.convertToDOType with the object.
        // Example: default 10 with a server list of ["1", "25"] converts "25"; with no entry the
        // default 10 is converted. Returns null when any guard fails.
        Object result = null;
        // This note is logged on every call, regardless of DEBUG_LOG.
        Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive type you will get it's object representation back");
        if (name == null || name.isEmpty()) {
            Log.e(TAG, "valueForDynamicObject is failed. name must be not null");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "valueForDynamicObject failed: no observers registered. Use Observable#addObserver()");
        } else if (!synced) {
            Log.e(TAG, "valueForDynamicObject failed: can't define values before starting a session. Use the 'startSession' first.");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "valueForDynamicObject failed: active session is not live");
        } else if (!dataStorage.isDynamicObjectDefined(name)) {
            Log.e(TAG, "valueForDynamicObject failed: dynamic object is not defined");
        } else {
            Map<String, LorrinoDynamicObject> dObjects = dataStorage.retrieveDynamicObjects();
            LorrinoDynamicObject dObj = dObjects.get(name);

            // The visit is enqueued before the value is read, so the server hears about it even if
            // the caller ignores the result.
            visitDynamicObject(dObj);

            Object value = dObj.getDefaultValue();
            SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();
            Map<String, List<Object>> selectedValuePerDObj = syncResponse.selectedValuePerDObj;
            Object serverValue = selectedValuePerDObj.containsKey(name) ? selectedValuePerDObj.get(name).get(1) : null;

            if (serverValue != null) {
                value = serverValue;
            }
            result = Utils.convertToDOType(dObj, value);
        }
        return result;
    }

    /**
     * <b>Does not visit the dynamic object.</b>
     * <p><br>
     * Returns the last fetched value of the defined dynamic object with the given
     * <b>name</b>, or its default value if the server has none.
     * <br>
     * Use visitDynamicObject() if the server needs to be updated about the visit.
     *
     * @param name dynamic object name
     */
    public synchronized Object valueForDynamicObjectWithoutVisit(@NonNull String name) {
        // Has no observer or LIVE check, and a missing sync response is treated as an empty map,
        // so the default value comes back whenever the server has no entry.
        Object result = null;
        if (name == null || name.isEmpty()) {
            Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: name must be not null");
        } else if (!synced) {
            Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: can't define values before starting a session. Use the 'startSession' first.");
        } else if (!dataStorage.isDynamicObjectDefined(name)) {
            Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: dynamic object is not defined");
        } else {
            Map<String, LorrinoDynamicObject> dObjects = dataStorage.retrieveDynamicObjects();
            LorrinoDynamicObject dObj = dObjects.get(name);
            Object value = dObj.getDefaultValue();

            SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();
            Map<String, List<Object>> selectedValuePerDObj = syncResponse == null ? new HashMap<String, List<Object>>() : syncResponse.selectedValuePerDObj;
            Object serverValue = selectedValuePerDObj.containsKey(name) ? selectedValuePerDObj.get(name).get(1) : null;

            if (serverValue != null) {
                value = serverValue;
            }
            result = Utils.convertToDOType(dObj, value);
        }
        return result;
    }

    /**
     * Call this method for visiting a dynamic object
     *
     * @param name dynamic object name
     */
    public synchronized void visitDynamicObject(@NonNull String name) {
        // Public entry that runs the session guards, then delegates to the private overload below.
        if (countObservers() <= 0) {
            Log.e(TAG, "visitDynamicObject failed: no observers registered. Use Observable#addObserver()");
        } else if (!synced) {
            Log.e(TAG, "visitDynamicObject failed: Use the 'startSession' first.");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "visitDynamicObject failed: active session is not live");
        } else if (!dataStorage.isDynamicObjectDefined(name)) {
            Log.e(TAG, "visitDynamicObject failed: dynamic object is not defined");
        } else {
            Map<String, LorrinoDynamicObject> dObjects = dataStorage.retrieveDynamicObjects();
            LorrinoDynamicObject dObj = dObjects.get(name);
            visitDynamicObject(dObj);
        }
    }

    /**
     * Performs no guards itself; the visit goes through the case-visit endpoint with the index
     * from getIndexForDynamicObject, which may be null.
     */
    private void visitDynamicObject(LorrinoDynamicObject dObj) {
        String index = getIndexForDynamicObject(dObj.getName());

        VisitBody visitBody = new VisitBody(dataStorage.getSessionId(), dObj.getName(), index);
        if (lorrinoApiService != null) {
            Call<SyncRequestResponse> call = lorrinoApiService.visitCase(visitBody);
            call.enqueue(visitCaseCallback);
        } else {
            Log.d(TAG, "visitDynamicObject network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Computes the index the same way goalReached does, captures the screen through Utils, and
     * uploads it as a multipart request of image, session id, name, index and a fixed "YES" flag.
     */
    public synchronized void takeSnapShot(@NonNull final String caseName) {
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "takeSnapShot failed: caseName must be not null");
        } else if (!synced) {
            Log.e(TAG, "takeSnapShot failed: can't define states before starting a session. Use the 'startSession' first.");
        } else if (countObservers() <= 0) {
            Log.e(TAG, "takeSnapShot failed: no observers registered. Use Observable#addObserver()");
        } else if (activity == null) {
            Log.e(TAG, "Activity instance is null. Call getInstance first");
        } else {
            boolean isCaseDefined = dataStorage.isCaseDefined(caseName);
            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(caseName);

            if (!isCaseDefined && !isDynamicObjDefined) {
                Log.e(TAG, "takeSnapShot failed: can't call 'takeSnapShot' before define. Use the 'defineCase' first." + caseName);
            } else if (sessionState != LorrinoSessionState.LIVE) {
                Log.e(TAG, "Can't update server about 'takeSnapShot' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
            } else {
                String index;
                if (isCaseDefined) {
                    index = String.valueOf(getIndexForCase(caseName));
                } else {
                    index = getIndexForDynamicObject(caseName);
                }
                try {
                    // The screenshot is taken before the offline check, so offline mode still
                    // captures it but sends nothing.
                    final File snapshot = Utils.takeScreenshot(activity);
                    if (lorrinoApiService != null) {
                        RequestBody imagePart = RequestBody.create(MediaType.parse("image/*"), snapshot);
                        Call<SyncRequestResponse> call = lorrinoApiService.takeSnapShot(imagePart,
                                RequestBody.create(MediaType.parse("text/plain"), dataStorage.getSessionId()),
                                RequestBody.create(MediaType.parse("text/plain"), caseName),
                                RequestBody.create(MediaType.parse("text/plain"), String.valueOf(index)),
                                RequestBody.create(MediaType.parse("text/plain"), "YES")
                        );
                        call.enqueue(takeSnaphotCallback);
                    } else {
                        Log.d(TAG, "takeSnapShot network call cannot be done: Lorrino® is in offline mode");
                    }
                } catch (IOException e) {
                    // A failed capture is only logged; no observer notification is sent.
                    Log.e(TAG, "Failed to take a snapshot");
                }
            }
        }
    }

    /**
     * Update the server about the eventName
     */
    public void event(@NonNull String eventName) {
        // Shorthand for an event with no attributes.
        if (DEBUG_LOG) {
            Log.d(TAG, "In event()");
        }

        eventWithAttributes(eventName, null);
    }

    /**
     * Update the server about the eventName with some built-in attributes
     */
    public void eventWithAttributes(@NonNull String eventName, Map eventAttributes) {
        // This trace appears only when attributes are present and DEBUG_LOG is on.
        if (eventAttributes != null && eventAttributes.size() > 0) {
            if (DEBUG_LOG) {
                Log.d(TAG, "In eventWithAttributes()");
            }
        }

        // Unlike the case calls, this only checks the name and the LIVE state, not the synced flag
        // or observers.
        if (eventName == null || eventName.isEmpty()) {
            Log.e(TAG, "eventWithAttributes failed: event name is null or empty");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "eventWithAttributes failed: cannot make this call without a sessionID." +
                    "Please call startSesssion first");
        } else {
            EventBody eventBody = new EventBody(dataStorage.getSessionId(), eventName, eventAttributes);
            if (lorrinoApiService != null) {
                Call<SyncRequestResponse> call = lorrinoApiService.event(eventBody);
                call.enqueue(eventCallback);
            } else {
                Log.d(TAG, "eventWithAttributes network call cannot be done: Lorrino® is in offline mode");
            }
        }
    }

    /**
     * Update the server about the information form the user
     */
    public void shareUserInfo(Map userInfo) {
        // Sends the given map with the session id; a null or empty map is rejected and its
        // response replaces the stored sync response (see shareUserInfoCallback).
        if (DEBUG_LOG) {
            Log.d(TAG, "In shareUserInfo()");
        }

        if (userInfo == null || userInfo.isEmpty()) {
            Log.e(TAG, "shareUserInfo failed: userInfo is null or empty");
        } else if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "shareUserInfo failed: cannot make this call without a sessionID." +
                    "Please call startSesssion first");
        } else {
            ShareUserInfoBody shareUserInfoBody = new ShareUserInfoBody(dataStorage.getSessionId(), userInfo);
            if (lorrinoApiService != null) {
                Call<SyncRequestResponse> call = lorrinoApiService.shareUserInfo(shareUserInfoBody);
                call.enqueue(shareUserInfoCallback);
            } else {
                Log.d(TAG, "shareUserInfo network call cannot be done: Lorrino® is in offline mode");
            }

        }
    }

    /**
     * Reports that an experience was shown, using the experience code, type code and type saved by
     * doCheckAfterInit; showExperience calls it right after opening the experience.
     */
    private void visitExp() {
        UserInfoProvider uip = new UserInfoProvider(activity);
        VisitExpBody visitExpBody = new VisitExpBody("Android", API_VERSION,
                apiKey, uip.getVersionName(), uip.getDeviceBrandName(), uip.getDeviceModel(),
                uip.getResolution(), "Android", uip.getSystemVersion(),
                uip.getDeviceId(), appOldVersion, dataStorage.getExpTypeCode(), dataStorage.getExpCode(),
                dataStorage.getExpType(), userEmail);

        if (lorrinoApiService != null) {
            Call<Object> call = lorrinoApiService.visitExp(visitExpBody);
            call.enqueue(visitExpCallback);
        } else {
            Log.d(TAG, "visitExp network call cannot be done: Lorrino® is in offline mode");
        }
    }


    /**
     * Api call <i>(request)</i> for show moment :</br>
     * Method shows the moment immediately.</br>
     * Nothing is shown while the device is in landscape mode.</br>
     *
     * @param name name of the moment
     */

    public void showAppTrigger(@NonNull String name) {
        // Null names and landscape rotation are refused here; showAppTriggerWithContext goes to
        // the private overload directly and so skips both checks.
        if (name == null) {
            Log.e(TAG, "showAppTrigger failed: moment name is null");
            return;
        }

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");
            return;
        }
        showAppTrigger(name, null);
    }

    /**
     * Api call <i>(request)</i> for show moment with runtime context :</br>
     * Method shows the moment immediately.</br>
     * The runtime context is a set of key-value pairs passed to the moment.</br>
     */
    public void showAppTriggerWithContext(@NonNull String name, Map<String, Object> context) {
        showAppTrigger(name, context);
    }

    /**
     * Shows the "OnBoarding" moment through the public path, regardless of isOnLaunchShownOnce.
     */
    public void relaunchOnLaunch() {
        if (DEBUG_LOG) {
            Log.d(TAG, "In relaunchOnLaunch");
        }

        showAppTrigger("OnBoarding");
    }

    public void endAppTriggerWithCompletion(boolean isCompleted) {
        // Dismisses without a follow-up block.
        endAppTriggerWithCompletionAfterDismissBlock(isCompleted, null);
    }

    public void endAppTriggerWithCompletionAfterDismissBlock(boolean isCompleted, DismissBlock dismissBlock) {
        // The goal is reported before the dialog check, so a completed call still sends a goal
        // whenever a moment is in progress, even if no dialog is showing.
        if (isCompleted && currentMomentInProgress != null) {
            goalReachedForAppTrigger(currentMomentInProgress.name);
        }

        if (currentMomentUtils == null || !currentMomentUtils.isMomentShowing()) {
            Log.e(TAG, "endAppTriggerWithCompletion failed: no moment is currently displayed." +
                    "Please use Lorrino@showAppTrigger first");
        } else {
            // The dismiss block runs immediately after dismissMoment returns.
            currentMomentUtils.dismissMoment();
            if (dismissBlock != null) {
                dismissBlock.perform();
            }
        }
    }

    /**
     * Returns false when another moment is open, no activity is set, the session is not synced
     * despite a stored response, the moment is missing or has show false, the moments list is
     * empty, or the asset file cannot be read. A stored response with offline mode off selects the
     * server path; anything else reads asset JSON.
     */
    private boolean showAppTrigger(String name, Map<String, Object> context) {
        boolean result = true;
        if (currentMomentUtils != null && currentMomentUtils.isMomentShowing()) {
            Log.e(TAG, "Show moment failed: another moment is showing");
            return false;
        } else if (activity == null) {
            Log.e(TAG, "Activity instance is null. Call getInstance first");
            return false;
        }

        // Created on demand because the offline path can reach here before startSession or
        // getExperience has built a client.
        if (restClient == null) {
            restClient = new RestClient(apiKey,
                    sessionParams == null ? 15000 : sessionParams.settings.getConnectionTimeout(),
                    sessionParams == null ? 15000 : sessionParams.settings.getImageDownloadTimeout(),
                    isOfflineMode, activity, isEnableHttps);
        }

        SyncRequestResponse response = dataStorage.retrieveSyncResponse();
        if (response != null && !isOfflineMode) {
            if (!synced) {
                Log.e(TAG, "showAppTrigger failed: cannot show moment before start session");
                return false;
            } else {
                List<Moment> moments = response.moments;
                if (moments != null && !moments.isEmpty()) {
                    // No break: the last moment with a matching name wins. If none matches,
                    // currentMomentInProgress may still hold an earlier moment, so the name is
                    // compared again below.
                    for (Moment m : moments) {
                        if (name.equals(m.name)) {
                            currentMomentInProgress = m;
                        }
                    }

                    if (currentMomentInProgress != null && name.equals(currentMomentInProgress.name)) {
                        if (currentMomentInProgress.show) {
                            if (context != null) {
                                // The runtime context is stored on the moment object itself before
                                // MomentUtils receives both.
                                currentMomentInProgress.context = context;
                            }
                            currentMomentUtils = new MomentUtils(activity, currentMomentInProgress, restClient,
                                    dataStorage.retrieveSyncResponse().serverKnownUserImages, getActions(), context,
                                    momentDismissListener, getThirdPartyAnalytics(), false, appTriggerShowListener);
                            currentMomentUtils.addObserver(momentUtilsObserver);
                            currentMomentUtils.showMoment(name);

                            // The visit name is "name^version": "1" for ordinary moments and the
                            // on-launch version for OnBoarding. Example: on-launch version "2.1"
                            // gives "OnBoarding^2.1", and "Promo" gives "Promo^1";
                            // visitAppTriggerCallback splits on "^" to recover the name.
                            String version = "1";
                            if ("OnBoarding".equalsIgnoreCase(name)) {
                                if (sessionParams != null) {
                                    version = sessionParams.settings.getOnLaunchVersion();
                                } else {
                                    version = "";
                                }
                            }
                            String caseName = name + "^" + version;
                            Call<SyncRequestResponse> call = lorrinoApiService.visitCase(new VisitBody(dataStorage.getSessionId(),
                                    caseName, getIndexForMoment(currentMomentInProgress.name)));
                            call.enqueue(visitAppTriggerCallback);

                        } else {
                            Log.e(TAG, "Moment " + name + " show is false");
                            // Clearing it keeps a moment with show false from being treated as in
                            // progress by endAppTriggerWithCompletion.
                            currentMomentInProgress = null;
                            return false;
                        }
                    } else {
                        Log.e(TAG, "showAppTrigger failed: moment name: " + name + " is not found");
                        result = false;
                    }
                } else {
                    // An empty or missing moments list fails without a log line.
                    return false;
                }
            }
        } else { // offline mode
            // Also reached online when no sync response has been stored yet.
            if (DEBUG_LOG) {
                Log.d(TAG, "showAppTrigger: " + name + " from offline");
            }
            String version = "1";
            if ("OnBoarding".equalsIgnoreCase(name)) {
                if (sessionParams != null) {
                    version = sessionParams.settings.getOnLaunchVersion();
                } else {
                    version = "";
                }
            }
            // Asset name follows the visit-name pattern plus ".json", for example
            // "OnBoarding^1.0.json" when the on-launch version is "1.0".
            String fileName = name + "^" + version + ".json";
            try (InputStream in = activity.getAssets().open(fileName)) {
                if (in != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<SubObject>>() {
                    }.getType();
                    // The file must hold a JSON array of SubObject; an empty array shows nothing,
                    // yet the method still returns true.
                    List<SubObject> subObjects = gson.fromJson(br, type);
                    if (subObjects != null && !subObjects.isEmpty()) {
                        // The synthesized moment always gets version "1.0" and show true;
                        // MomentUtils receives null known images and the offline flag set to true.
                        currentMomentInProgress = new Moment();
                        currentMomentInProgress.name = name;
                        currentMomentInProgress.version = "1.0";
                        currentMomentInProgress.show = true;
                        currentMomentInProgress.subObjects = subObjects;

                        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress, restClient, null, getActions(), context,
                                momentDismissListener, getThirdPartyAnalytics(), true, appTriggerShowListener);
                        currentMomentUtils.addObserver(momentUtilsObserver);
                        currentMomentUtils.showMoment(name);
                    }
                }
            } catch (IOException e) {
                // Any IOException, including a missing asset, ends up here and makes the method
                // return false.
                Log.e(TAG, "Sorry, there is no json with such name: " + fileName);
                result = false;
            }
        }
        return result;
    }

    /**
     * In landscape the experience is dropped: observers get ON_LAUNCH_DISPLAYED false and a normal
     * session starts. Otherwise a moment is built from the experience, opened with the experience
     * observer and expShowListener, marked as shown, reported through visitExp, and followed by
     * startSession.
     */
    private void showExperience(GetExperienceResponse experience) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            Log.e(TAG, "showExperience failed: device is in landscape mode.");
            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            startSession();
            return;
        }

        Moment moment = new Moment();
        moment.name = experience.n;
        moment.show = true;
        moment.subObjects = experience.values;

        // Only the base URL comes from the experience; a KnownImages with an empty cn url
        // completes the structure MomentUtils expects.
        ServerKnownUserImages serverKnownUserImages = new ServerKnownUserImages();
        serverKnownUserImages.baseURL = experience.images != null ? experience.images.baseURL : null;
        KnownImages knownImages = new KnownImages();
        Cn cn = new Cn();
        cn.url = "";
        knownImages.cn = cn;
        serverKnownUserImages.knownImages = knownImages;

        currentMomentInProgress = moment;
        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress, restClient,
                serverKnownUserImages, getActions(), null, momentDismissListener, getThirdPartyAnalytics(), false, expShowListener);
        currentMomentUtils.addObserver(momentUtilsExpObserver);
        currentMomentUtils.showMoment(experience.n);

        // Set before startSession so any later doCheckAfterInit goes straight to the session
        // branch instead of fetching another experience.
        isExperienceShown = true;
        visitExp();
        //DO START SESSION
        startSession();
    }

    /**
     * Routes MomentUtils responses: context is forwarded to app observers, goal and event requests
     * are sent on, and launch requests queue another moment. Any other type is ignored.
     */
    private Observer momentUtilsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof MomentUtils && data instanceof LorrinoResponse) {
                LorrinoResponse response = (LorrinoResponse) data;
                switch (response.getType()) {
                    case RETURN_CONTEXT:
                        notifyObservers(LorrinoResponseType.RETURN_CONTEXT, "Return moment context", null, response.getAdditionalData());
                        break;
                    case CALL_GOAL_REACHED:
                        String momentName = (String) response.getAdditionalData();
                        goalReachedForAppTrigger(momentName);
                        break;
                    case EVENT:
                        String eventName = (String) response.getAdditionalData();
                        event(eventName);
                        break;
                    case LAUNCH_MOMENT:
                        String momentToLaunchName = (String) response.getAdditionalData();
                        showMomentFromAction(momentToLaunchName);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Experience moments forward nothing to the app; every response type lands in the default
     * branch.
     */
    private Observer momentUtilsExpObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof MomentUtils && data instanceof LorrinoResponse) {
                LorrinoResponse response = (LorrinoResponse) data;
                switch (response.getType()) {
                    // no response types are handled for experiences
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Same routing as momentUtilsObserver minus context forwarding, plus SHOW_FAQ, which notifies
     * app observers and then falls through into the default branch, which only breaks.
     */
    private Observer faqUtilsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof FAQUtils && data instanceof LorrinoResponse) {
                LorrinoResponse response = (LorrinoResponse) data;
                switch (response.getType()) {
                    case CALL_GOAL_REACHED:
                        String momentName = (String) response.getAdditionalData();
                        goalReachedForAppTrigger(momentName);
                        break;
                    case EVENT:
                        String eventName = (String) response.getAdditionalData();
                        event(eventName);
                        break;
                    case LAUNCH_MOMENT:
                        String momentToLaunchName = (String) response.getAdditionalData();
                        showMomentFromAction(momentToLaunchName);
                        break;
                    case SHOW_FAQ:
                        notifyObservers(LorrinoResponseType.SHOW_FAQ, "FAQ dialog was shown", null, true);
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Looks the name up among stored moment definitions, not the sync response, keeping the last
     * match. With a moment open, it dismisses it and momentDismissListener opens the queued one;
     * otherwise it shows the moment directly.
     */
    private void showMomentFromAction(String momentToLaunchName) {
        List<LorrinoMoment> moments = dataStorage.retrieveMoments();
        if (moments != null && !moments.isEmpty()) {
            for (LorrinoMoment m : moments) {
                if (momentToLaunchName.equals(m.getName())) {
                    momentOnAction = m;
                }
            }
        }
        if (momentOnAction != null) {
            // the moment is launched from the dismiss listener once the current one is closed
            if (currentMomentUtils != null) {
                currentMomentUtils.dismissMoment();
            } else {
                showAppTrigger(momentToLaunchName);
            }
        } else {
            Log.e(TAG, "Launch moment failed: no moment defined with name: " + momentToLaunchName);
        }
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing unless the changed
     * flag is set; it clears the flag after delivering.
     */
    private void notifyObservers(LorrinoResponseType type, String description, String error, Object data) {
        setChanged();
        notifyObservers(new LorrinoResponse(type, description, error, data));
    }

    // ======================================
    // ===============BLOCKS=================
    // ======================================

    /**
     * On app trigger displayed
     */
    private DialogInterface.OnShowListener appTriggerShowListener = new DialogInterface.OnShowListener() {
        // Fires ON_LAUNCH_DISPLAYED true only for the first moment dialog shown by this singleton,
        // whichever moment that is.
        @Override
        public void onShow(DialogInterface dialogInterface) {
            if (!isOnLaunchShownOnce) {
                isOnLaunchShownOnce = true;
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, true);
            }
        }
    };

    /**
     * Unlike appTriggerShowListener, this reports ON_LAUNCH_DISPLAYED true every time an
     * experience dialog appears.
     */
    private DialogInterface.OnShowListener expShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, true);
        }
    };

    /**
     * Clears the current moment before opening the queued one, because showAppTrigger refuses
     * while currentMomentUtils reports a moment showing. The queued moment is cleared after the
     * show call.
     */
    private DialogInterface.OnDismissListener momentDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (currentMomentInProgress != null) {
                Log.d(TAG, "App trigger: " + currentMomentInProgress.name + " was closed");
                currentMomentInProgress = null;
                currentMomentUtils = null;
                if (momentOnAction != null) {
                    showAppTrigger(momentOnAction.getName());
                    momentOnAction = null;
                }
            }
        }
    };

    /**
     * Dropping faqUtils here is what lets showFAQ accept the next request.
     */
    private DialogInterface.OnDismissListener faqDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (faqUtils != null) {
                Log.d(TAG, "FAQ was closed");
                faqUtils = null;
            }
        }
    };

    /**
     * The body falls back to the current version when no old version was saved, and the current
     * version is saved before the request. Each call builds a new RestClient; offline mode skips
     * the fetch and starts the session directly, while online results go to getExperienceCallback.
     */
    private void getExperience(UserInfoProvider uip, String expID, int expType) {
        GetExperienceBody getExperienceBody = new GetExperienceBody(
                "Android", API_VERSION, apiKey, uip.getVersionName(),
                uip.getDeviceBrandName(), uip.getDeviceModel(), uip.getResolution(),
                "Android", uip.getSystemVersion(), uip.getDeviceId(),
                appOldVersion == null ? uip.getVersionName() : appOldVersion,
                expID, expType, getThirdPartyAnalyticsForGetExperience(), actions, userEmail);

        uip.saveOldVersion();
        restClient = new RestClient(apiKey,
                sessionParams == null ? 15000 : sessionParams.settings.getConnectionTimeout(),
                sessionParams == null ? 15000 : sessionParams.settings.getImageDownloadTimeout(),
                isOfflineMode, activity, isEnableHttps);
        lorrinoApiService = restClient.getLorrinoApiService();
        if (lorrinoApiService == null) {
            Log.d(TAG, "getExperience network call cannot be done: Lorrino® is in offline mode");
            startSession();
            return;
        }

        Call<GetExperienceResponse> call = lorrinoApiService.getExperience(getExperienceBody);
        call.enqueue(getExperienceCallback);
    }

    /**
     * Builds a name-to-show map from the response's moments, where a repeated name keeps its last
     * value; an empty or missing list sends no notification.
     */
    private void notifyAboutAppTriggers(SyncRequestResponse response) {
        List<Moment> moments = response.moments;
        if (moments != null && !moments.isEmpty()) {
            Map<String, Boolean> appTriggersShowValues = new HashMap<>();
            for (Moment m : moments) {
                appTriggersShowValues.put(m.name, m.show);
            }
            notifyObservers(LorrinoResponseType.APP_TRIGGERS_DEFINED, "All defined app triggers with their 'show' values", null, appTriggersShowValues);
        }
    }

    /**
     * Api call <i>(request)</i> for show FAQ :</br>
     * Method shows the FAQ.</br>
     * The method does nothing while an FAQ is already showing.</br>
     * <p/>
     *
     * @param faqCode code of the FAQ to show
     */
    public void showFAQ(String faqCode) {
        // Runs in two steps: the FAQ list is fetched first, then getFAQCallback requests one
        // experience per entry, and the FAQ opens only after all of them have arrived.
        if (faqCode == null || faqCode.isEmpty()) {
            Log.e(TAG, "showFAQ failed: faqCode is null or empty");
            return;
        } else if (faqUtils != null) {
            Log.e(TAG, "showFAQ failed: current FAQ is showing");
            return;
        }

        UserInfoProvider uip = new UserInfoProvider(activity);
        GetFAQBody getFAQBody = new GetFAQBody(
                "Android", API_VERSION, apiKey, uip.getVersionName(),
                uip.getDeviceBrandName(), uip.getDeviceModel(), uip.getResolution(),
                "Android", uip.getSystemVersion(), uip.getDeviceId(),
                appOldVersion == null ? uip.getVersionName() : appOldVersion, faqCode);

        uip.saveOldVersion();
        restClient = new RestClient(apiKey,
                sessionParams == null ? 15000 : sessionParams.settings.getConnectionTimeout(),
                sessionParams == null ? 15000 : sessionParams.settings.getImageDownloadTimeout(),
                isOfflineMode, activity, isEnableHttps);
        lorrinoApiService = restClient.getLorrinoApiService();
        if (lorrinoApiService == null) {
            // Offline mode ends the request silently, with no observer notification.
            Log.d(TAG, "getExperience network call cannot be done: Lorrino® is in offline mode");
            return;
        }

        Call<GetFAQResponse> call = lorrinoApiService.getFAQ(getFAQBody);
        call.enqueue(getFAQCallback);
    }

    /**
     * Builds the same body as getExperience, but its results go to the FAQ callback, and offline
     * mode just returns without starting a session.
     */
    private void getExperienceForFAQ(UserInfoProvider uip, String expID, int expType) {
        GetExperienceBody getExperienceBody = new GetExperienceBody(
                "Android", API_VERSION, apiKey, uip.getVersionName(),
                uip.getDeviceBrandName(), uip.getDeviceModel(), uip.getResolution(),
                "Android", uip.getSystemVersion(), uip.getDeviceId(),
                appOldVersion == null ? uip.getVersionName() : appOldVersion,
                expID, expType, getThirdPartyAnalyticsForGetExperience(), actions, userEmail);

        uip.saveOldVersion();
        restClient = new RestClient(apiKey,
                sessionParams == null ? 15000 : sessionParams.settings.getConnectionTimeout(),
                sessionParams == null ? 15000 : sessionParams.settings.getImageDownloadTimeout(),
                isOfflineMode, activity, isEnableHttps);
        lorrinoApiService = restClient.getLorrinoApiService();
        if (lorrinoApiService == null) {
            Log.d(TAG, "getExperience network call cannot be done: Lorrino® is in offline mode");
            return;
        }

        Call<GetExperienceResponse> call = lorrinoApiService.getExperience(getExperienceBody);
        call.enqueue(getExperienceForFAQCallback);
    }

    /**
     * Serializes the already-sent request body into a buffer and parses it as CaseBody; any
     * exception, including an unreadable body, yields null.
     */
    private String getCaseNameFromRequest(RequestBody body) {
        String caseName = null;
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
            String str = buffer.readUtf8();
            Gson gson = new Gson();
            CaseBody cb = gson.fromJson(str, CaseBody.class);
            caseName = cb.getCaseName();
        } catch (Exception e) {
            Log.e(TAG, "Cannot get case name from request");
            caseName = null;
        }
        return caseName;
    }

    /**
     * Same technique as getCaseNameFromRequest, parsing the body as DynamicObjectBody.
     */
    private String getDObjNameFromRequest(RequestBody body) {
        String dObjName = null;
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
            String str = buffer.readUtf8();
            Gson gson = new Gson();
            DynamicObjectBody dob = gson.fromJson(str, DynamicObjectBody.class);
            dObjName = dob.getdObjName();
        } catch (Exception e) {
            Log.e(TAG, "Cannot get dynamic object name from request");
            dObjName = null;
        }
        return dObjName;
    }

    /**
     * Skipped when on-launch is disabled in the settings or a moment has already been shown.
     * Landscape or a failed show notifies ON_LAUNCH_DISPLAYED false; success is reported by
     * appTriggerShowListener when the dialog appears. Session params are dereferenced, which
     * startSession's guard ensures on its paths.
     */
    private void showOnLaunch() {
        if (!sessionParams.settings.isDisabledOnLaunch() && !isOnLaunchShownOnce) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            } else {
                if (!showAppTrigger("OnBoarding", null)) {
                    notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
                }
            }
        }
    }

    /**
     * Switches both the settings and this class into offline mode for the rest of the process, so
     * the onboarding comes from assets and later definition uploads return early.
     */
    private void showOnLaunchOnTimeout() {
        if (!sessionParams.settings.isOnTimeoutDisableOnLaunch() && !isOnLaunchShownOnce) {
            sessionParams.settings.setOfflineMode(true);
            isOfflineMode = true;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            } else {
                if (!showAppTrigger("OnBoarding", null)) {
                    notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
                }
            }
        }
    }


    // ============================================
    // ===============GETTERS-SETTERS==============
    // ============================================

    private Map<String, LorrinoBlock> getThirdPartyAnalytics() {
        return thirdPartyAnalytics;
    }

    /**
     * Accepted only before the session starts; registering the same name again replaces its block.
     */
    public void setThirdPartyAnalytics(@NonNull String name, @NonNull LorrinoBlock lorrinoBlock) {
        if (name == null || name.length() == 0) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. name must be not null");
        } else if (lorrinoBlock == null) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. lorrinoBlock must be not null");
        } else if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. should be set before session started");
        } else {
            if (thirdPartyAnalytics == null) {
                thirdPartyAnalytics = new HashMap<>();
            }
            thirdPartyAnalytics.put(name, lorrinoBlock);
        }
    }

    /**
     * Accepted only in PRESYNC. Names already defined in DataStorage are skipped with a log line,
     * so the in-memory list gains only new actions, each also written to storage.
     */
    public void addActions(LorrinoAction... actions) {
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "addActions is failed. should be added before session started");
        } else if (actions != null && actions.length > 0) {
            if (this.actions == null) {
                this.actions = new ArrayList<>();
            }
            for (int i = 0; i < actions.length; i++) {
                if (dataStorage.isActionDefined(actions[i].getName())) {
                    Log.e(TAG, "Ignore define (" + actions[i].getName() + "). action is defined.");
                    continue;
                } else {
                    this.actions.add(actions[i]);
                    dataStorage.addAction(actions[i]);
                }
            }
        }
    }

    /**
     * Sent in the sync, visit-experience and experience bodies; only requests built after this
     * call carry it.
     */
    public void setUserEmail(@NonNull String userEmail) {
        if (userEmail == null || userEmail.isEmpty()) {
            Log.e(TAG, "setUserEmail failed: userEmail is null or empty");
        } else {
            this.userEmail = userEmail;
        }
    }

    /**
     * Must be called before the session starts, and requires API level 21 (Lollipop) or higher;
     * earlier calls keep the flag unchanged.
     */
    public void enableHTTPS() {
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "enableHTTPS failed: session is already live");
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "enableHTTPS failed: your SDK version is lower than LOLLIPOP");
            return;
        } else {
            isEnableHttps = true;
        }
    }

    private String getLorrinoVersion() {
        // Returns the shared static version string.
        return Lorrino.API_VERSION;
    }

    /**
     * Preloads images on a background thread, then continues the start-up flow on the main thread.
     * Server-known images lead to the onboarding, or its timeout variant on failure; experience
     * images lead to showExperience. Each fetched bitmap is recycled right away, so only the fetch
     * itself matters here.
     */
    private class LoadImagesTask extends AsyncTask<Void, Integer, Boolean> {

        public static final int LOAD_SERVER_KNOWN_IMAGES = 1;
        public static final int LOAD_EXPERIENCE_IMAGES = 2;


        /**
         * Selects which loader doInBackground runs; any value other than the two constants returns
         * false.
         */
        private int loadType = 0;
        private String baseUrl;
        private String serverKnownImagesCnUrl;
        private List<String> serverKnownImagesFilenames;
        /**
         * Keyed by a density bucket name from getKeyByDensity; index 1 of each inner list is the
         * file name.
         */
        private Map<String, ArrayList<ArrayList<String>>> perDevice;

        public LoadImagesTask(int loadType, String baseUrl, String serverKnownImagesCnUrl, List<String> serverKnownImagesFilenames) {
            this.loadType = loadType;
            this.baseUrl = baseUrl;
            this.serverKnownImagesCnUrl = serverKnownImagesCnUrl;
            this.serverKnownImagesFilenames = serverKnownImagesFilenames;
        }

        public LoadImagesTask(int loadType, String baseUrl, Map<String, ArrayList<ArrayList<String>>> perDevice) {
            this.loadType = loadType;
            this.baseUrl = baseUrl;
            this.perDevice = perDevice;
        }

        /**
         * Maps screen density to a stride of 1 to 4: hdpi and 280 give 2, xhdpi and 360 give 3,
         * 400 and above give 4, and anything else, including mdpi, stays 1.
         */
        private int getStepByDensity() {
            int step = 1;
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_280:
                    step = 2;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_360:
                    step = 3;
                    break;
                case DisplayMetrics.DENSITY_400:
                case DisplayMetrics.DENSITY_420:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_560:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    step = 4;
                    break;
                default:
                    break;
            }
            return step;
        }

        /**
         * Uses the same density groups as getStepByDensity but returns bucket names; every density
         * from 400 up, xxxhdpi included, maps to "xxhdpi", and unlisted ones default to "mdpi".
         */
        private String getKeyByDensity() {
            String key = "mdpi";
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_280:
                    key = "hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_360:
                    key = "xhdpi";
                    break;
                case DisplayMetrics.DENSITY_400:
                case DisplayMetrics.DENSITY_420:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_560:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    key = "xxhdpi";
                    break;
                default:
                    break;
            }
            return key;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (loadType == LOAD_SERVER_KNOWN_IMAGES) {
                return loadServerKnownImages();
            } else if (loadType == LOAD_EXPERIENCE_IMAGES) {
                return loadExperienceImages();
            }
            return false;
        }

        private Boolean loadServerKnownImages() {
            try {
                // baseUrl is extended in place; a task runs once, so the folder is appended only
                // once.
                baseUrl += "/" + serverKnownImagesCnUrl;
                int step = getStepByDensity();
                // Takes every step-th name starting at index step-1. Example: step 3 over nine
                // names fetches indexes 2, 5 and 8; step 1 fetches all of them.
                for (int i = step - 1; i < serverKnownImagesFilenames.size(); i += step) {
                    String link = baseUrl + serverKnownImagesFilenames.get(i);
                    if (link != null && !link.isEmpty()) {
                        Bitmap bitmap = restClient.fetchImageFromNetwork(link);
                        if (bitmap != null) {
                            bitmap.recycle();
                        } else {
                            // The first failed fetch ends the loop with false, which sends the
                            // flow to the timeout onboarding.
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a null file list, also counts as failure.
                return false;
            }
            return true;
        }

        private Boolean loadExperienceImages() {
            try {
                String key = getKeyByDensity();
                // A density bucket missing from perDevice gives null, and the resulting exception
                // is caught below as a failed load. Each link is baseUrl, "/" and the entry's
                // element 1.
                ArrayList<ArrayList<String>> filenames = perDevice.get(key);
                for (int i = 0; i < filenames.size(); i++) {
                    String link = baseUrl + "/" + filenames.get(i).get(1);
                    if (link != null && !link.isEmpty()) {
                        Bitmap bitmap = restClient.fetchImageFromNetwork(link);
                        if (bitmap != null) {
                            bitmap.recycle();
                        } else {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (loadType == LOAD_SERVER_KNOWN_IMAGES) {
                if (result) {
                    showOnLaunch();
                } else {
                    showOnLaunchOnTimeout();
                }
            }
            if (loadType == LOAD_EXPERIENCE_IMAGES) {
                // The experience is shown from storage whether or not its images loaded, which is
                // why getExperienceCallback stores it before starting this task.
                showExperience(dataStorage.getExperience());
            }
        }
    }

    /**
     * Handles both the initial sync and the subsync. An error body marks the session FAILED and
     * reports the on-launch as not displayed. Success stores the response and announces app
     * triggers; the first time it makes the session LIVE, uploads definitions, preloads images and
     * sends a subsync, and later responses only report SESSION_RESTARTED. A response with no body
     * changes nothing.
     */
    private Callback<SyncRequestResponse> syncCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error != null) {
                    sessionState = LorrinoSessionState.FAILED;
                    notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
                } else {
                    synced = true;
                    dataStorage.saveSyncResponse(response.body());
                    notifyAboutAppTriggers(response.body());

                    if (sessionState != LorrinoSessionState.LIVE) {
                        // LIVE is set before the uploads because each send*ToServer method checks
                        // for it.
                        sessionState = LorrinoSessionState.LIVE;
                        SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();

                        sendCasesToServer();
                        sendDynamicObjectsToServer();
                        sendActionsToServer();
                        sendMomentsToServer();

                        //Now download images specified in syncResponse
                        //Show onLaunch only after the image download has finished

                        if (syncResponse.serverKnownUserImages != null) {
                            LoadImagesTask loadImagesTask = new LoadImagesTask(LoadImagesTask.LOAD_SERVER_KNOWN_IMAGES,
                                    syncResponse.serverKnownUserImages.baseURL,
                                    syncResponse.serverKnownUserImages.knownImages.cn.url,
                                    syncResponse.serverKnownUserImages.knownImages.cn.fileNames
                            );
                            loadImagesTask.execute();
                        } else {
                            showOnLaunch();
                        }

                        // SESSION_STARTED is sent right after the image task is started, so it can
                        // arrive before the onboarding appears.
                        notifyObservers(LorrinoResponseType.SESSION_STARTED, "Sync done", null, null);
                        // The subsync response comes back to this callback with the state already
                        // LIVE, so it takes the SESSION_RESTARTED branch.
                        subSync();
                    } else {
                        notifyObservers(LorrinoResponseType.SESSION_RESTARTED, "Subsync done, moments are ready for use", null, null);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            // A network failure marks the session FAILED, notifies both the sync failure and an
            // undisplayed on-launch, then tries the offline onboarding from assets.
            sessionState = LorrinoSessionState.FAILED;
            notifyObservers(LorrinoResponseType.SESSION_STARTED, "Sync failure", t.getMessage(), null);
            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            showOnLaunchOnTimeout();
        }
    };

    /**
     * Callbacks definitions
     */
    private Callback<SyncRequestResponse> defineCaseCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null && response.body().error != null) {
                notifyObservers(LorrinoResponseType.CASE_DEFINE, "Case define failure", response.body().error, null);
                return;
            }
            String caseName = getCaseNameFromRequest(call.request().body());
            if (caseName != null) {
                synchronized (casesQueue) {
                    casesQueue.remove(caseName);
                }
            }
            notifyObservers(LorrinoResponseType.CASE_DEFINE, caseName, null, null);
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.CASE_DEFINE, "Case define failure", t.getMessage(), null);
        }
    };

    /**
     * Shared by case visits and dynamic-object visits; success reports the name read back from the
     * request body, and a response with no body is ignored.
     */
    private Callback<SyncRequestResponse> visitCaseCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    String caseName = getCaseNameFromRequest(call.request().body());
                    notifyObservers(LorrinoResponseType.CASE_VISIT, caseName, null, null);
                } else {
                    notifyObservers(LorrinoResponseType.CASE_VISIT, "Case visit failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.CASE_VISIT, "Case visit failure", t.getMessage(), null);
        }
    };

    /**
     * A successful visit also replaces the stored sync response and re-announces app triggers. The
     * moment name is recovered by splitting "Promo^1" at "^" into "Promo"; names without "^" send
     * no notification.
     */
    private Callback<SyncRequestResponse> visitAppTriggerCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    dataStorage.saveSyncResponse(response.body());
                    notifyAboutAppTriggers(response.body());

                    String caseName = getCaseNameFromRequest(call.request().body());
                    String[] splitted;
                    if (caseName != null && caseName.contains("^")) {
                        splitted = caseName.split("\\^");
                        notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, splitted[0], null, null);
                    }
                } else {
                    notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, "App trigger visit failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, "App trigger visit failure", t.getMessage(), null);
        }
    };

    /**
     * Reports GOAL_REACH with the name read back from the request, or the server's error; a
     * response with no body is ignored.
     */
    private Callback<SyncRequestResponse> goalReachedCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    String caseName = getCaseNameFromRequest(call.request().body());
                    notifyObservers(LorrinoResponseType.GOAL_REACH, caseName, null, null);
                } else {
                    notifyObservers(LorrinoResponseType.GOAL_REACH, "Goal reach failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.GOAL_REACH, "Goal reach failure", t.getMessage(), null);
        }
    };

    /**
     * A confirmed definition is removed from dObjectsQueue under the same lock that
     * sendDynamicObjectsToServer holds while iterating.
     */
    private Callback<SyncRequestResponse> defineDynamicObjectCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    String dObjName = getDObjNameFromRequest(call.request().body());
                    if (dObjName != null) {
                        synchronized (dObjectsQueue) {
                            dObjectsQueue.remove(dObjName);
                        }
                    }
                    notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, dObjName, null, null);
                } else {
                    notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, "Dynamic object define failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, "Dynamic object define failure", t.getMessage(), null);
        }
    };

    /**
     * Reports only success or failure of the batched actions; nothing is removed from
     * actionsQueue.
     */
    private Callback<DefineMomentsResponse> defineActionCallback = new Callback<DefineMomentsResponse>() {
        @Override
        public void onResponse(Call<DefineMomentsResponse> call, Response<DefineMomentsResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    notifyObservers(LorrinoResponseType.ACTION_DEFINE, null, null, null);
                } else {
                    notifyObservers(LorrinoResponseType.ACTION_DEFINE, "Actions define failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<DefineMomentsResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.ACTION_DEFINE, "Actions define failure", t.getMessage(), null);
        }
    };

    /**
     * Same pattern as defineActionCallback for the batched moments upload.
     */
    private Callback<DefineMomentsResponse> defineMomentCallback = new Callback<DefineMomentsResponse>() {
        @Override
        public void onResponse(Call<DefineMomentsResponse> call, Response<DefineMomentsResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    notifyObservers(LorrinoResponseType.MOMENT_DEFINE, null, null, null);
                } else {
                    notifyObservers(LorrinoResponseType.MOMENT_DEFINE, "Moments define failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<DefineMomentsResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.MOMENT_DEFINE, "Moments define failure", t.getMessage(), null);
        }
    };

    /**
     * Reports the snapshot upload result without any payload.
     */
    private Callback<SyncRequestResponse> takeSnaphotCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, null, null, null);
                } else {
                    notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, "Take snapshot failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, "Take snapshot failure", t.getMessage(), null);
        }
    };

    /**
     * A successful event replaces the stored sync response and re-announces app triggers, then
     * re-reads the event name from the request body; a parse failure is only logged.
     */
    private Callback<SyncRequestResponse> eventCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    Buffer buffer = new Buffer();
                    try {
                        dataStorage.saveSyncResponse(response.body());
                        notifyAboutAppTriggers(response.body());
                        call.request().body().writeTo(buffer);
                        String str = buffer.readUtf8();
                        Gson gson = new Gson();
                        EventBody eb = gson.fromJson(str, EventBody.class);
                        notifyObservers(LorrinoResponseType.EVENT, eb.getEventName(), null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot get event name from request");
                    }
                } else {
                    notifyObservers(LorrinoResponseType.EVENT, "Event failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.EVENT, "Event failure", t.getMessage(), null);
        }
    };

    /**
     * A successful share replaces the stored sync response and re-announces app triggers before
     * reporting.
     */
    private Callback<SyncRequestResponse> shareUserInfoCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() != null) {
                if (response.body().error == null) {
                    dataStorage.saveSyncResponse(response.body());
                    notifyAboutAppTriggers(response.body());
                    notifyObservers(LorrinoResponseType.SHARE_USER_INFO, null, null, null);
                } else {
                    notifyObservers(LorrinoResponseType.SHARE_USER_INFO, "Share user info failure", response.body().error, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.SHARE_USER_INFO, "Share user info failure", t.getMessage(), null);
        }
    };

    /**
     * Any HTTP response counts as a successful visit; only a transport failure reports an error.
     */
    private Callback<Object> visitExpCallback = new Callback<Object>() {
        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            notifyObservers(LorrinoResponseType.EXPERIENCE_VISIT, null, null, null);
        }

        @Override
        public void onFailure(Call<Object> call, Throwable throwable) {
            notifyObservers(LorrinoResponseType.EXPERIENCE_VISIT, "Experience visit failure", throwable.getMessage(), null);
        }
    };

    /**
     * An error body, an empty response or a network failure all take the same fallback. Types
     * other than 4 rerun doCheckAfterInit(false), which skips the deep-link branch; a failed
     * what's-new fetch starts the session directly. Example: a failing deep-link fetch (type 3) on
     * a later run of the same version ends in startSession.
     */
    private Callback<GetExperienceResponse> getExperienceCallback = new Callback<GetExperienceResponse>() {
        @Override
        public void onResponse(Call<GetExperienceResponse> call, Response<GetExperienceResponse> response) {
            if (response != null && response.body() != null) {
                GetExperienceResponse resp = response.body();
                //on error re-run the checks, unless it was a What's New experience (type 4): then start a normal session
                if (resp.e != null || resp.eTitle != null) {
                    if (dataStorage.getExpType() != 4) {
                        doCheckAfterInit(false);
                    } else {
                        startSession();
                    }
                } else {
                    //got some result - show it in MomentUtils
                    dataStorage.setExperience(resp);
                    // With images, the experience is shown from storage after the preload; without
                    // them it is shown at once.
                    if (resp.images != null) {
                        LoadImagesTask loadImagesTask = new LoadImagesTask(LoadImagesTask.LOAD_EXPERIENCE_IMAGES,
                                resp.images.baseURL,
                                resp.images.perDevice
                        );
                        loadImagesTask.execute();
                    } else {
                        showExperience(resp);
                    }
                }
            } else {
                if (dataStorage.getExpType() != 4) {
                    doCheckAfterInit(false);
                } else {
                    startSession();
                }
            }
        }

        @Override
        public void onFailure(Call<GetExperienceResponse> call, Throwable throwable) {
            if (dataStorage.getExpType() != 4) {
                doCheckAfterInit(false);
            } else {
                startSession();
            }
        }
    };

    /**
     * Counts experience fetches still pending for the current FAQ; it is set from the FAQ entry
     * count and decremented only on success, so the FAQ is built only when every entry's
     * experience has arrived.
     */
    private int experiencesForFAQCounter = 0;

    private Callback<GetFAQResponse> getFAQCallback = new Callback<GetFAQResponse>() {
        @Override
        public void onResponse(Call<GetFAQResponse> call, Response<GetFAQResponse> response) {
            // GET_FAQ success is reported before any experience loads; an empty data list sets the
            // counter to 0 and requests nothing, so no FAQ opens.
            if (response != null && response.body() != null) {
                notifyObservers(LorrinoResponseType.GET_FAQ, "Get FAQ success", null, null);
                GetFAQResponse resp = response.body();
                dataStorage.setFAQResponse(resp);
                if (resp.data != null) {
                    experiencesForFAQCounter = resp.data.size();
                    for (DataInfo di : resp.data) {
                        // One experience request per FAQ entry, each with type -1 and the entry's
                        // code.
                        getExperienceForFAQ(new UserInfoProvider(activity), di.code, -1);
                    }
                }
            } else {
                notifyObservers(LorrinoResponseType.GET_FAQ, "Get FAQ failure", "Failed to get FAQ - please check" +
                        "your code", null);
            }
        }

        @Override
        public void onFailure(Call<GetFAQResponse> call, Throwable throwable) {
            notifyObservers(LorrinoResponseType.GET_FAQ, "Get FAQ failure", throwable.getMessage(), null);
        }
    };

    private Callback<GetExperienceResponse> getExperienceForFAQCallback = new Callback<GetExperienceResponse>() {
        @Override
        public void onResponse(Call<GetExperienceResponse> call, Response<GetExperienceResponse> response) {
            if (response != null && response.body() != null) {
                GetExperienceResponse resp = response.body();
                if (resp.e != null || resp.eTitle != null) {
                    // A failed entry leaves the counter above zero, so the FAQ is not built for
                    // this request.
                    notifyObservers(LorrinoResponseType.SHOW_FAQ, "Show FAQ failure", "Show FAQ failed", false);
                } else {
                    experiencesForFAQCounter--;
                    dataStorage.addExperienceForFAQ(resp);
                    if (experiencesForFAQCounter == 0) {
                        // faqUtils is created before the rotation check; in landscape it is
                        // cleared again and observers get SHOW_FAQ false.
                        faqUtils = new FAQUtils(activity, dataStorage.getFAQResponse(),
                                dataStorage.getExperiencesForFAQ(), restClient, faqDismissListener);

                        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                            Log.e(TAG, "showFAQ failed: device is in landscape mode.");
                            faqUtils = null;
                            notifyObservers(LorrinoResponseType.SHOW_FAQ, null, null, false);
                        } else {
                            faqUtils.addObserver(faqUtilsObserver);
                            faqUtils.showFAQ();
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<GetExperienceResponse> call, Throwable throwable) {
            Log.e(TAG, "Get experience for FAQ failure");
            notifyObservers(LorrinoResponseType.SHOW_FAQ, "Show FAQ failure", throwable.getMessage(), false);
        }
    };

    private List<LorrinoAction> getActions() {
        return actions;
    }

    /**
     * Starts from the session attributes in the params and, when analytics blocks are registered,
     * adds an "ec_3PA" map of their names to empty strings. Example: blocks named "a" and "b" add
     * {"a": "", "b": ""}. Returns null when there are no params data and no blocks.
     */
    private Map<String, Object> getSessionAttributes() {
        Map<String, Object> sessionAttributes = null;
        if (sessionParams != null && sessionParams.data != null) {
            sessionAttributes = sessionParams.data.getSessionAttributes();
        }

        if (thirdPartyAnalytics != null) {
            Map<String, String> withoutValues = new HashMap<>();
            for (String key : thirdPartyAnalytics.keySet()) {
                withoutValues.put(key, "");
            }
            if (sessionAttributes == null) {
                sessionAttributes = new HashMap<>();
            }
            sessionAttributes.put("ec_3PA", withoutValues);
        }

        return sessionAttributes;
    }

    /**
     * Returns the registered analytics names as a list, or null when none are registered.
     */
    private List<String> getThirdPartyAnalyticsForGetExperience() {
        List<String> list = null;
        if (thirdPartyAnalytics != null && !thirdPartyAnalytics.isEmpty()) {
            Set<String> keys = thirdPartyAnalytics.keySet();
            list = new ArrayList<>(keys);
        }
        return list;
    }


}
