/*
 * Styles the info row, which the adapter uses for info and auto messages, once at construction
 * from the shared Parley config. The info text colour drives the text, the two divider lines and
 * an optional outline. The info border setting picks between top and bottom lines, a full outline,
 * or neither. The adapter then only sets the message text through getMessageTextView.
 */
package com.synotro.parleylib.ui.adapter.view_holder;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;
import com.synotro.parleylib.model.Config;

public class ChatMessageInfoViewHolder extends RecyclerView.ViewHolder {
    private View mLineTopView;
    private View mLineBottomView;
    private TextView mMessageTextView;

    public ChatMessageInfoViewHolder(View itemView) {
        super(itemView);

        mLineTopView = itemView.findViewById(R.id.item_message_info_line_top_view);
        setupLineTopView();

        mLineBottomView = itemView.findViewById(R.id.item_message_info_line_bottom_view);
        setupLineBottomView();

        mMessageTextView = itemView.findViewById(R.id.item_message_message_text_view);

        setupMessageTextView();
        // Must run after both lines are looked up, since it reads and replaces their layout
        // params.
        setupShapeBackground();
    }


    private void setupLineTopView() {
        mLineTopView.setBackgroundColor(Color.parseColor("#" + Parley.getInstance().getConfig().getInfoTextColor()));
        // The lines show only for the top-and-bottom border setting; every other setting hides
        // them.
        mLineTopView.setVisibility((Parley.getInstance().getConfig().getInfoTextBorder() == Config.INFO_TEXT_BORDER_TOP_AND_BOTTOM_BORDER) ? View.VISIBLE : View.GONE);
    }

    private void setupLineBottomView() {
        mLineBottomView.setBackgroundColor(Color.parseColor("#" + Parley.getInstance().getConfig().getInfoTextColor()));
        mLineBottomView.setVisibility((Parley.getInstance().getConfig().getInfoTextBorder() == Config.INFO_TEXT_BORDER_TOP_AND_BOTTOM_BORDER) ? View.VISIBLE : View.GONE);
    }

    private void setupMessageTextView() {
        mMessageTextView.setTypeface(Parley.getInstance().getConfig().getTypeface(itemView.getContext()));
        mMessageTextView.setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getInfoTextColor()));
    }

    @SuppressWarnings("deprecation")
    private void setupShapeBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        // With a non-empty background colour and top-and-bottom borders, the rectangle keeps
        // square corners and the lines' margins are set to zero. The single params object taken
        // from the top line is then assigned to both lines. The cast requires the lines' parent to
        // be a LinearLayout.
        if (Parley.getInstance().getConfig().getInfoTextBackgroundColor() != null && !Parley.getInstance().getConfig().getInfoTextBackgroundColor().isEmpty() && Parley.getInstance().getConfig().getInfoTextBorder() == Config.INFO_TEXT_BORDER_TOP_AND_BOTTOM_BORDER) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLineTopView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);

            mLineTopView.setLayoutParams(params);
            mLineBottomView.setLayoutParams(params);
        } else {
            // Every other case gets rounded corners with a 10-pixel radius.
            shape.setCornerRadius(10f);
        }

        // The fill uses the config's pre-parsed colour value rather than a hex string with '#'
        // added.
        shape.setColor(Parley.getInstance().getConfig().getInfoTextBackgroundColorParsed());

        if (Parley.getInstance().getConfig().getInfoTextBorder() == Config.INFO_TEXT_BORDER_ALL_BORDERS) {
            // A 2-pixel outline in the info text colour is drawn only for the all-borders setting.
            shape.setStroke(2, Color.parseColor("#" + Parley.getInstance().getConfig().getInfoTextColor()));
        }

        // setBackgroundDrawable is the older API, hence the deprecation suppression on this
        // method.
        mMessageTextView.setBackgroundDrawable(shape);
    }

    public TextView getMessageTextView() {
        return mMessageTextView;
    }
}
