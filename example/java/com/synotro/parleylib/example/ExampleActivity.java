package com.synotro.parleylib.example;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.synotro.parleylib.Parley;
import com.synotro.parleylib.ui.fragment.ChatFragment;

import okhttp3.Request;
import retrofit2.Response;

/**
 * The example host: initializes Parley and shows the chat once it is configured. A host's push
 * service hands chat pushes to Parley.getInstance().handlePushMessage(context, data, intent).
 */
public class ExampleActivity extends AppCompatActivity implements Parley.ParleyListener {

    public static final String EXTRA_BASE_URL = "baseUrl";
    public static final String APP_SECRET = "example-app-secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(EXTRA_BASE_URL)) {
            Parley.getInstance().setBaseUrl(getIntent().getStringExtra(EXTRA_BASE_URL));
        }

        if (savedInstanceState == null) {
            Parley.init(this, this, APP_SECRET, false);
        }
    }

    @Override
    public void onConfigureSuccess() {
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ChatFragment()).commit();
        }
    }

    @Override
    public void onConfigureFailed(@Nullable Request request, @Nullable Response response) {
        Log.w("Example", "Configure failed");
    }

    @Override
    public void onDeviceRegistrationSuccess() {
    }

    @Override
    public void onDeviceRegistrationFailed(@Nullable Response response) {
    }

    @Override
    public void onRequestFailed(@Nullable Request request, @Nullable Response response) {
        Log.w("Example", "Request failed: " + request);
    }

    @Override
    public void onUserUnauthorized() {
        Log.w("Example", "User unauthorized");
    }

    @Override
    public void onChatMessageSend() {
    }
}
