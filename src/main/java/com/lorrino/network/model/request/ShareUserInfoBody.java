/*
 * Request body for shareUserInfo. The raw userInfo Map is serialized as a JSON object from its
 * runtime contents.
 */
package com.lorrino.network.model.request;

import java.util.Map;

public class ShareUserInfoBody {
    private String sessionID;
    private Map userInfo;

    public ShareUserInfoBody(String sessionID, Map userInfo) {
        this.sessionID = sessionID;
        this.userInfo = userInfo;
    }
}
