/*
 * Request body for the sync endpoint, describing the app, the device and the session in one flat
 * JSON object. Nearly every value is a String, including flags and measurements such as
 * batteryLevel or pushEnabled. The caller therefore chooses their text form, and the server
 * receives strings, not JSON numbers or booleans. Only installedApps and sessionAttributes are
 * structured. The 32 constructor arguments are copied one-to-one into same-named fields, and Gson
 * emits each non-null field under its exact Java name.
 */
package com.lorrino.network.model.request;

import java.util.List;
import java.util.Map;

public class UserInfoBody {
    private String APIOS;
    private String APIVer;
    private String appBuildNumber;
    private String appBundleIdentifier;
    private String appFromStore;
    private String appLanguage;
    private String appName;
    /**
     * Gson sends this under the key appoveAPIKey, unlike the apiKey key used by GetFAQBody,
     * GetExperienceBody and VisitExpBody.
     */
    private String appoveAPIKey;
    private String appVersion;
    private String batteryLevel;
    private String debugMode;
    private String deviceBrand;
    private String deviceModel;
    private String deviceOpen;
    private String deviceName;
    private String freeStoragePercentage;
    private String headphonesPluggedIn;
    /**
     * Serialized as a JSON array of strings. An empty list gives [], and a null list omits the
     * key.
     */
    private List<String> installedApps;
    private String networkMethod;
    private String onBoardingVersion;
    private String powerCableConnected;
    private String pushEnabled;
    private String screenBrightness;
    private String screenResolution;
    /**
     * The raw Map is serialized from its runtime contents into a nested JSON object, with each
     * value in its own JSON form.
     */
    private Map sessionAttributes;
    private String systemName;
    private String systemVer;
    private String timeZone;
    private String totalStorageSpace;
    private String UUID;
    private String ecUserEmail;
    private String userLastAppVersion;


    /**
     * All parameters except installedApps and sessionAttributes are Strings and are matched by
     * position, so two swapped arguments compile without error and each value goes out under the
     * other's key. Passing null for any of them drops that key from the request.
     */
    public UserInfoBody(String APIOS,
                        String APIVer,
                        String appBuildNumber,
                        String appBundleIdentifier,
                        String appFromStore,
                        String appLanguage,
                        String appName,
                        String appoveAPIKey,
                        String appVersion,
                        String batteryLevel,
                        String debugMode,
                        String deviceBrand,
                        String deviceModel,
                        String deviceOpen,
                        String deviceName,
                        String freeStoragePercentage,
                        String headphonesPluggedIn,
                        List<String> installedApps,
                        String networkMethod,
                        String onBoardingVersion,
                        String powerCableConnected,
                        String pushEnabled,
                        String screenBrightness,
                        String screenResolution,
                        Map sessionAttributes,
                        String systemName,
                        String systemVer,
                        String timeZone,
                        String totalStorageSpace,
                        String UUID,
                        String ecUserEmail,
                        String userLastAppVersion) {
        this.APIOS = APIOS;
        this.APIVer = APIVer;
        this.appBuildNumber = appBuildNumber;
        this.appBundleIdentifier = appBundleIdentifier;
        this.appFromStore = appFromStore;
        this.appLanguage = appLanguage;
        this.appName = appName;
        this.appoveAPIKey = appoveAPIKey;
        this.appVersion = appVersion;
        this.batteryLevel = batteryLevel;
        this.debugMode = debugMode;
        this.deviceBrand = deviceBrand;
        this.deviceModel = deviceModel;
        this.deviceOpen = deviceOpen;
        this.deviceName = deviceName;
        this.freeStoragePercentage = freeStoragePercentage;
        this.headphonesPluggedIn = headphonesPluggedIn;
        this.installedApps = installedApps;
        this.networkMethod = networkMethod;
        this.onBoardingVersion = onBoardingVersion;
        this.powerCableConnected = powerCableConnected;
        this.pushEnabled = pushEnabled;
        this.screenBrightness = screenBrightness;
        this.screenResolution = screenResolution;
        this.sessionAttributes = sessionAttributes;
        this.systemName = systemName;
        this.systemVer = systemVer;
        this.timeZone = timeZone;
        this.totalStorageSpace = totalStorageSpace;
        this.UUID = UUID;
        this.ecUserEmail = ecUserEmail;
        this.userLastAppVersion = userLastAppVersion;
    }
}
