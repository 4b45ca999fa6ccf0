package com.synotro.parleylib;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.datatheorem.android.trustkit.TrustKit;
import com.google.gson.JsonObject;
import com.synotro.parleylib.example.ExampleActivity;
import com.synotro.parleylib.ui.fragment.ChatFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import chatservice.ChatServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stub chat server on 127.0.0.1 and a fresh Parley, as a host app
 * starts: ExampleActivity calls Parley.init and shows ChatFragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class HostBase {

    protected ChatServer server;
    /** While set, the server answers 500 to requests whose request line contains it. */
    protected volatile String failing;
    protected ActivityController<ExampleActivity> controller;
    protected ExampleActivity activity;

    @Before
    public void startServer() throws Exception {
        setStatic(Parley.class, "mInstance", null);
        setStatic(TrustKit.class, "trustKitInstance", null);
        server = new ChatServer(ExampleActivity.APP_SECRET) {
            @Override
            public synchronized MockResponse dispatch(RecordedRequest request) {
                return failing != null && request.getRequestLine().contains(failing) ? new MockResponse().setResponseCode(500) : super.dispatch(request);
            }
        };
        server.start();
        Parley.getInstance().setBaseUrl(server.getBaseUrl());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper a frame (16 ms of its clock) at a time until the condition holds, failing after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            frame();
            if (condition.call()) {
                return;
            }
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Lays the screen out now, without running the looper. */
    protected void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** A view of the last row, as it is laid out now. */
    protected View lastRow(int id) {
        layout();
        return recycler().findViewHolderForAdapterPosition(recycler().getAdapter().getItemCount() - 1).itemView.findViewById(id);
    }

    protected static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
    }

    /** Opens the example host, which configures Parley and shows the chat, and waits for the history. */
    protected ExampleActivity openChat() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_BASE_URL, server.getBaseUrl());
        controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> recycler() != null && recycler().getAdapter().getItemCount() > 1);
        return activity;
    }

    protected ChatFragment fragment() {
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected RecyclerView recycler() {
        return activity.findViewById(R.id.fragment_chat_recycler_view);
    }

    /** The rows the chat shows, as "type:text" (type ids of the adapter, texts of the bound row). */
    protected List<String> rows() {
        RecyclerView recyclerView = recycler();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            recyclerView.scrollToPosition(i);
            frame();
            rows.add(recyclerView.getAdapter().getItemViewType(i) + ":" + text(recyclerView.findViewHolderForAdapterPosition(i).itemView));
        }
        return rows;
    }

    /** The first visible text in a view, or "". */
    protected static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /** Plays the agent through the stub's agent entry; gives the push data payload. */
    protected java.util.Map<String, String> agent(String path, String json) throws Exception {
        Request request = new Request.Builder().url(server.getBaseUrl() + ChatServer.BASE_PATH + path)
                .header(ChatServer.IDENTIFICATION_HEADER, identification())
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject body = new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject();
            java.util.Map<String, String> payload = new java.util.HashMap<>();
            for (String key : body.keySet()) {
                payload.put(key, body.get(key).getAsString());
            }
            return payload;
        }
    }

    /** The identification header value of this device, as Parley.init makes it. */
    protected static String identification() {
        return ExampleActivity.APP_SECRET + ":" + android.provider.Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /** Installs a picker app that answers ACTION_GET_CONTENT for the type. */
    public static void installPicker(android.content.pm.PackageManager packageManager, String type) throws Exception {
        android.content.ComponentName picker = new android.content.ComponentName("com.example.picker", "com.example.picker.PickActivity");
        shadowOf(packageManager).addActivityIfNotPresent(picker);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType(type);
        shadowOf(packageManager).addIntentFilterForActivity(picker, filter);
    }

    protected static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
