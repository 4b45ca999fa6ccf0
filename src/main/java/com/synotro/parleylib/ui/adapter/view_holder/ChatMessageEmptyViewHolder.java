/*
 * Bare holder for unrecognised message types; it keeps no view references and the adapter binds
 * nothing.
 */
package com.synotro.parleylib.ui.adapter.view_holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChatMessageEmptyViewHolder extends RecyclerView.ViewHolder {
    public ChatMessageEmptyViewHolder(View itemView) {
        super(itemView);
    }
}
