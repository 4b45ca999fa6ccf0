package com.synotro.parleylib.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;

import com.google.gson.annotations.SerializedName;
import com.synotro.parleylib.R;
import com.synotro.parleylib.util.Constants;

/**
 * This class holds de configuration provided by the API
 */
public class Config {

    /**
     * Bubble will not have a border
     */
    public static final int INFO_TEXT_BORDER_NO_BORDER = 0;
    /**
     * Bubble has strict border (top and bottom of screen -> screen width)
     */
    public static final int INFO_TEXT_BORDER_TOP_AND_BOTTOM_BORDER = 1;
    /**
     * Bubble has 4 borders. (almost like other bubbles widgets)
     */
    public static final int INFO_TEXT_BORDER_ALL_BORDERS = 2;
    /**
     * 	corporate account name
     */
    @SerializedName("name")
    private String mName;
    /**
     * 	corporate phone number for "call us" option
     */
    @SerializedName("telephone")
    private String mTelephoneNumber;
    /**
     * 	default, serif, monospace, opensans, pt_sans, akkurat
     */
    @SerializedName("font")
    private int mFont;
    /**
     * 	URL to app background image
     */
    @SerializedName("backgroundImage")
    private String mMainBackgroundImage;
    /**
     * 	color of text in chat page
     */
    @SerializedName("navTextColor")
    private String mNavigationTextColor;
    /**
     * 	chat balloon style: 0 - default, 1 - telegram, 2 - whatsapp , 3- company style
     */
    @SerializedName("balloonStyle")
    private Integer mBalloonStyle;
    /**
     * 	Indicator of balloon border for date messages
     */
    @SerializedName("dateBorder")
    private Boolean mDateBorder;
    /**
     * 	color of font for date messages
     */
    @SerializedName("dateColor")
    private String mDateColor;
    /**
     * 	background color for input line
     */
    @SerializedName("inputBackgroundColor")
    private String mInputBackgroundColor;
    /**
     * 	text color for input windows
     */
    @SerializedName("inputTextColor")
    private String mInputTextColor;
    /**
     * 	background color for input field
     */
    @SerializedName("inputFieldBackgroundColor")
    private String mInputFieldBackgroundColor;
    /**
     * 	text color for input field
     */
    @SerializedName("inputFieldTextColor")
    private String mInputFieldTextColor;
    /**
     * 	placeholder color for input field
     */
    @SerializedName("inputFieldPlaceholderColor")
    private String mInputFieldPlaceholderColor;
    /**
     * 	background color for user balloon
     */
    @SerializedName("userBackgroundColor")
    private String mUserBubbleBackgroundColor;
    /**
     * 	user text color
     */
    @SerializedName("userTextColor")
    private String mUserBubbleTextColor;
    /**
     * 	user text link color
     */
    @SerializedName("userTextLinkColor")
    private String mUserBubbleTextLinkColor;
    /**
     * 	user time color
     */
    @SerializedName("userTimeColor")
    private String mUserBubbleTimeColor;
    /**
     * 	sent message color
     */
    @SerializedName("userSentColor")
    private String mUserBubbleSentColor;
    /**
     * 	background color for account balloon
     */
    @SerializedName("accountBackgroundColor")
    private String mAccountBubbleBackgroundColor;
    /**
     * 	account text color
     */
    @SerializedName("accountTextColor")
    private String mAccountBubbleTextColor;
    /**
     * 	account text link color
     */
    @SerializedName("accountTextLinkColor")
    private String mAccountBubbleTextLinkColor;
    /**
     * 	account time color
     */
    @SerializedName("accountTimeColor")
    private String mAccountBubbleTimeColor;
    /**
     * 	background color for chat window
     */
    @SerializedName("backgroundColor")
    private String mMainBackgroundColor;
    /**
     * 	if true, then user can send and receive images
     */
    @SerializedName("allowImage")
    private boolean mAllowImage;
    /**
     * 	generic push message from the server
     */
    @SerializedName("genericPushMessage")
    private String mGenericPushMessage;
    /**
     * 	background color of InfoText
     */
    @SerializedName("infoTextBackgroundColor")
    private String mInfoTextBackgroundColor;
    /**
     * 	border of info text
     */
    @SerializedName("infoTextBorder")
    private Integer mInfoTextBorder;
    /**
     * 	Color of InfoText
     */
    @SerializedName("infoTextColor")
    private String mInfoTextColor;
    /**
     * 	Text to display, in html-style
     */
    @SerializedName("infoText")
    private String mInfoText;

    /**
     * Gets the corporate account name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the corporate phone number for "call us" option
     */
    public String getTelephoneNumber() {
        return mTelephoneNumber;
    }

    /**
     * Gets the font to use in the chat.
     */
    public int getFont() {
        return mFont;
    }

    /**
     * Gets ths typeface belonging to font value which was returned by the server.
     *
     * @param context the context
     * @return the Typeface of the chosen typeface
     */
    public Typeface getTypeface(Context context) {
        // Maps the server font code to a bundled font resource: 2 serif, 3 monospace, 4 opensans,
        // 5 ptsans, 99 akkurat. Any other value, including 0 and 1, falls back to sansserif.
        Integer font;
        switch (getFont()) {
            case Constants.Fonts.FONTTYPE_OPENSANS:
                font = R.font.opensans;
                break;
            case Constants.Fonts.FONTTYPE_MONOSPACE:
                font = R.font.monospace;
                break;
            case Constants.Fonts.FONTTYPE_PTSANS:
                font = R.font.ptsans;
                break;
            case Constants.Fonts.FONTTYPE_SERIF:
                font = R.font.serif;
                break;
            case Constants.Fonts.FONTTYPE_AKKURAT:
                font = R.font.akkurat;
                break;
            default:
                font = R.font.sansserif;
                break;
        }
        return ResourcesCompat.getFont(context, font);
    }

    /**
     * Gets the bold variant of ths typeface belonging to font value which was returned by the server.
     *
     * @param context the context
     * @return the Typeface of the chosen typeface and the bold variant
     */
    public Typeface getTypefaceBold(Context context) {
        // Only font code 99 has a separate bold resource; every other code returns the regular
        // typeface.
        if(getFont() == Constants.Fonts.FONTTYPE_AKKURAT) {
            return ResourcesCompat.getFont(context, R.font.akkurat_bold);
        }
        return getTypeface(context);
    }

    /**
     * Gets if images are allowed
     */
    public boolean isAllowImage() {
        return mAllowImage;
    }

    /**
     * Gets the color of chat background
     */
    @Nullable
    public String getMainBackgroundColor() {
        return mMainBackgroundColor;
    }

    /**
     * Gets the Url to app background image
     */
    public String getMainBackgroundImage() {
        return mMainBackgroundImage;
    }

    /**
     * Gets the color of text in chat page
     */
    public String getNavigationTextColor() {
        return mNavigationTextColor;
    }

    /**
     * Gets the chat balloon style: 0 - default, 1 - telegram, 2 - whatsapp , 3- company style
     *
     * @return the integer of balloon style
     */
    public Integer getBalloonStyle() {
        return mBalloonStyle;
    }

    /**
     * Gets the date balloon border.
     *
     * @return the date border
     */
    public Boolean getDateBorder() {
        return mDateBorder;
    }

    /**
     * Gets the date color.
     *
     * @return the date color
     */
    public String getDateColor() {
        return mDateColor;
    }

    /**
     * Gets the input background color.
     *
     * @return the input background color
     */
    public String getInputBackgroundColor() {
        return mInputBackgroundColor;
    }

    /**
     * Gets the input text color.
     *
     * @return the input text color
     */
    public String getInputTextColor() {
        return mInputTextColor;
    }

    /**
     * Gets the input field background color.
     *
     * @return the input field background color
     */
    public String getInputFieldBackgroundColor() {
        return mInputFieldBackgroundColor;
    }

    /**
     * Gets the input field text color.
     *
     * @return the input field text color
     */
    public String getInputFieldTextColor() {
        return mInputFieldTextColor;
    }

    /**
     * Gets the input field text place holder color.
     *
     * @return the input field text place holder color
     */
    public String getInputFieldPlaceholderColor() {
        return mInputFieldPlaceholderColor;
    }

    /**
     * Gets the user bubble background color.
     *
     * @return the user bubble background color
     */
    public String getUserBubbleBackgroundColor() {
        return mUserBubbleBackgroundColor;
    }

    /**
     * Gets the user bubble text color.
     *
     * @return the user bubble text color
     */
    public String getUserBubbleTextColor() {
        return mUserBubbleTextColor;
    }

    /**
     * Gets the user bubble text link color.
     *
     * @return the user bubble text link color
     */
    public String getUserBubbleTextLinkColor() {
        return mUserBubbleTextLinkColor;
    }

    /**
     * Gets the user bubble time color.
     *
     * @return the user bubble time color
     */
    public String getUserBubbleTimeColor() {
        return mUserBubbleTimeColor;
    }

    /**
     * Gets the user bubble sent color.
     *
     * @return the user bubble sent color
     */
    public String getUserBubbleSentColor() {
        return mUserBubbleSentColor;
    }

    /**
     * Gets the account bubble background color.
     *
     * @return the account bubble background color
     */
    public String getAccountBubbleBackgroundColor() {
        return mAccountBubbleBackgroundColor;
    }

    /**
     * Gets the account bubble text color.
     *
     * @return the account bubble text color
     */
    public String getAccountBubbleTextColor() {
        return mAccountBubbleTextColor;
    }

    /**
     * Gets the account bubble text link color.
     *
     * @return the account bubble text link color
     */
    public String getAccountBubbleTextLinkColor() {
        return mAccountBubbleTextLinkColor;
    }

    /**
     * Gets the account bubble time color.
     *
     * @return the account bubble time color
     */
    public String getAccountBubbleTimeColor() {
        return mAccountBubbleTimeColor;
    }

    /**
     * Gets the background color of info text.
     *
     * @return the background color of info text
     */
    @Nullable
    public String getInfoTextBackgroundColor() {
        return mInfoTextBackgroundColor;
    }

    /**
     * Gets the border of info text.
     *
     * @return the info text border
     */
    public Integer getInfoTextBorder() {
        return mInfoTextBorder;
    }

    /**
     * Gets the color of info text.
     *
     * @return the color of info text
     */
    public String getInfoTextColor() {
        return mInfoTextColor;
    }

    /**
     * Gets the text to display in html-style.
     *
     * @return the text to display
     */
    public String getInfoText() {
        return mInfoText;
    }

    /**
     * Gets the message which is send from the server, to display a push message for general information to the user.
     *
     * @return the generic push message
     */
    public String getGenericPushMessage() {
        return mGenericPushMessage;
    }

    /**
     * Gets the main background color parsed.
     *
     * @return the main background color parsed
     */
    @ColorInt
    public int getMainBackgroundColorParsed() {
        // Server colors come without a leading '#', for example "FF0000" becomes "#FF0000". An
        // empty or null value gives transparent. Text that is not a valid color makes parseColor
        // throw IllegalArgumentException.
        if (getMainBackgroundColor() != null && !getMainBackgroundColor().isEmpty())
            return Color.parseColor("#" + getMainBackgroundColor());
        else
            return Color.TRANSPARENT;
    }

    /**
     * Gets the info text background color parsed.
     *
     * @return the info text background color parsed
     */
    @ColorInt
    public int getInfoTextBackgroundColorParsed() {
        // This follows the same rule as the main background: the '#' is added here, and null or
        // empty input gives transparent.
        if (getInfoTextBackgroundColor() != null && !getInfoTextBackgroundColor().isEmpty())
            return Color.parseColor("#" + getInfoTextBackgroundColor());
        else
            return Color.TRANSPARENT;
    }

    /**
     * Checks if it is an input balloon style.
     *
     * @return true if it is an input balloon style and false if not
     */
    public boolean isInputBalloonStyle() {
        // getBalloonStyle returns a nullable Integer; comparing it with an int unboxes it, so a
        // config without balloonStyle throws NullPointerException here.
        return getBalloonStyle() == Constants.BalloonStyles.BALLOON_STYLE_DEFAULT || getBalloonStyle() == Constants.BalloonStyles.BALLOON_STYLE_SECOND;
    }

    /**
     * Returns whether the agent name should be rendered above the chat bubble.
     *
     * @return true if the agent name should be rendered above the chat bubble.
     */
    public boolean shouldShowAgentName() {
        // Style 3 is the one style that shows the agent name. A null style unboxes and throws, as
        // it does above.
        return getBalloonStyle() == Constants.BalloonStyles.BALLOON_STYLE_THIRD;
    }

    /**
     * Returns the format in which the date messages should appear
     *
     * @return the date message format as a string
     */
    public String getDateFormatDateMessage() {
        // Style 3 uses a numeric day-month-year date; every other style shows day and full month
        // name without a year.
        if (getBalloonStyle() != Constants.BalloonStyles.BALLOON_STYLE_THIRD) {
            return "d MMMM";
        } else {
            return "dd-MM-yyyy";
        }
    }
}
