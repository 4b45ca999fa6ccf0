/*
 * Shows the image of one chat message full screen. onCreate reads the message from the intent
 * extra "chat_message", then wires a back button, paints the background with the configured color
 * and optional background image, and loads the message image with Glide. A listener hides the
 * progress bar and shows the image view once loading ends, whether it succeeds or fails. Image
 * loads go through the library's OkHttp client, registered on Glide before the request.
 */
package com.synotro.parleylib.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;
import com.synotro.parleylib.model.ChatMessage;
import com.synotro.parleylib.net.Connectivity;

import java.io.InputStream;

public class ImageActivity extends AppCompatActivity {

    private ImageView mBackImageView;
    private ImageView mBackgroundImageView;
    private ProgressBar mProgressBar;
    private ImageView mImageImageView;

    /**
     * Must be present in the launching intent, since setupImageViewTouch reads its image URL
     * without a check.
     */
    private ChatMessage mChatMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        mChatMessage = getIntent().getParcelableExtra("chat_message");

        // setupProgressBar runs before setupImageViewTouch so mProgressBar is assigned before the
        // Glide listener can use it.
        setupBackImageView();
        setupBackgroundImageView();
        setupProgressBar();
        setupImageViewTouch();
    }

    private void setupBackImageView() {
        mBackImageView = findViewById(R.id.activity_back_image_view);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow behaves like the system back key, which by default finishes the
                // activity.
                onBackPressed();
            }
        });
    }

    private void setupBackgroundImageView() {
        mBackgroundImageView = findViewById(R.id.activity_image_background_image_view);
        // The color is always set; a background image is drawn over it only when one is
        // configured.
        mBackgroundImageView.setBackgroundColor(Parley.getInstance().getConfig()
                .getMainBackgroundColorParsed());
        // An empty image string means no background image, leaving only the color.
        if (!Parley.getInstance().getConfig().getMainBackgroundImage().isEmpty()) {
            Glide.with(this)
                    .load(Parley.getInstance().getConfig().getMainBackgroundImage())
                    .into(mBackgroundImageView);
        }
    }

    private void setupProgressBar() {
        mProgressBar = findViewById(R.id.activity_image_progress_bar);
    }

    private void setupImageViewTouch() {
        mImageImageView = findViewById(R.id.activity_image_image_view);

        // Load images through the library's own OkHttp client
        Glide.get(this).getRegistry().replace(
                GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(Connectivity.getOkHttpClient()));

        // Replacing the loader changes Glide's app-wide registry, so later GlideUrl loads
        // elsewhere also use this client.
        Glide.with(this)
                .load(mChatMessage.getImageUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> target,
                                                boolean isFirstResource) {
                        // On failure the spinner is still hidden and the image view shown, so the
                        // screen does not stay in a loading state.
                        mProgressBar.setVisibility(View.GONE);
                        mImageImageView.setVisibility(View.VISIBLE);
                        // Returning false lets Glide continue its normal handling and update the
                        // target itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource
                                                           dataSource,
                                                   boolean isFirstResource) {
                        mProgressBar.setVisibility(View.GONE);
                        mImageImageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(mImageImageView);
    }
}
