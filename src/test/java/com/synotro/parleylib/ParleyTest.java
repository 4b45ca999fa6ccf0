/*
 * Tests Parley's setup calls directly, without opening the chat screen: configuration, the
 * headers, cookies and logging on requests, SSL pinning, and device registration. Each test calls
 * Parley.init or a method of Parley.getInstance() and records each listener callback in calls as a
 * short tag. waitForCalls then blocks until enough tags have arrived, and the test asserts their
 * exact order and text. HostBase clears the Parley and TrustKit singletons and points Parley at a
 * new stub server before each test, so a singleton configured in one test does not carry into the
 * next.
 */
package com.synotro.parleylib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.synotro.parleylib.example.ExampleActivity;
import com.synotro.parleylib.example.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configure, request settings, SSL pinning, user and device registration. */
public class ParleyTest extends HostBase {

    /**
     * Synchronized because listener callbacks can append while waitFor reads the size from the
     * test thread.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Failure tags include the HTTP code, or "null" when no response arrived at all, as happens
     * once the stub server is stopped.
     */
    private final Parley.ParleyListener listener = new Parley.ParleyListener() {
        public void onConfigureSuccess() { calls.add("configureSuccess"); }
        public void onConfigureFailed(@Nullable Request request, @Nullable Response response) { calls.add("configureFailed " + (response == null ? null : response.code())); }
        public void onDeviceRegistrationSuccess() { calls.add("deviceSuccess"); }
        public void onDeviceRegistrationFailed(@Nullable Response response) { calls.add("deviceFailed " + (response == null ? null : response.code())); }
        public void onRequestFailed(@Nullable Request request, @Nullable Response response) { calls.add("requestFailed"); }
        public void onUserUnauthorized() { calls.add("unauthorized"); }
        public void onChatMessageSend() { calls.add("sent"); }
    };

    /**
     * Uses >= so that a callback arriving early or late cannot leave the wait hanging; the exact
     * list is checked by the assert that follows.
     */
    private void waitForCalls(int count) throws Exception {
        waitFor(() -> calls.size() >= count);
    }

    @Test
    public void configureGetsTheConfigAndKeepsIt() throws Exception {
        // The stub serves this extra property, so it must show up through getConfig and in the
        // JSON stored under the "config" preference.
        server.getConfig().addProperty("balloonStyle", 3);
        Parley.init(context, listener, ExampleActivity.APP_SECRET, false);
        waitForCalls(1);

        assertEquals("[configureSuccess]", calls.toString());
        assertTrue(Parley.getInstance().isInitialized());
        assertEquals(3, (int) Parley.getInstance().getConfig().getBalloonStyle());
        // The config fetch is the first request init makes, so it is at the head of the recorded
        // queue.
        assertEquals("GET /clientApi/v1.2/config HTTP/1.1", server.takeRequest().getRequestLine());
        assertTrue(preferences().getString("config", "").contains("\"balloonStyle\":3"));
    }

    @Test
    public void configureOfflineWithStoredConfigSucceedsWithoutRequest() throws Exception {
        Parley.init(context, listener, ExampleActivity.APP_SECRET, false);
        waitForCalls(1);
        // Removes the config request from the recorded queue; getRequestCount still counts it,
        // which is why exactly 1 is expected below.
        server.takeRequest();
        // With no active network, the second configure must rely on the config stored by the first
        // one and still report success without contacting the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Parley.getInstance().configure(context);

        assertEquals("[configureSuccess, configureSuccess]", calls.toString());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void configureFailures() throws Exception {
        Parley.getInstance().setOfflineMessagingEnabled(false);
        // The stub was built with APP_SECRET, so a different secret in the identification header
        // gets a 401. The listener hears unauthorized before configureFailed, and Parley stays
        // uninitialized.
        Parley.init(context, listener, "wrong-secret", false);
        waitForCalls(2);
        assertEquals("[unauthorized, configureFailed 401]", calls.toString());
        assertFalse(Parley.getInstance().isInitialized());

        calls.clear();
        // With nothing listening, the request fails without a response, giving requestFailed and
        // then configureFailed null. Because no config was ever fetched, none is stored.
        server.stop();
        Parley.getInstance().configure(context);
        waitForCalls(2);
        assertEquals("[requestFailed, configureFailed null]", calls.toString());
        assertFalse(preferences().contains("config"));
    }

    @Test
    public void requestsCarryTheSettings() throws Exception {
        Parley.init(context, listener, ExampleActivity.APP_SECRET, true);
        Parley parley = Parley.getInstance();
        // Every setting made before configure must appear on the recorded config request: the
        // identification header, the user token as Authorization, the added header but not the
        // removed one, and the jar's cookie.
        parley.setBasePath("/clientApi/v1.2");
        parley.registerUser("user-token", null);
        parley.addHttpHeader("x-extra", "1");
        parley.addHttpHeader("x-removed", "2");
        parley.removeHttpHeader("x-removed");
        parley.setCookieJar(new CookieJar() {
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {}
            public List<Cookie> loadForRequest(HttpUrl url) {
                // The jar supplies the same cookie for any URL, so the Cookie header must be
                // exactly this value.
                return Collections.singletonList(Cookie.parse(url, "session=abc"));
            }
        });
        parley.setDebugEnabled(true);
        final StringBuilder log = new StringBuilder();
        // Debug output is captured from the java.util.logging logger named okhttp3.OkHttpClient.
        // The assert looks there for the "--> GET" line with the full config URL.
        java.util.logging.Logger.getLogger("okhttp3.OkHttpClient").addHandler(new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord record) { log.append(record.getMessage()).append('\n'); }
            public void flush() {}
            public void close() {}
        });

        parley.configure(context);
        waitForCalls(1);

        RecordedRequest request = server.takeRequest();
        assertEquals("/clientApi/v1.2/config", request.getPath());
        assertEquals(ExampleActivity.APP_SECRET + ":" + parley.getUniqueDeviceIdentifier(), request.getHeader("x-iris-identification"));
        assertEquals("user-token", request.getHeader("Authorization"));
        assertEquals("1", request.getHeader("x-extra"));
        assertNull(request.getHeader("x-removed"));
        assertEquals("session=abc", request.getHeader("Cookie"));
        assertTrue(log.toString().contains("--> GET " + server.getBaseUrl() + "/clientApi/v1.2/config"));
    }

    @Test
    public void sslPinningUsesTheHostsConfig() throws Exception {
        Parley parley = Parley.getInstance();
        final List<String> results = new ArrayList<>();
        Parley.ParleySslPinningListener pinningListener = new Parley.ParleySslPinningListener() {
            public void onEnableSslPinningSuccess() { results.add("success"); }
            public void onEnableSslPinningFailed(String errorMessage) { results.add("failed: " + errorMessage); }
        };

        // Not the config the manifest names: TrustKit refuses it and nothing is enabled.
        parley.enableSslPinning(context, pinningListener, com.synotro.parleylib.R.layout.item_message_empty);
        // The pinning listener is called before enableSslPinning returns, since results is read
        // with no waiting.
        assertTrue(results.get(0).startsWith("failed: TrustKit was initialized with a different network policy"));
        assertFalse(parley.getSslPinningEnabled());

        // With the network security config the host's manifest names, pinning succeeds and
        // TrustKit holds a policy for the pinned hostname.
        parley.enableSslPinning(context, pinningListener, R.xml.network_security_config);
        assertEquals("success", results.get(1));
        assertTrue(parley.getSslPinningEnabled());
        assertNotNull(com.datatheorem.android.trustkit.TrustKit.getInstance().getConfiguration().getPolicyForHostname("chat.example.com"));
    }

    @Test
    public void registersAndUnregistersTheDevice() throws Exception {
        Parley.init(context, listener, ExampleActivity.APP_SECRET, true);
        HashMap<String, String> information = new HashMap<>();
        information.put("name", "Ann");
        Parley.getInstance().registerUser("user-token", information);

        // The stub records each device call in order. Registration sends the push token, pushType
        // 1 and the user information; unRegisterUser sends the token and type only.
        Parley.getInstance().registerDevice("push-token");
        waitForCalls(1);
        Parley.getInstance().unRegisterUser("push-token");
        waitForCalls(2);

        assertEquals("[deviceSuccess, deviceSuccess]", calls.toString());
        List<JsonObject> devices = server.getConversation(identification()).devices;
        assertEquals("{\"pushToken\":\"push-token\",\"pushType\":1,\"userAdditionalInformation\":{\"name\":\"Ann\"}}", devices.get(0).toString());
        assertEquals("{\"pushToken\":\"push-token\",\"pushType\":1}", devices.get(1).toString());
        // The two queued requests are registration and then unregistration. Only the first carries
        // the user token, because unRegisterUser drops it.
        assertEquals("user-token", server.takeRequest().getHeader("Authorization"));
        assertNull(server.takeRequest().getHeader("Authorization"));

        calls.clear();
        // With the server stopped, a registration gets no response, so it ends in requestFailed
        // and deviceFailed null.
        server.stop();
        Parley.getInstance().registerDevice("push-token");
        waitForCalls(2);
        assertEquals("[requestFailed, deviceFailed null]", calls.toString());
    }
}
