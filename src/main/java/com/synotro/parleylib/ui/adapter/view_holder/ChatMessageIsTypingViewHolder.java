/*
 * Builds the typing indicator row. The bubble and its triangle are tinted with the account bubble
 * background colour, and an animated vector drawable, tinted with the account bubble text colour,
 * plays in a loop. All styling and the first animation start happen in the constructor. The
 * adapter binds nothing to this holder, so the row looks the same at every position.
 */
package com.synotro.parleylib.ui.adapter.view_holder;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.Animatable2Compat;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;

public class ChatMessageIsTypingViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout mLinearLayout;
    private TextView mTriangleTextView;
    private ImageView mImageView;

    public ChatMessageIsTypingViewHolder(View itemView) {
        super(itemView);

        setupLinearLayout();
        setupTriangleTextView();
        setupImageView();
    }

    @SuppressWarnings("ConstantConditions")
    private void setupLinearLayout() {
        mLinearLayout = itemView.findViewById(R.id.item_message_linear_layout);
        // SRC_IN keeps the drawable's shape and replaces its colour. The suppression covers a
        // possibly null background, which each typing layout must supply or this call throws a
        // NullPointerException.
        mLinearLayout.getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleBackgroundColor()), PorterDuff.Mode.SRC_IN);
    }

    @SuppressWarnings("ConstantConditions")
    private void setupTriangleTextView() {
        mTriangleTextView = itemView.findViewById(R.id.item_message_triangle_text_view);
        mTriangleTextView.getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleBackgroundColor()), PorterDuff.Mode.SRC_IN);
    }

    private void setupImageView() {
        mImageView = itemView.findViewById(R.id.item_chat_message_is_typing_image_view);

        // The drawable is final so the end callback can restart this same instance.
        final AnimatedVectorDrawableCompat animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(itemView.getContext(), R.drawable.ic_is_typing_animation);
        // Restart the animation when it ends so it loops
        animatedVectorDrawableCompat.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                animatedVectorDrawableCompat.start();
            }
        });

        animatedVectorDrawableCompat.setTint(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleTextColor()));
        // Only this first start is explicit; every later run comes from the end callback above.
        animatedVectorDrawableCompat.start();

        mImageView.setImageDrawable(animatedVectorDrawableCompat);
    }
}
