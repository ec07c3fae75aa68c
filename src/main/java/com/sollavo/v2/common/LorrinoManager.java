/*
 * Wires the Lorrino library into the app: when the data store holds a Lorrino API key, the
 * constructor gets the library instance, registers three named app triggers and three actions in
 * one session, applies the parameters and marks the library ready. Later, showTrigger or
 * showTriggerWithResult shows a registered trigger one second after the call, on the calling
 * thread's looper. Clicking an action ends the trigger and forwards to the
 * OnLorrinoActionsListener of whichever manager the static instance field points to at that
 * moment. isSuccessfull gates showing, and the library's observer also sets it when triggers are
 * defined or a session starts.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.lorrino.model.LorrinoAction;
import com.lorrino.model.LorrinoSessionParams;
import com.lorrino.provider.Lorrino;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.view.LorrinoOnClickListener;
import com.sollavo.core.clients.SollavoDataStore;

import java.util.Observable;
import java.util.Observer;

public class LorrinoManager {
    private static final String TAG = "LorrinoManager";

    /**
     * Trigger names that the constructor registers; the same strings are what showTrigger and
     * showTriggerWithResult hand to the library.
     */
    public static final String FIRST_TIME_KEY = "firstime";
    public static final String LONG_PLAY_KEY = "longplay";
    public static final String PLAYLIST_KEY ="playlist";

    /**
     * False until the constructor finds an API key and finishes setup; the observer sets it true
     * again on APP_TRIGGERS_DEFINED or SESSION_STARTED, and both show methods only log while it is
     * false.
     */
    boolean isSuccessfull = false;
    /**
     * Shared by all managers: written by the constructor and again by each delayed show, and read
     * by the action click listeners, so a click goes to the lorrino and listener of the manager
     * that last set it.
     */
    private static LorrinoManager instance;
    private Lorrino lorrino;
    LorrinoSessionParams params;
    OnLorrinoActionsListener listener;
    private Activity _activity;

    /**
     * Setup only happens when both the client features and their API key are non-null; otherwise
     * the fields stay null, instance is untouched and isSuccessfull stays false. instance is
     * assigned before defineAppTriggers, so the action listeners registered there have a manager
     * to reach once clicked.
     */
    private LorrinoManager(Activity mainActivity, OnLorrinoActionsListener _listener) {

        if(SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getClientFeatures().getLorrinoApiKey() != null){
            lorrino = Lorrino.getInstance(mainActivity, SollavoDataStore.getInstance().getClientFeatures().getLorrinoApiKey(), getLorrinoObserver());
            _activity = mainActivity;
            listener = _listener;
            instance = this;
            defineAppTriggers();
            isSuccessfull = true;
        } else isSuccessfull = false;

    }

    /**
     * Builds a fresh manager on every call rather than returning a stored one, so each call with
     * an API key available repeats the library setup in the constructor.
     */
    public static LorrinoManager getInstance(Activity mainActivity, OnLorrinoActionsListener listener) {
        return  new LorrinoManager(mainActivity, listener);
    }

    /**
     * Clears only this manager's reference; the static instance field is not changed.
     */
    public void freeManager() {
        lorrino = null;
    }

    private Observer getLorrinoObserver()
    {
        return new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {

                // Updates that are not LorrinoResponse objects are ignored; responses with an
                // error are only logged, and response types other than the two below change
                // nothing.
                if (data instanceof LorrinoResponse)
                {

                    final LorrinoResponse response = (LorrinoResponse) data;


                    if (response.getError() != null)
                    {
                        Log.d("LorrinoManager", "Error: " + response.getError());
                    } else
                    {
                        switch (response.getType())
                        {

                            case APP_TRIGGERS_DEFINED:
                                isSuccessfull = true;
                                Log.e(TAG, "Lorrino Triggers defined");
                                break;

                            case SESSION_STARTED:
                                isSuccessfull = true;
                                Log.e(TAG, "Lorrino successful started");
                                break;

                            default:
                                break;

                        }
                    }
                }
            }
        };
    }

    private void setActionListener() {

        // Each listener ends the current trigger with completion true, then calls the matching
        // callback; both calls go through the static instance, not through this manager.
        LorrinoOnClickListener startPlayListener = new LorrinoOnClickListener() {
            @Override
            public void onClick(View v)
            {
                super.onClick(v);
                instance.lorrino.endAppTriggerWithCompletion(true);
                instance.listener.onContinuePlay();
                Log.e("PlayerBaseActivity", "Start playing action called");
            }
        };

        LorrinoOnClickListener stopPlayListener = new LorrinoOnClickListener() {
            @Override
            public void onClick(View v)
            {
                super.onClick(v);
                instance.lorrino.endAppTriggerWithCompletion(true);
                instance.listener.onContinueStop();
                Log.e("PlayerBaseActivity", "Stop playing action called");

            }
        };

        LorrinoOnClickListener switchToPlaylistListener = new LorrinoOnClickListener() {
            @Override
            public void onClick(View v)
            {
                super.onClick(v);
                instance.lorrino.endAppTriggerWithCompletion(true);
                instance.listener.onContinueSwitching();
                Log.e("PlayerBaseActivity", "Switch to playlist action called");

            }
        };

        LorrinoAction startPlayingAction = new LorrinoAction(
                "Start playing",
                startPlayListener);

        LorrinoAction stopPlayingAction = new LorrinoAction(
                "Stop playing",
                stopPlayListener);

        LorrinoAction switchToPlaylistAction = new LorrinoAction(
                "Switch to playlist",
                switchToPlaylistListener);

        lorrino.addActions(startPlayingAction, stopPlayingAction, switchToPlaylistAction);
    }

    /**
     * Order matters: params must exist before triggers are defined on params.data, triggers and
     * actions are set before apply passes params to the library, and ready is called last.
     */
    private void defineAppTriggers() {
        createNewSessionParams();
        configureNewTrigger(FIRST_TIME_KEY);
        configureNewTrigger(LONG_PLAY_KEY);
        configureNewTrigger(PLAYLIST_KEY);
        setActionListener();
        apply();
        setReady();
    }


    private LorrinoSessionParams createNewSessionParams()
    {
        // Each call replaces params, so triggers defined on an earlier object are not carried
        // over.
        params = new LorrinoSessionParams(false, _activity);

        return params;
    }


    /**
     * Needs params to have been created by createNewSessionParams first; otherwise params is null
     * and this throws NullPointerException.
     */
    public void configureNewTrigger(String triggerName)
    {
        params.data.defineAppTrigger(triggerName);
    }

    private void apply()
    {
        lorrino.setSessionParams(params);
    }

    /**
     * Returns true when the show was scheduled, not when it appeared: the trigger is shown 1000 ms
     * later on the calling thread's Looper, since new Handler() binds to it and throws if that
     * thread has none. Returns false and logs when setup failed.
     */
    public boolean showTriggerWithResult(final String triggerName) {

        boolean result;

        if (isSuccessfull) {
            Log.e(TAG, "Lorrino successful created. showTrigger has been called");
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Lorrino keeps the actions of the first manager: they reach this one, the moment shows over its activity
                    instance = LorrinoManager.this;
                    Lorrino.getInstance(_activity, null, null);
                    lorrino.showAppTrigger(triggerName);
                }
            }, 1000);
            result = true;
        } else {
            Log.e(TAG, "Lorrino does not successful created");
            result = false;
        }

        return result;
    }

    /**
     * Same delayed show as showTriggerWithResult, without reporting whether it was scheduled.
     */
    public void showTrigger(final String triggerName) {
        if (isSuccessfull) {
            Log.e(TAG, "Lorrino successful created. showTrigger has been called");
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Lorrino keeps the actions of the first manager: they reach this one, the moment shows over its activity
                    instance = LorrinoManager.this;
                    Lorrino.getInstance(_activity, null, null);
                    lorrino.showAppTrigger(triggerName);
                }
            }, 1000);
        } else {
            Log.e(TAG, "Lorrino does not successful created");

        }
    }

    public void setReady() {
        lorrino.ready();
    }

    /**
     * Receives one callback per action added in setActionListener: play, stop and switch to
     * playlist.
     */
    public interface OnLorrinoActionsListener {

        void onContinuePlay();

        void onContinueStop();

        void onContinueSwitching();
    }
}
