/*
 * Holds the before and after paging cursors of a reply and returns each without its first
 * character, or null when it is absent or empty.
 */
package com.synotro.parleylib.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Paging for general server response
 */
public class ParleyPaging {

    @SerializedName("before")
    private String mBefore;

    @SerializedName("after")
    private String mAfter;

    public String getBefore() {
        // A one-character cursor yields an empty string, not null; for example "xabc" yields
        // "abc".
        if (mBefore != null && mBefore.length() >= 1) {
            return mBefore.substring(1);
        } else return null;
    }

    public String getAfter() {
        if (mAfter != null && mAfter.length() >= 1) {
            return mAfter.substring(1);
        } else return null;
    }

}
