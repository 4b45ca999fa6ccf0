/*
 * Colours an own-message bubble once at creation with the user bubble colours from the shared
 * config. The background and the triangle share one tint applied with SRC_IN, while text, link and
 * time colours are set separately. The views themselves come from ChatMessageViewHolder's getters.
 */
package com.synotro.parleylib.ui.adapter.view_holder;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import com.synotro.parleylib.Parley;

public class ChatMessageOwnViewHolder extends ChatMessageViewHolder {
    public ChatMessageOwnViewHolder(View itemView) {
        super(itemView);

        getLinearLayout().getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getUserBubbleBackgroundColor()), PorterDuff.Mode.SRC_IN);
        getMessageTextView().setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getUserBubbleTextColor()));
        getMessageTextView().setLinkTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getUserBubbleTextLinkColor()));
        getTimeTextView().setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getUserBubbleTimeColor()));
        getTriangleTextView().getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getUserBubbleBackgroundColor()), PorterDuff.Mode.SRC_IN);
    }
}
