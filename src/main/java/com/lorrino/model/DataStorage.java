/*
 * Holds the SDK's process-wide model state in one lazily created instance. It keeps the last sync
 * response, which is also stored as JSON in private SharedPreferences. It also holds defined and
 * ignored cases and dynamic objects, moments, actions, and the current experience with its FAQ
 * data. Collections start null and are created on the first add, so the retrieve methods return
 * null until then, and afterwards return a new copy whose additions or removals do not affect the
 * stored one. Only the sync response is persisted. cleanup wipes the preference file and that
 * cache but leaves every in-memory collection and experience field as it was.
 */
package com.lorrino.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.SyncRequestResponse;
import com.lorrino.provider.Lorrino;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataStorage {

    private static final String TAG = DataStorage.class.getSimpleName();

    //shared preferences keys
    private static final String PREFS = "LorrinoPrefs";
    private static final String SYNC_RESPONSE_PREFS_KEY = "SyncResponsePrefsKey";

    /**
     * Obtained through the application context of the Activity given to the first getInstance
     * call.
     */
    private SharedPreferences prefs;
    private Activity activity;
    private static DataStorage instance;

    /**
     * In-memory form of the sync response; null means it has not been loaded from prefs yet or
     * nothing is stored.
     */
    private SyncRequestResponse syncResponseCache;

    /**
     * Case name mapped to its number of states; keys compare exactly, unlike moment and action
     * names, which compare ignoring case.
     */
    private Map<String, Integer> cases;
    private Map<String, Integer> ignoredCases;

    private Map<String, LorrinoDynamicObject> dynamicObjects;
    private Map<String, LorrinoDynamicObject> ignoredDynamicObjects;

    private List<LorrinoMoment> moments;

    private List<LorrinoAction> actions;

    //current experience
    private GetExperienceResponse experience;

    /**
     * Filled by addExperienceForFAQ and reset to null whenever a new FAQ response is set.
     */
    private List<GetExperienceResponse> experiencesForFAQ;
    private GetFAQResponse getFAQResponse;

    /**
     * The three experience codes below are set and read only through the plain accessors further
     * down; type stays 0 until set.
     */
    private String typeCode;
    private String code;
    private int type;

    private DataStorage(Activity activity) {
        this.activity = activity;
        prefs = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call only; later calls ignore their Activity argument and
     * return the same object.
     */
    public static DataStorage getInstance(Activity activity) {
        if (instance == null) {
            instance = new DataStorage(activity);
        }
        return instance;
    }


    /**
     * Updates the cache first, then writes the Gson JSON with commit, which is synchronous, so a
     * later retrieveSyncResponse in a new process can rebuild the response from prefs.
     */
    public void saveSyncResponse(SyncRequestResponse response) {
        syncResponseCache = response;
        Gson gson = new Gson();
        String json = gson.toJson(response);
        prefs.edit().putString(SYNC_RESPONSE_PREFS_KEY, json).commit();
    }

    /**
     * Loads lazily: only when the cache is null does it read and parse the stored JSON, and a
     * missing key leaves the result null. Once loaded, later calls return the same cached object
     * without reading prefs.
     */
    public SyncRequestResponse retrieveSyncResponse() {
        if (syncResponseCache == null) {
            Gson gson = new Gson();
            String json = prefs.getString(SYNC_RESPONSE_PREFS_KEY, null);
            if (json != null) {
                syncResponseCache = gson.fromJson(json, SyncRequestResponse.class);
            }
        }
        return syncResponseCache;
    }

    public String getSessionId() {
        // retrieveSyncResponse fills the cache as a side effect, so its return value is not needed
        // here; the result is null when nothing is cached or stored.
        if (syncResponseCache == null) {
            retrieveSyncResponse();
        }
        return syncResponseCache == null ? null : syncResponseCache.sessionID;
    }

    public Map<String, Integer> retrieveCases() {
        return cases == null ? null : new HashMap<String, Integer>(cases);
    }

    public void addCase(String caseName, Integer numberOfStates) {
        if (cases == null) {
            cases = new HashMap<>();
        }
        cases.put(caseName, numberOfStates);
    }

    /**
     * Returns the stored state count, or -1 when no cases exist or the name is unknown; e.g. after
     * addCase("x", 3) it returns 3 for "x" and -1 for "X".
     */
    public int getNumberOfStatesForCase(String casename){
        if(cases!=null && cases.containsKey(casename)){
            return cases.get(casename);
        }
        return -1;
    }

    /**
     * False when no cases exist; the isEmpty test only short-circuits, since containsKey on an
     * empty map is false anyway.
     */
    public boolean isCaseDefined(String caseName) {
        return cases == null || cases.isEmpty() ? false : cases.containsKey(caseName);
    }

    public boolean isCaseInIgnoreList(String caseName) {
        return ignoredCases == null ? false : ignoredCases.containsKey(caseName);
    }

    /**
     * Ignored cases live in a separate map, so a name can be both defined and ignored;
     * isCaseDefined does not consult this map.
     */
    public void addIgnoredCase(String caseName, Integer numberOfStates) {
        if (ignoredCases == null) {
            ignoredCases = new HashMap<>();
        }
        ignoredCases.put(caseName, numberOfStates);
    }

    public Map<String, LorrinoDynamicObject> retrieveDynamicObjects() {
        return dynamicObjects == null ? null : new HashMap<String, LorrinoDynamicObject>(dynamicObjects);
    }

    /**
     * Wraps name, value and type in a new LorrinoDynamicObject and replaces any earlier object
     * stored under the same name.
     */
    public void addDynamicObject(String name, LorrinoDObjType type, Object value) {
        LorrinoDynamicObject dObj = new LorrinoDynamicObject(name, value, type);
        if (dynamicObjects == null) {
            dynamicObjects = new HashMap<>();
        }
        dynamicObjects.put(name, dObj);
    }

    /**
     * Returns getDefaultValue of the stored object, or null when no object has that name.
     */
    public Object getDObjValue(String key) {
        if (dynamicObjects != null && dynamicObjects.containsKey(key)) {
            return dynamicObjects.get(key).getDefaultValue();
        }
        return null;
    }

    public boolean isDynamicObjectDefined(String name) {
        return dynamicObjects == null || dynamicObjects.isEmpty() ? false : dynamicObjects.containsKey(name);
    }

    public boolean isDynamicObjectInIgnoreList(String name) {
        return ignoredDynamicObjects == null ? false : ignoredDynamicObjects.containsKey(name);
    }

    public void addIgnoredDynamicObject(String name, LorrinoDObjType type, Object value) {
        if (ignoredDynamicObjects == null) {
            ignoredDynamicObjects = new HashMap<>();
        }
        LorrinoDynamicObject dObj = new LorrinoDynamicObject(name, value, type);
        ignoredDynamicObjects.put(name, dObj);
    }

    public List<LorrinoMoment> retrieveMoments() {
        return moments == null ? null : new ArrayList<>(moments);
    }

    /**
     * Drops a moment whose name matches an existing one ignoring letter case and logs an error
     * instead, so the first one added wins; e.g. "Launch" after "launch" is not added.
     */
    public void addMoment(LorrinoMoment moment) {
        if (moments == null) {
            moments = new ArrayList<>();
        }
        for (LorrinoMoment m : moments) {
            if (m.getName().equalsIgnoreCase(moment.getName())) {
                Log.e(TAG, "Moment: " + moment.getName() + " is already defined");
                return;
            }
        }
        moments.add(moment);
    }

    /**
     * Scans the list linearly and compares ignoring case; momentName must be non-null once any
     * moment is stored, since equalsIgnoreCase is called on it.
     */
    public boolean isMomentDefined(String momentName) {
        if (moments == null || moments.isEmpty()) {
            return false;
        }
        for (LorrinoMoment m : moments) {
            if (momentName.equalsIgnoreCase(m.getName())) {
                return true;
            }
        }
        return false;
    }

    public List<LorrinoAction> retrieveActions() {
        return actions == null ? null : new ArrayList<>(actions);
    }

    /**
     * Unlike addMoment, this has no duplicate check, so the same name can be added more than once
     * and every copy stays in the list.
     */
    public void addAction(LorrinoAction lorrinoAction) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(lorrinoAction);
    }

    /**
     * Same case-insensitive scan as isMomentDefined, with the same non-null requirement on
     * actionName.
     */
    public boolean isActionDefined(String actionName){
        if (actions == null || actions.isEmpty()) {
            return false;
        }
        for (LorrinoAction a : actions) {
            if (actionName.equalsIgnoreCase(a.getName())) {
                return true;
            }
        }
        return false;
    }


    public void setExperience(GetExperienceResponse experience) {
        this.experience = experience;
    }

    public GetExperienceResponse getExperience() {
        return experience;
    }

    public String getExpTypeCode() {
        return typeCode;
    }

    public void setExpTypeCode(String expTypeCode) {
        this.typeCode = expTypeCode;
    }

    public String getExpCode() {
        return code;
    }

    public void setExpCode(String expCode) {
        this.code = expCode;
    }

    public int getExpType() {
        return type;
    }

    public void setExpType(int expType) {
        this.type = expType;
    }

    public void addExperienceForFAQ(GetExperienceResponse experience) {
        if (experiencesForFAQ == null)
            experiencesForFAQ = new ArrayList<>();
        experiencesForFAQ.add(experience);
    }

    /**
     * Returns the stored list itself rather than a copy, unlike the retrieve methods, or null when
     * nothing was added since the last setFAQResponse.
     */
    public List<GetExperienceResponse> getExperiencesForFAQ() {
        return experiencesForFAQ;
    }

    public void setFAQResponse(GetFAQResponse getFAQResponse) {
        this.getFAQResponse = getFAQResponse;
        // the experiences of this FAQ's entries are collected anew
        experiencesForFAQ = null;
    }

    public GetFAQResponse getFAQResponse() {
        return getFAQResponse;
    }

    /**
     * Does nothing when prefs is null. Otherwise commit clears every key in the preference file
     * synchronously, and dropping the cache makes the next retrieveSyncResponse find nothing and
     * return null.
     */
    public void cleanup() {
        if (prefs != null) {
            if (Lorrino.DEBUG_LOG) {
                Log.d(TAG, "Cleanup data storage");
            }
            prefs.edit().clear().commit();
            syncResponseCache = null;
        }
    }
}
