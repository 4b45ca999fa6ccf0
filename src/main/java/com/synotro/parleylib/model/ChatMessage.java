/*
 * Represents one chat row. Gson fills the id, time, text, image URL, type and agent from JSON, and
 * the app sets the send status, image type and Bitmap locally. The type id classifies the row,
 * with negative values for typing and date rows, and the send status tracks storage on the server.
 * getImageUrl builds a server URL from the Parley singleton once the message has an id. Parcelling
 * copies every field except the Bitmap, so a message rebuilt from a Parcel has no bitmap.
 */
package com.synotro.parleylib.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.synotro.parleylib.Parley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatMessage implements Parcelable {

    /**
     * Message not yet stored on server
     */
    public static final int SEND_STATUS_PENDING = 0;

    /**
     * Message successfully stored on server
     */
    public static final int SEND_STATUS_SUCCESS = 1;

    /**
     * Failed to sent, retry
     */
    public static final int SEND_STATUS_RETRY = 2;

    /**
     * Message with typeId = -1 is an isTyping message.
     */
    public static final int MESSAGE_TYPE_IS_TYPING = -1;

    /**
     * Message with typeId = -2 is date message
     */
    public static final int MESSAGE_TYPE_DATE = -2;

    /**
     * Message which is created by app for info purpose.
     */
    public static final int MESSAGE_TYPE_INFO = 0;
    /**
     * Message which is from user (self) originated.
     */
    public static final int MESSAGE_TYPE_OWN_MESSAGE = 1;
    /**
     * Message which is a response message from Parley.
     */
    public static final int MESSAGE_TYPE_RESPONSE_MESSAGE = 2;
    /**
     * Message which is auto sent.
     */
    public static final int MESSAGE_TYPE_AUTO_MESSAGE = 3;

    /**
     * Starts as pending; within this class only setSendStatus changes it.
     */
    @Expose
    @SerializedName("send_status")
    private int mSendStatus = SEND_STATUS_PENDING;

    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * Seconds since the epoch, the unit getDate assumes.
     */
    @Expose
    @SerializedName("time")
    private long mTimeStamp;
    @Expose
    @SerializedName("message")
    private String mMessage;
    @Expose
    @SerializedName("image")
    private String mImageUrl;
    @Expose
    @SerializedName("typeId")
    private int mTypeId;
    @SerializedName("agent")
    private Agent mAgent;
    // This property is used to indicate the type of image when we send a new one to api (png / jpeg)
    @Expose
    private String mImageType;
    // This property contains the bitmap of the image of the message
    private Bitmap mImageBitmap;

    public ChatMessage() {
    }

    public int getId() {
        return mId;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public int getTypeId() {
        return this.mTypeId;
    }

    public void setTypeId(int typeId) {
        this.mTypeId = typeId;
    }

    public Agent getAgent() {
        return this.mAgent;
    }

    public String getImageUrl() {
        // With a non-null stored URL and a non-zero id, the stored value is ignored and a URL is
        // built as base URL + base path + "images/" + id, for example ending in "images/42" for id
        // 42. Otherwise the stored value is returned, which may be null.
        if(this.mImageUrl != null && this.getId() != 0)
            return Parley.getInstance().getBaseUrl() + Parley.getInstance().getBasePath() + "images/" + getId();

        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public Date getDate() {
        // Scales seconds to milliseconds, so 1500000000 becomes 1500000000000 ms.
        return new Date(mTimeStamp * 1000);
    }

    public String getFormattedTime() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // It gives 24-hour hours and minutes in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(getDate());
    }

    public int getSendStatus() {
        return mSendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.mSendStatus = sendStatus;
    }

    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.mImageBitmap = imageBitmap;
    }

    public String getImageType() {
        return mImageType;
    }

    public void setImageType(String imageType) {
        this.mImageType = imageType;
    }

    /**
     * Takes seconds, not milliseconds.
     */
    public void setTimeStamp(long mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor, and the Bitmap is
        // not written.
        dest.writeInt(this.mId);
        dest.writeLong(this.mTimeStamp);
        dest.writeString(this.mMessage);
        dest.writeString(this.mImageUrl);
        dest.writeInt(this.mTypeId);
        dest.writeParcelable(this.mAgent, flags);
        dest.writeInt(this.mSendStatus);
        dest.writeString(this.mImageType);
    }

    protected ChatMessage(Parcel in) {
        this.mId = in.readInt();
        this.mTimeStamp = in.readLong();
        this.mMessage = in.readString();
        this.mImageUrl = in.readString();
        this.mTypeId = in.readInt();
        // Passes Agent's class loader so its CREATOR can be found when unparcelling.
        this.mAgent = in.readParcelable(Agent.class.getClassLoader());
        this.mSendStatus = in.readInt();
        this.mImageType = in.readString();
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
