package com.synotro.parleylib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.config.ConfigurationException;
import com.google.gson.Gson;
import com.synotro.parleylib.model.ChatMessage;
import com.synotro.parleylib.model.Config;
import com.synotro.parleylib.model.Device;
import com.synotro.parleylib.net.Connectivity;
import com.synotro.parleylib.net.response.ParleyResponse;
import com.synotro.parleylib.net.service.ChatMessageService;
import com.synotro.parleylib.net.service.ConfigService;
import com.synotro.parleylib.net.service.DeviceService;
import com.synotro.parleylib.notification.Notification;

import java.util.HashMap;
import java.util.Map;

import okhttp3.CookieJar;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main library class is a singleton.
 */
public class Parley {

    private static Parley mInstance;

    private ParleyListener mListener;
    private ParleyChatMessageListener mChatMessageListener;

    private Config mConfig;

    private CookieJar mCookieJar;
    private String mAppSecret;
    private String mUniqueDeviceIdentifier;
    private String mUserAuthorization;
    private HashMap<String, String> mUserAdditionalInformation;
    private String mBaseUrl = "https://api.chatservice.example";
    private String mBasePath = "/clientApi/v1.2/";
    private Boolean mSslPinningEnabled = false;
    /**
     * Headers are kept in a mutable map that is returned directly, so changes through
     * getHttpHeaders affect the shared set.
     */
    @NonNull
    private HashMap<String, String> mHttpHeaders = new HashMap<>();

    private Boolean mToolbarEnabled = true;
    private Boolean mOfflineMessagingEnabled = true;
    private Boolean mDebugEnabled = false;

    /**
     * Creates an instance with the default settings. Use {@link #getInstance()} for the shared instance.
     */
    public Parley() {}

    /**
     * Getter for the single instance.
     *
     * @return Returns the single instance of the library class.
     */
    public static Parley getInstance() {
        if (mInstance == null)
            mInstance = new Parley();

        return mInstance;
    }

    /**
     * Static initialization method.
     *
     * @param context             Context of the Application or Activity.
     * @param listener            Callback listener for the library.
     * @param appSecret           The company app secret.
     * @param skipAutomaticConfigure When false, the SDK configures itself upon initialization.
     */
    public static void init(Context context,
                            ParleyListener listener,
                            String appSecret,
                            boolean skipAutomaticConfigure) {
        getInstance().setListener(listener);
        getInstance().setAppSecret(appSecret);

        // ANDROID_ID is used as the device identifier; the private setter means it can only be set
        // here.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        getInstance().setUniqueDeviceIdentifier(androidId);

        // When skipped, the caller must call configure itself before isInitialized returns true.
        if (!skipAutomaticConfigure)
            getInstance().configure(context);
    }

    /**
     * True only after a config has been set in memory, either by a successful configure or by
     * setConfig; a config only present in shared preferences does not count until
     * getConfig(Context) loads it.
     */
    public boolean isInitialized() {
        return getConfig() != null;
    }

    /**
     * Getter for the callback listener.
     *
     * @return Returns the callback listener.
     */
    public ParleyListener getListener() {
        return mListener;
    }

    /**
     * Setter for the callback listener.
     *
     * @param listener Callback listener for the library.
     */
    public void setListener(ParleyListener listener) {
        mListener = listener;
    }

    /**
     * Getter for the chat message callback listener
     *
     * @return Returns the chat message callback listener
     */
    public ParleyChatMessageListener getChatMessageListener() {
        return mChatMessageListener;
    }

    /**
     * Setter for the chat message callback listener
     *
     * @param chatMessageListener Callback listener for the chat messages.
     */
    public void setChatMessageListener(ParleyChatMessageListener chatMessageListener) {
        mChatMessageListener = chatMessageListener;
    }

    /**
     * Getter for the app secret.
     *
     * @return Returns the app secret.
     */
    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * Setter for the app secret.
     *
     * @param appSecret The company app secret.
     */
    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    /**
     * Getter for the base url.
     *
     * @return Returns the base url.
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Setter for the base url.
     *
     * @param baseUrl the base url on which http requests are performed.
     */
    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * Getter for the base path.
     *
     * @return Returns the base path for http requests.
     */
    public String getBasePath() {
        return mBasePath;
    }

    /**
     * Setter for the base path.
     *
     * @param basePath Trailing slash is automatically added when not present.
     */
    public void setBasePath(String basePath) {
        // Keeps the path ending in "/" so relative request paths append to it; for example
        // "/clientApi/v2" becomes "/clientApi/v2/". A null argument throws NullPointerException.
        mBasePath = (!basePath.endsWith("/")) ? basePath + "/" : basePath;
    }

    /**
     * Getter for the is SSL pinning enabled boolean.
     *
     * @return Returns true if SSL pinning is enabled.
     */
    public Boolean getSslPinningEnabled() {
        return mSslPinningEnabled;
    }

    /**
     * Initialization method for SSL pinning.
     *
     * @param context          Context of the Application or Activity.
     * @param listener         Set a listener on this if initialization fails or success.
     * @param xmlConfigRes     Please supply the resource number of the xml config for TrustKit.
     */
    public void enableSslPinning(Context context,
                                 ParleySslPinningListener listener,
                                 @Nullable @XmlRes Integer xmlConfigRes) {
        // Calling this again after success only repeats the success callback and never
        // re-initializes TrustKit or applies a different xml config.
        if (mSslPinningEnabled) {
            if (listener != null)
                listener.onEnableSslPinningSuccess();

            return;
        }

        // TrustKit.getInstance throws IllegalStateException when TrustKit is not initialized yet;
        // that case falls through to initialization, otherwise the existing instance is reused.
        try {
            TrustKit.getInstance();
            mSslPinningEnabled = true;

            if (listener != null)
                listener.onEnableSslPinningSuccess();
        } catch (IllegalStateException ex) {
            try {
                // With no resource given, TrustKit reads the app's default network security
                // configuration; otherwise the given xml resource is used.
                if (xmlConfigRes == null)
                    TrustKit.initializeWithNetworkSecurityConfiguration(context);
                else
                    TrustKit.initializeWithNetworkSecurityConfiguration(context, xmlConfigRes);

                mSslPinningEnabled = true;

                if (listener != null)
                    listener.onEnableSslPinningSuccess();
            } catch (IllegalArgumentException | ConfigurationException e) {
                // On failure the flag stays false, so a later call tries initialization again.
                if (listener != null)
                    listener.onEnableSslPinningFailed(e.getMessage());
            }
        }
    }

    /**
     * Getter for the CookieJar, which is used for the library's session cookie.
     *
     * @return Returns the CookieJar that is used for the library's session cookie.
     */
    public CookieJar getCookieJar() {
        return mCookieJar;
    }

    /**
     * Setter for the CookieJar, which can be used to retrieve the library's session cookie.
     *
     * @param cookieJar CookieJar instance.
     */
    public void setCookieJar(CookieJar cookieJar) {
        mCookieJar = cookieJar;
    }

    /**
     * Getter for parley device identifier.
     *
     * @return Returns parley device identifier.
     */
    public String getUniqueDeviceIdentifier() {
        return mUniqueDeviceIdentifier;
    }

    /**
     * Setter for the parley device identifier.
     */
    private void setUniqueDeviceIdentifier(String uniqueDeviceIdentifier) {
        mUniqueDeviceIdentifier = uniqueDeviceIdentifier;
    }

    /**
     * Getter for the chat config.
     *
     * @return Returns the chat config.
     */
    @Nullable
    public Config getConfig(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored copy always overwrites the in-memory config when present, so after a
        // successful configure with offline messaging on, both hold the same value.
        if (prefs.contains("config")) {
            String json = prefs.getString("config", "");
            mConfig = new Gson().fromJson(json, Config.class);
        }

        return mConfig;
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * Setter for the chat config.
     */
    private void setConfig(Context context, Config config) {
        // The in-memory config is always updated; it is written to shared preferences only when
        // offline messaging is enabled, so with it disabled getConfig(Context) may still return an
        // older stored config.
        setConfig(config);

        if (isOfflineMessagingEnabled()) {
            String json = new Gson().toJson(config);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config", json).apply();
        }
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    /**
     * Getter for the offline messaging enabled boolean.
     *
     * @return Returns true when offline messaging is enabled.
     */
    public Boolean isOfflineMessagingEnabled() {
        return mOfflineMessagingEnabled;
    }

    /**
     * Setter for the offline messaging enabled boolean.
     *
     * @param offlineMessagingEnabled Boolean to enable or disable offline messaging.
     */
    public void setOfflineMessagingEnabled(Boolean offlineMessagingEnabled) {
        mOfflineMessagingEnabled = offlineMessagingEnabled;
    }

    /**
     * Getter for the toolbar enabled boolean.
     *
     * @return Returns true when the toolbar is enabled.
     */
    public Boolean isToolbarEnabled() {
        return mToolbarEnabled;
    }

    /**
     * Setter for the toolbar enabled boolean.
     *
     * @param toolbarEnabled Boolean to enable or disable toolbar.
     */
    public void setToolbarEnabled(Boolean toolbarEnabled) {
        mToolbarEnabled = toolbarEnabled;
    }

    /**
     * Getter for the debug enabled boolean.
     *
     * @return Returns true when debugging is enabled.
     */
    public Boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    /**
     * Setter for the debug boolean.
     *
     * @param debugEnabled Boolean to enable or disable debugging.
     */
    public void setDebugEnabled(Boolean debugEnabled) {
        mDebugEnabled = debugEnabled;
    }

    /**
     * Configuration method for the library. This method gets the latest config from the servers.
     * This method gets called automatically in the 'init' method, but can also be used to manually re-sync the chat settings.
     *
     * @param context Context of the Application or Activity.
     */
    public void configure(Context context) {
        // Offline shortcut: with no network and a config already stored, success is reported from
        // the stored copy and no request is made. If no listener is set, a request is still
        // attempted even when offline.
        if (!Connectivity.isInternetAvailable(context) && getConfig(context) != null && getListener() != null) {
            getListener().onConfigureSuccess();
            return;
        }

        ConfigService service = Connectivity.getRetrofit().create(ConfigService.class);

        Call<ParleyResponse<Config>> call = service.get();

        call.enqueue(new Callback<ParleyResponse<Config>>() {
            @Override
            public void onResponse(Call<ParleyResponse<Config>> call, Response<ParleyResponse<Config>> response) {
                if (response.isSuccessful()) {
                    // The callback runs after configure returns, so the captured context must
                    // still be usable then; the listener is read again at this point rather than
                    // at call time.
                    setConfig(context, response.body().getData());

                    if (getListener() != null) getListener().onConfigureSuccess();
                } else if (getListener() != null) {
                    getListener().onConfigureFailed(call.request(), response);
                }
            }

            @Override
            public void onFailure(Call<ParleyResponse<Config>> call, Throwable t) {
                // A transport failure reports both a generic request failure and a configure
                // failure, each with a null response, so listeners see two callbacks for one
                // failed call.
                if (getListener() != null) {
                    getListener().onRequestFailed(call.request(), null);
                    getListener().onConfigureFailed(call.request(), null);
                }
            }
        });
    }

    /**
     * Register the current user logged in.
     * This method should be called everytime a user is logged in.
     * Use this method only if you want to authenticate users.
     *
     * @param userAuthorization         A user specific identifier (preferably an encrypted string).
     * @param userAdditionalInformation A hashmap with custom values ("key": "value") that should be added to the user when it is saved.
     */
    public void registerUser(String userAuthorization,
                             HashMap<String, String> userAdditionalInformation) {
        setUserAuthorization(userAuthorization);
        setUserAdditionalInformation(userAdditionalInformation);
    }

    /**
     * Unregister the current user, i.e. set user authentication and additional user information to 'null',
     * and register the device again.
     * This method should be called everytime a user is logged out.
     *
     * @param uniqueDeviceIdentifier A unique identifier of the end user device.
     */
    public void unRegisterUser(String uniqueDeviceIdentifier) {
        // The authorization and extra information are cleared before registering, so the
        // registered device carries no user data.
        setUserAuthorization(null);
        setUserAdditionalInformation(null);

        registerDevice(uniqueDeviceIdentifier);
    }

    /**
     * User authorization.
     * This can be a user specific identifier (preferably an encrypted string).
     * This value will be added to the user when it is saved.
     *
     * @return A user specific identifier (preferably an encrypted string).
     */
    public String getUserAuthorization() {
        return mUserAuthorization;
    }

    /**
     * User authorization.
     * This can be a user specific identifier (preferably an encrypted string).
     * This value will be added to the user when it is saved.
     */
    private void setUserAuthorization(String userAuthorization) {
        mUserAuthorization = userAuthorization;
    }

    /**
     * User additional information.
     * This hashmap can contain custom values ("key": "value") that will be added to the user when it is saved.
     *
     * @return A hashmap with custom values ("key": "value") that will be added to the user when it is saved.
     */
    public HashMap<String, String> getUserAdditionalInformation() {
        return mUserAdditionalInformation;
    }

    /**
     * User additional information.
     * This hashmap can contain custom values ("key": "value") that will be added to the user when it is saved.
     */
    private void setUserAdditionalInformation(HashMap<String, String> userAdditionalInformation) {
        mUserAdditionalInformation = userAdditionalInformation;
    }

    /**
     * Getter for the extra http headers.
     *
     * @return Returns the extra http headers.
     */
    @NonNull
    public HashMap<String, String> getHttpHeaders() {
        return mHttpHeaders;
    }

    /**
     * Manually add an extra http header.
     *
     * @param key   Key to be used as identifier.
     * @param value Value as the data.
     */
    public void addHttpHeader(String key, String value) {
        mHttpHeaders.put(key, value);
    }

    /**
     * Manually remove an extra http header.
     *
     * @param key Key to be used as identifier.
     */
    public void removeHttpHeader(String key) {
        mHttpHeaders.remove(key);
    }

    /**
     * Manually register the device without creating a chat.
     *
     * @param uniqueDeviceIdentifier A unique identifier of the end user device.
     */
    public void registerDevice(String uniqueDeviceIdentifier) {
        Device device = new Device(uniqueDeviceIdentifier);

        // Extra information is attached only when present; after unRegisterUser it is null and
        // none is sent.
        if (getUserAdditionalInformation() != null)
            device.setUserAdditionalInformation(getUserAdditionalInformation());

        DeviceService service = Connectivity.getRetrofit().create(DeviceService.class);

        Call<Void> call = service.register(device);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only the HTTP status is checked, since the response has no body.
                if (response.isSuccessful()) {
                    if (getListener() != null)
                        getListener().onDeviceRegistrationSuccess();
                } else if (getListener() != null)
                    getListener().onDeviceRegistrationFailed(response);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (getListener() != null) {
                    getListener().onRequestFailed(call.request(), null);
                    getListener().onDeviceRegistrationFailed(null);
                }
            }
        });
    }

    /**
     * Method to handle silent pushes(i.e. pushes where only the data field is filled).
     */
    public void handlePushMessageSilent(Map<String, String> dataPayload) {
        // NOT A IRISCHAT PUSH
        if (getChatMessageListener() == null || !dataPayload.containsKey("irischat")) {
            return;
        }

        try {
            // The "irischat" value is itself a JSON string; a malformed value, a missing field or
            // a non-integer messageId ends in the JSONException handler without any callback.
            JSONObject object = new JSONObject(dataPayload.get("irischat"));

            String type = object.getString("type");

            // Unknown types are ignored silently.
            switch (type) {
                case "message":
                    handleChatMessage(object.getInt("messageId"));
                break;

                case "event":
                    handleEvent(object.getString("name"));
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Method to handle the push events. */
    private void handleEvent(String name) {
        // Unknown event names are ignored; the caller already checked that a chat message listener
        // exists.
        switch (name) {
            case "startTyping":
                getChatMessageListener().onAgentStartTyping();
            break;

            case "stopTyping":
                getChatMessageListener().onAgentStopTyping();
            break;
        }
    }

    /**
     * Main method to be called to handle a chat push message. Should be called when the app receives a push message.
     *
     * @param context         Context of the Application or Activity
     * @param dataPayload The data payload of the received push message
     */
    public void handlePushMessage(Context context,
                                  Map<String, String> dataPayload,
                                  Intent intent) {
        // Silent handling runs first so a message fetch or typing event starts whether or not a
        // notification is shown.
        handlePushMessageSilent(dataPayload);

        // A notification is shown only when no chat screen is active and the payload carries a
        // "message"; an active chat gets the update through its listener instead.
        if ((getChatMessageListener() == null || !getChatMessageListener().isChatActive())
            && dataPayload.containsKey("message")) {
            String message = dataPayload.get("message");
            Config config = this.getConfig(context);

            // A non-empty generic push text from the config replaces the payload text, so message
            // content need not appear in the notification.
            if (config != null &&
                config.getGenericPushMessage() != null &&
                !config.getGenericPushMessage().isEmpty())
                message = config.getGenericPushMessage();

            Notification.from(context).showChatMessage(message, intent);
        }
    }

    /** Method to handle a push. */
    private void handleChatMessage(Integer messageId) {
        ChatMessageService service = Connectivity.getRetrofit().create(ChatMessageService.class);

        Call<ParleyResponse<ChatMessage>> call = service.get(messageId);

        call.enqueue(new Callback<ParleyResponse<ChatMessage>>() {
            @Override
            public void onResponse(Call<ParleyResponse<ChatMessage>> call, Response<ParleyResponse<ChatMessage>> response) {
                // The listener is checked again here because it may have been cleared while the
                // request was in flight.
                if (response.isSuccessful()) {
                    ChatMessage chatMessage = response.body().getData();

                    // NEW CHAT MESSAGE RECEIVED
                    if (getChatMessageListener() != null) {
                        // IF THE CHAT WINDOW ISN'T OPEN, IT SHOULD BE RELOADED INSTEAD
                        if (getChatMessageListener().isChatActive())
                            getChatMessageListener().onNewChatMessage(chatMessage);
                        else
                            getChatMessageListener().onReloadChat();
                    }
                }
                // HANDLE ERROR
                else if (getChatMessageListener() != null) {
                    // Any failed fetch falls back to a full reload so the chat does not miss the
                    // message.
                    getChatMessageListener().onReloadChat();
                }
            }

            @Override
            public void onFailure(Call<ParleyResponse<ChatMessage>> call, Throwable t) {
                // Transport failures are also reported to the general listener, while an
                // unsuccessful HTTP status is not.
                if (getListener() != null)
                    getListener().onRequestFailed(call.request(), null);

                // HANDLE ERROR
                if (getChatMessageListener() != null) {
                    getChatMessageListener().onReloadChat();
                }
            }
        });
    }

    /**
     * This callback listener provides connection and response status to the calls.
     */
    public interface ParleyListener {
        void onConfigureSuccess();
        void onConfigureFailed(@Nullable Request request, @Nullable Response response);

        void onDeviceRegistrationSuccess();
        void onDeviceRegistrationFailed(@Nullable Response response);

        void onRequestFailed(@Nullable Request request, @Nullable Response response);
        void onUserUnauthorized();

        void onChatMessageSend();
    }

    /**
     * This callback listener provides SSL pinning status.
     */
    public interface ParleySslPinningListener {
        void onEnableSslPinningSuccess();
        void onEnableSslPinningFailed(String errorMessage);
    }

    /**
     * This callback listener provides info about chat messages.
     */
    public interface ParleyChatMessageListener {
        Boolean isChatActive();
        void onReloadChat();

        void onNewChatMessage(ChatMessage chatMessage);

        void onAgentStartTyping();
        void onAgentStopTyping();
    }

}
