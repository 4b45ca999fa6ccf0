/*
 * Holds an agent's id, name, avatar and typing time, filled by Gson from the JSON keys named in
 * the annotations, and passed between Android components as a Parcelable. The write and read order
 * in the Parcel code must stay the same.
 */
package com.synotro.parleylib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Agent implements Parcelable {

    @SerializedName("id")
    private Integer mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("avatar")
    private String mAvatar;


    @SerializedName("isTyping")
    private long mIsTyping;

    public Agent() {
    }

    public Integer getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    /**
     * Treats mIsTyping as seconds and multiplies by 1000 to get milliseconds, so an unset value of
     * 0 gives the epoch.
     */
    public Date getIsTyping() {
        return new Date(mIsTyping * 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue, unlike writeInt, can carry a null id; the Parcel constructor reads it back
        // with readValue.
        dest.writeValue(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mAvatar);
        dest.writeLong(this.mIsTyping);
    }

    protected Agent(Parcel in) {
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mName = in.readString();
        this.mAvatar = in.readString();
        this.mIsTyping = in.readLong();
    }

    public static final Parcelable.Creator<Agent> CREATOR = new Parcelable.Creator<Agent>() {
        @Override
        public Agent createFromParcel(Parcel source) {
            return new Agent(source);
        }

        @Override
        public Agent[] newArray(int size) {
            return new Agent[size];
        }
    };
}
