/*
 * Request body for getFAQ: the same eleven device and app fields as GetExperienceBody and
 * VisitExpBody, plus a faqCode. Each argument is stored in the field of the same name, and Gson
 * sends every non-null field under its Java name.
 */
package com.lorrino.network.model.request;

public class GetFAQBody {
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
    /**
     * faqCode is the only field that sets this request apart from the shared device and app
     * fields.
     */
    private String faqCode;

    /**
     * All twelve arguments are positional Strings, so swapping two of them compiles without error
     * and sends each value under the other's key.
     */
    public GetFAQBody(String APIOS,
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
                      String faqCode) {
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
        this.faqCode = faqCode;
    }
}
