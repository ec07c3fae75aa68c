/*
 * Request body for getExperience. It holds the eleven device and app fields that GetFAQBody and
 * VisitExpBody also carry, plus the experience ID, the experience type, and the action, analytics
 * and email fields. The constructor copies each argument into the field of the same name. Gson
 * writes each field under its exact Java name, including the capitalized APIOS, APIVer and UUID.
 */
package com.lorrino.network.model.request;

import com.lorrino.model.LorrinoAction;

import java.util.List;

public class GetExperienceBody {
    private String APIOS;
    private String APIVer;
    private String apiKey;
    private String appVersion;
    private String deviceBrand;
    private String deviceModel;
    private String screenResolution;
    private String systemName;
    private String systemVer;
    private String UUID;
    private String userLastAppVersion;
    private String expID;
    /**
     * expType is a primitive, so it is always sent, as 0 when the caller passes 0. String fields
     * that are null are left out of the JSON.
     */
    private int expType;
    private List<String> ec3PAnalytics;
    private List<LorrinoAction> ecActions;
    private String ecUserEmail;

    /**
     * ec3PAnalytics and ecActions arrive as raw Lists and are stored unchecked in typed fields, so
     * a list of the wrong element type still compiles, and each element is serialized by its
     * runtime class.
     */
    public GetExperienceBody(String APIOS,
                             String APIVer,
                             String apiKey,
                             String appVersion,
                             String deviceBrand,
                             String deviceModel,
                             String screenResolution,
                             String systemName,
                             String systemVer,
                             String UUID,
                             String userLastAppVersion,
                             String expID,
                             int expType,
                             List ec3PAnalytics,
                             List ecActions,
                             String ecUserEmail) {
        this.APIOS = APIOS;
        this.APIVer = APIVer;
        this.apiKey = apiKey;
        this.appVersion = appVersion;
        this.deviceBrand = deviceBrand;
        this.deviceModel = deviceModel;
        this.screenResolution = screenResolution;
        this.systemName = systemName;
        this.systemVer = systemVer;
        this.UUID = UUID;
        this.userLastAppVersion = userLastAppVersion;
        this.expID = expID;
        this.expType = expType;
        this.ec3PAnalytics = ec3PAnalytics;
        this.ecActions = ecActions;
        this.ecUserEmail = ecUserEmail;
    }
}
