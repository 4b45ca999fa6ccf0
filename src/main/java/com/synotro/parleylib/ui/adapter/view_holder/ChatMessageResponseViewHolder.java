/*
 * Styles a response bubble with the account bubble colours from the shared config and adds two
 * row-specific views, an agent name line and a message layout. applyAgentName, called on each
 * bind, shows the name only when one is given and the config allows it. The setImage override
 * hides the message layout in image mode.
 */
package com.synotro.parleylib.ui.adapter.view_holder;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;

public class ChatMessageResponseViewHolder extends ChatMessageViewHolder {
    private TextView mAgentNameTextView;
    private LinearLayout mMessageLayout;

    public ChatMessageResponseViewHolder(View itemView) {
        super(itemView);
        mAgentNameTextView = itemView.findViewById(R.id.item_message_agent_name_text_view);
        mMessageLayout = itemView.findViewById(R.id.item_message_message_layout);

        getLinearLayout().getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleBackgroundColor()), PorterDuff.Mode.SRC_IN);
        mAgentNameTextView.setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleTextColor()));
        getMessageTextView().setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleTextColor()));
        getMessageTextView().setLinkTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleTextLinkColor()));
        getTimeTextView().setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleTimeColor()));
        getTriangleTextView().getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getAccountBubbleBackgroundColor()), PorterDuff.Mode.SRC_IN);

        // INVISIBLE rather than GONE hides the success text but keeps its space in the layout. The
        // adapter never changes status views on response rows.
        getStatusSuccessTextView().setVisibility(View.INVISIBLE);
    }

    public void applyAgentName(@Nullable String agentName) {
        boolean shouldShowAgent = agentName != null && Parley.getInstance().getConfig().shouldShowAgentName();

        // The bold typeface and the text are set only when the name is shown; a hidden view keeps
        // whatever text it had before.
        if (shouldShowAgent) {
            mAgentNameTextView.setTypeface(Parley.getInstance().getConfig().getTypefaceBold(itemView.getContext()));
            mAgentNameTextView.setText(agentName);
        }

        mAgentNameTextView.setVisibility(shouldShowAgent ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setImage(boolean isImage) {
        // The parent's handling runs first. The message layout is then hidden for images and shown
        // again for text, so a recycled holder gets its text layout back.
        super.setImage(isImage);
        mMessageLayout.setVisibility(isImage ? View.GONE : View.VISIBLE);
    }
}
