/*
 * Carries a push token, a push type that defaults to 1 and has no setter, and an optional string
 * map of extra user information.
 */
package com.synotro.parleylib.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Device {

    @SerializedName("pushToken")
    private String mPushToken;

    @SerializedName("pushType")
    private Integer mPushType = 1;
    /**
     * Default Gson omits null fields, so an unset map is left out of the JSON.
     */
    @SerializedName("userAdditionalInformation")
    private HashMap<String, String> mUserAdditionalInformation;

    public Device(String pushToken)
    {
        this.setPushToken(pushToken);
    }

    public void setPushToken(String mPushToken) {
        this.mPushToken = mPushToken;
    }

    public void setUserAdditionalInformation(HashMap<String, String> mUserAdditionalInformation) {
        this.mUserAdditionalInformation = mUserAdditionalInformation;
    }
}
