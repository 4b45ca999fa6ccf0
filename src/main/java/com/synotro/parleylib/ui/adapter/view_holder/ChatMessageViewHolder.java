/*
 * Holds the views of one chat message row and switches the row between a text layout and an image
 * layout. The constructor looks each view up once and styles the message text and the sent-status
 * badge from the Parley singleton's config, so that config must be readable before any holder is
 * built. setImage shows either the text and triangle or the image card. loadImage switches to the
 * image layout and fetches the message's image URL with Glide, with a progress bar while loading
 * and an error icon on failure. The getters hand the raw views to the caller, which fills in the
 * text, time and status.
 */
package com.synotro.parleylib.ui.adapter.view_holder;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;
import com.synotro.parleylib.model.ChatMessage;
import com.synotro.parleylib.net.Connectivity;

import java.io.InputStream;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder {

    private LinearLayout mLinearLayout;
    private CardView mImageCardView;
    private ImageView mImageImageView;
    private ImageView mErrorImageView;
    private ProgressBar mImageProgressBar;
    private TextView mMessageTextView;
    private LinearLayout mMetaLinearLayout;
    private TextView mTimeTextView;
    private TextView mStatusSuccessTextView;
    private ImageView mStatusRetryImageView;
    private ProgressBar mStatusPendingProgressBar;
    private TextView mTriangleTextView;

    public ChatMessageViewHolder(View itemView) {
        super(itemView);

        mLinearLayout = itemView.findViewById(R.id.item_message_linear_layout);
        mMessageTextView = itemView.findViewById(R.id.item_message_message_text_view);
        // Each setup call comes right after its field is assigned, because it dereferences that
        // field. Moving it above the findViewById would throw a NullPointerException.
        setupMessageTextView();
        mImageCardView = itemView.findViewById(R.id.item_message_image_card_view);
        mImageImageView = itemView.findViewById(R.id.item_message_image_image_view);
        mErrorImageView = itemView.findViewById(R.id.item_message_image_error_image_view);
        mImageProgressBar = itemView.findViewById(R.id.item_message_image_progress_bar);
        mMetaLinearLayout = itemView.findViewById(R.id.item_message_meta_linear_layout);
        mTimeTextView = itemView.findViewById(R.id.item_message_time_text_view);
        mStatusSuccessTextView = itemView.findViewById(R.id.item_message_status_success_text_view);
        setupStatusSuccessTextView();
        mStatusRetryImageView = itemView.findViewById(R.id.item_message_status_retry_image_view);
        setupRetryImageView();
        mStatusPendingProgressBar = itemView.findViewById(R.id.item_message_status_pending_progress_bar);
        mTriangleTextView = itemView.findViewById(R.id.item_message_triangle_text_view);
    }

    private void setupMessageTextView() {
        mMessageTextView.setTypeface(Parley.getInstance().getConfig().getTypeface(itemView.getContext()));
    }

    private void setupStatusSuccessTextView() {
        // The config color is given without a leading hash, so "3F51B5" becomes "#3F51B5" here. A
        // value that parseColor cannot read throws IllegalArgumentException and fails the whole
        // holder construction. SRC_IN keeps the background's shape and replaces its color.
        mStatusSuccessTextView.getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getUserBubbleSentColor()), PorterDuff.Mode.SRC_IN);
    }

    private void setupRetryImageView() {
        mStatusRetryImageView.setColorFilter(Color.parseColor("#ff0000"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both branches set every affected view, so a recycled holder that last showed an image
     * returns fully to text mode, and the reverse. In image mode the meta row gets its own
     * background drawable. In text mode it is made transparent.
     */
    public void setImage(boolean isImage) {
        mMessageTextView.setVisibility(isImage ? View.GONE : View.VISIBLE);
        mTriangleTextView.setVisibility(isImage ? View.GONE : View.VISIBLE);

        if (isImage) {
            mMetaLinearLayout.setBackgroundDrawable(AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_speechbubble_2_meta_background));
        } else {
            mMetaLinearLayout.setBackgroundResource(android.R.color.transparent);
        }

        mImageCardView.setVisibility(isImage ? View.VISIBLE : View.GONE);
    }

    /**
     * CheckResult is suppressed because centerCrop's returned options are ignored. It changes
     * requestOptions in place.
     */
    @SuppressLint("CheckResult")
    public void loadImage(ChatMessage chatMessage) {
        setImage(true);
        // Clears the error icon and shows the spinner before the request starts. A recycled holder
        // may still show the previous image's failure state.
        mErrorImageView.setVisibility(View.GONE);
        mImageProgressBar.setVisibility(View.VISIBLE);

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.centerCrop();
        // Swaps the app-wide Glide registry's URL loader for one backed by the shared OkHttp
        // client, so image fetches go through the same client as the rest of the networking. This
        // runs on every call, not once.
        Glide.get(itemView.getContext()).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(Connectivity.getOkHttpClient()));
        Glide.with(itemView.getContext())
                .load(chatMessage.getImageUrl())
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    // Returning false lets Glide carry on with its own failure handling on the
                    // target after the spinner is hidden and the error icon is shown.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        mImageProgressBar.setVisibility(View.GONE);
                        mErrorImageView.setVisibility(View.VISIBLE);
                        return false;
                    }

                    // Returning false lets Glide still put the drawable into mImageImageView.
                    // Returning true would leave the image view empty.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mImageProgressBar.setVisibility(View.GONE);
                        mErrorImageView.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(mImageImageView);
    }

    public LinearLayout getLinearLayout() {
        return mLinearLayout;
    }

    public TextView getMessageTextView() {
        return mMessageTextView;
    }

    public TextView getTimeTextView() {
        return mTimeTextView;
    }

    public TextView getStatusSuccessTextView() {
        return mStatusSuccessTextView;
    }

    public ImageView getStatusRetryImageView() {
        return mStatusRetryImageView;
    }

    public ProgressBar getStatusPendingProgressBar() {
        return mStatusPendingProgressBar;
    }

    public ImageView getImageImageView() {
        return mImageImageView;
    }

    public TextView getTriangleTextView() {
        return mTriangleTextView;
    }

}
