/*
 * Collects what an app declares before a session starts: moment names, cases with state counts,
 * typed dynamic objects with default values, and session attribute maps. Each define method
 * validates its input, logs and returns on failure, and consults the shared DataStorage only to
 * skip names already stored there; it never writes to DataStorage. Pending items sit in this
 * object's own list and map fields, which start null and are created on the first accepted
 * definition, so the getters return null when nothing was defined. The attribute maps are merged
 * into one only when getSessionAttributes is called.
 */
package com.lorrino.model;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lorrino.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionParamData {

    private static final String TAG = SessionParamData.class.getSimpleName();

    private DataStorage dataStorage;

    private Map<String, Object> sessionAttributes;
    private Map<String, Object> sessionAppsFlyerAttributes;
    private Map<String, Object> sessionBranchIOAttributes;
    private Map<String, Object> sessionKochavaAttributes;
    private Map<String, Object> sessionButtonAttributes;
    private Map<String, Object> sessionAdjustAttributes;

    /**
     * The getters below return these pending fields directly, not copies.
     */
    private List<LorrinoDynamicObject> dynamicObjects;
    private List<String> moments;
    private Map<String, Integer> cases;

    public SessionParamData(Activity activity) {
        dataStorage = DataStorage.getInstance(activity);
    }

    public void defineAppTrigger(@NonNull String appTriggerName) {
        if (appTriggerName == null) {
            Log.e(TAG, "defineAppTrigger: moment name cannot be null");
            return;
        }
        if (dataStorage.isMomentDefined(appTriggerName)) {
            Log.e(TAG, "Ignore define (" + appTriggerName + "). moment is defined.");
            return;
        }
        if (moments == null) {
            moments = new ArrayList<>();
        }
        moments.add(appTriggerName);
    }

    /**
     * Because the pending map is keyed by name, a name repeated here replaces its earlier state
     * count. numOfStates is not checked, so a zero or negative count is stored as given.
     */
    public void defineCase(@NonNull String caseName, int numOfStates) {
        if (caseName == null) {
            Log.e(TAG, "defineCase: case name cannot be null");
            return;
        }
        if (dataStorage.isCaseDefined(caseName)) {
            Log.e(TAG, "Ignore define (" + caseName + "). case is defined.");
            return;
        }
        if (cases == null) {
            cases = new HashMap<>();
        }
        cases.put(caseName, numOfStates);
    }

    /**
     * Checks run in this order, and the first failure logs and returns: null or empty name, NONE
     * type, null default, a value that Utils.isValuePrimitiveType accepts, a value that
     * Utils.isValueMatchDObjType rejects for the type, then a name already in DataStorage. Only a
     * definition that passes every check is added to the pending list.
     */
    public void defineDynamicObject(@NonNull String dObjName, @NonNull LorrinoDObjType lorrinoDObjType, @NonNull Object defaultValue) {
        if (dObjName == null || dObjName.length() == 0) {
            Log.e(TAG, "defineDynamicObject is failed. dObjName must be not null");
            return;
        }
        if (lorrinoDObjType == LorrinoDObjType.NONE) {
            Log.e(TAG, "defineDynamicObject is failed. Define a dynamic object without type is pointless");
            return;
        }
        if (defaultValue == null) {
            Log.e(TAG, "defineDynamicObject is failed. Can't Define a dynamic object without default value.");
            return;
        }
        //check if dynamic object is primitive type
        if (Utils.isValuePrimitiveType(defaultValue)) {
            Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive type you will get it's object representation back");
            Log.e(TAG, "defineDynamicObject is failed. Can't define a dynamic object of array of primitives. Please replace it with object representation.");
            return;
        } else if (lorrinoDObjType == LorrinoDObjType.INTEGER || lorrinoDObjType == LorrinoDObjType.DOUBLE
                || lorrinoDObjType == LorrinoDObjType.BOOLEAN) {
            Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive type you will get it's object representation back");
        }

        if (!Utils.isValueMatchDObjType(defaultValue, lorrinoDObjType)) {
            Log.e(TAG, "defineDynamicObject is failed. " + dObjName + ") Default value not matching type.");
            return;
        }
        // Only DataStorage is consulted, so defining the same name twice here adds two pending
        // entries.
        if (dataStorage.isDynamicObjectDefined(dObjName)) {
            Log.e(TAG, "Ignore define (" + dObjName + "). dynamic object is defined.");
            return;
        }
        if (dynamicObjects == null) {
            dynamicObjects = new ArrayList<>();
        }
        dynamicObjects.add(new LorrinoDynamicObject(dObjName, defaultValue, lorrinoDObjType));
    }

    public List<LorrinoDynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }

    public Map<String, Integer> getCases() {
        return cases;
    }

    public List<String> getMoments() {
        return moments;
    }

    public void addSessionAttributes(Map<String, Object> sessionAttributes) {
        // Keeps a copy of the base map, so later changes to the caller's map do not show here;
        // null clears the base attributes.
        this.sessionAttributes = sessionAttributes == null ? null : new HashMap<>(sessionAttributes);
    }

    /**
     * This and the other attribution setters keep the caller's map by reference, so changes made
     * to it before getSessionAttributes is called are picked up.
     */
    public void addSessionAppsFlyerAttributes(Map<String, Object> sessionAppsFlyerAttributes) {
        this.sessionAppsFlyerAttributes = sessionAppsFlyerAttributes;
    }

    public void addSessionBranchIOAttributes(Map<String, Object> sessionBranchIOAttributes) {
        this.sessionBranchIOAttributes = sessionBranchIOAttributes;
    }

    public void addSessionButtonAttributes(Map<String, Object> sessionButtonAttributes) {
        this.sessionButtonAttributes = sessionButtonAttributes;
    }

    public void addSessionAdjustAttributes(Map<String, Object> sessionAdjustAttributes) {
        this.sessionAdjustAttributes = sessionAdjustAttributes;
    }

    public void addSessionKochavaAttributes(Map<String, Object> sessionKochavaAttributes) {
        this.sessionKochavaAttributes = sessionKochavaAttributes;
    }

    /**
     * Builds the result in place. It creates the base map if absent, then nests each non-empty
     * attribution map under its own key; e.g. a non-empty map given to
     * addSessionAppsFlyerAttributes becomes the value of "ec_appsflyer". The stored field itself
     * is returned, so repeated calls overwrite the same keys. A null or empty attribution map adds
     * nothing, but it does not remove a key put there by an earlier call.
     */
    public Map<String, Object> getSessionAttributes() {
        if (sessionAttributes == null) {
            sessionAttributes = new HashMap<>();
        }
        if (sessionAppsFlyerAttributes != null && !sessionAppsFlyerAttributes.isEmpty()) {
            sessionAttributes.put("ec_appsflyer", sessionAppsFlyerAttributes);
        }
        if (sessionBranchIOAttributes != null && !sessionBranchIOAttributes.isEmpty()) {
            sessionAttributes.put("ec_branchio", sessionBranchIOAttributes);
        }
        if (sessionButtonAttributes != null && !sessionButtonAttributes.isEmpty()) {
            sessionAttributes.put("ec_button", sessionButtonAttributes);
        }
        if (sessionAdjustAttributes != null && !sessionAdjustAttributes.isEmpty()) {
            sessionAttributes.put("ec_adjust", sessionAdjustAttributes);
        }
        if (sessionKochavaAttributes != null && !sessionKochavaAttributes.isEmpty()) {
            sessionAttributes.put("ec_kochava", sessionKochavaAttributes);
        }
        return sessionAttributes;
    }
}
