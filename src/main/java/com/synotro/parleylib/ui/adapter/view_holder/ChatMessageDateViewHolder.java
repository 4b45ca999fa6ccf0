/*
 * Holds the date separator row and styles it once, at creation, from the shared Parley config; the
 * adapter only sets its text. Colours arrive from config as hex without the leading '#', which is
 * prefixed before parsing.
 */
package com.synotro.parleylib.ui.adapter.view_holder;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;

public class ChatMessageDateViewHolder extends RecyclerView.ViewHolder {
    private TextView mDateTextView;

    public ChatMessageDateViewHolder(View itemView) {
        super(itemView);

        mDateTextView = itemView.findViewById(R.id.item_message_date_date_text_view);

        setupDateTextView();
    }

    /**
     * With the date border on, the layout's own background drawable is tinted to the date colour
     * with SRC_IN, keeping its shape. Otherwise the background is removed entirely.
     */
    private void setupDateTextView() {
        mDateTextView.setTypeface(Parley.getInstance().getConfig().getTypeface(itemView.getContext()));
        mDateTextView.setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getDateColor()));
        if (Parley.getInstance().getConfig().getDateBorder()) {
            mDateTextView.getBackground().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getDateColor()), PorterDuff.Mode.SRC_IN);
        } else {
            mDateTextView.setBackgroundDrawable(null);
        }
    }

    public TextView getDateTextView() {
        return mDateTextView;
    }
}
