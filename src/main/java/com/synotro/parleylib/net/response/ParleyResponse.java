/*
 * Wraps a server reply as a typed data payload plus optional agent, sticky message and paging,
 * filled by Gson from the annotated JSON keys; getters return the fields unchanged.
 */
package com.synotro.parleylib.net.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.synotro.parleylib.model.Agent;

/**
 * General server response.
 */
public class ParleyResponse<T> {

    @Nullable
    @SerializedName("agent")
    private Agent mAgent;

    /**
     * T is the payload type chosen by each service call, such as one message, a message list, or
     * Void.
     */
    @SerializedName("data")
    private T mData;

    @Nullable
    @SerializedName("stickyMessage")
    private String mStickyMessage;

    @SerializedName("paging")
    private ParleyPaging mPaging;

    public T getData() {
        return mData;
    }

    @Nullable
    public Agent getAgent() {
        return mAgent;
    }

    public ParleyPaging getPaging() {
        return mPaging;
    }

    @Nullable
    public String getStickyMessage() {
        return mStickyMessage;
    }
}
