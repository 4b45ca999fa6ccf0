/*
 * Turns a list of ChatMessage objects into RecyclerView rows. getItemViewType reports each
 * message's type id, onCreateViewHolder maps that id to a layout and holder class, and
 * onBindViewHolder fills the holder from the message at the same position. Own, response and
 * typing rows pick one of three layouts from the balloon style in the shared Parley config, while
 * info, auto, date and unknown types use fixed layouts. The adapter keeps the caller's list by
 * reference and no method here changes it, so the caller edits that list and notifies the adapter.
 * Image taps go to the listener given at construction.
 */
package com.synotro.parleylib.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;
import com.synotro.parleylib.model.ChatMessage;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageDateViewHolder;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageEmptyViewHolder;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageInfoViewHolder;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageIsTypingViewHolder;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageOwnViewHolder;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageResponseViewHolder;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageViewHolder;
import com.synotro.parleylib.util.Constants;

import java.util.ArrayList;

public class ChatMessageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps on a message image; onBindViewHolder passes the message bound to the tapped
     * row.
     */
    public interface OnChatMessageListener {
        void onImageClicked(ChatMessage chatMessage);
    }

    /**
     * Stored by reference, not copied; indexes in this list are the adapter positions.
     */
    private
    @NonNull
    ArrayList<ChatMessage> mChatMessages;
    private OnChatMessageListener mListener;

    public ChatMessageRecyclerViewAdapter(@NonNull ArrayList<ChatMessage> chatMessages, OnChatMessageListener listener) {
        mChatMessages = chatMessages;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the value from getItemViewType, that is the message's type id; info and auto
        // messages share the info layout and holder.
        switch (viewType) {
            case ChatMessage.MESSAGE_TYPE_INFO:
            case ChatMessage.MESSAGE_TYPE_AUTO_MESSAGE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info, parent, false);
                return new ChatMessageInfoViewHolder(view);
            }
            case ChatMessage.MESSAGE_TYPE_OWN_MESSAGE: {
                int layout;
                // The balloon style is read from the singleton config each time a holder is
                // created, and any unlisted style falls back to the default layout; response and
                // typing rows repeat the same three-way choice.
                switch (Parley.getInstance().getConfig().getBalloonStyle()) {
                    case Constants.BalloonStyles.BALLOON_STYLE_SECOND:
                        layout = R.layout.item_message_own_2;
                        break;
                    case Constants.BalloonStyles.BALLOON_STYLE_THIRD:
                        layout = R.layout.item_message_own_3;
                        break;
                    default:
                        layout = R.layout.item_message_own_default;
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new ChatMessageOwnViewHolder(view);
            }
            case ChatMessage.MESSAGE_TYPE_RESPONSE_MESSAGE: {
                int layout;
                switch (Parley.getInstance().getConfig().getBalloonStyle()) {
                    case Constants.BalloonStyles.BALLOON_STYLE_SECOND:
                        layout = R.layout.item_message_response_2;
                        break;
                    case Constants.BalloonStyles.BALLOON_STYLE_THIRD:
                        layout = R.layout.item_message_response_3;
                        break;
                    default:
                        layout = R.layout.item_message_response_default;
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new ChatMessageResponseViewHolder(view);
            }
            case ChatMessage.MESSAGE_TYPE_IS_TYPING: {
                int layout;
                switch (Parley.getInstance().getConfig().getBalloonStyle()) {
                    case Constants.BalloonStyles.BALLOON_STYLE_SECOND:
                        layout = R.layout.item_chat_message_is_typing_2;
                        break;
                    case Constants.BalloonStyles.BALLOON_STYLE_THIRD:
                        layout = R.layout.item_chat_message_is_typing_3;
                        break;
                    default:
                        layout = R.layout.item_chat_message_is_typing_default;
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new ChatMessageIsTypingViewHolder(view);
            }
            case ChatMessage.MESSAGE_TYPE_DATE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_date, parent, false);
                return new ChatMessageDateViewHolder(view);
            }
            // Any unrecognised type id gets an empty holder, which onBindViewHolder leaves
            // untouched.
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_empty, parent, false);
                return new ChatMessageEmptyViewHolder(view);
            }
        }
    }

    /**
     * Must match the cases in onCreateViewHolder, since RecyclerView passes this value there as
     * viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return mChatMessages.get(position).getTypeId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so the anonymous click listener below can capture it.
        final ChatMessage chatMessage = mChatMessages.get(position);

        // Info is checked first. Own and response holders both extend ChatMessageViewHolder and
        // take the next branch, and date holders take the last. Typing and empty holders match no
        // branch and are not bound.
        if (holder instanceof ChatMessageInfoViewHolder) {
            ((ChatMessageInfoViewHolder) holder).getMessageTextView().setText(chatMessage.getMessage());
        } else if (holder instanceof ChatMessageViewHolder) {

            // A non-empty image URL switches the bubble to image mode. setImage is called in both
            // branches, so each bind sets the mode afresh on a recycled holder, and the listener
            // set here replaces any listener left from an earlier bind.
            if (chatMessage.getImageUrl() != null && !chatMessage.getImageUrl().isEmpty()) {
                ((ChatMessageViewHolder) holder).setImage(true);
                ((ChatMessageViewHolder) holder).loadImage(chatMessage);
                ((ChatMessageViewHolder) holder).getImageImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onImageClicked(chatMessage);
                    }
                });
            } else {
                ((ChatMessageViewHolder) holder).setImage(false);
                ((ChatMessageViewHolder) holder).getMessageTextView().setText(chatMessage.getMessage());
            }

            ((ChatMessageViewHolder) holder).getTimeTextView().setText(chatMessage.getFormattedTime());

            // Only own messages show send status; for each of the three statuses, exactly one of
            // the success text, pending spinner and retry icon is made visible.
            if (holder instanceof ChatMessageOwnViewHolder) {

                if (chatMessage.getSendStatus() == ChatMessage.SEND_STATUS_SUCCESS) {
                    ((ChatMessageViewHolder) holder).getStatusSuccessTextView().setVisibility(View.VISIBLE);
                    ((ChatMessageViewHolder) holder).getStatusPendingProgressBar().setVisibility(View.GONE);
                    ((ChatMessageViewHolder) holder).getStatusRetryImageView().setVisibility(View.GONE);
                } else if (chatMessage.getSendStatus() == ChatMessage.SEND_STATUS_PENDING) {
                    ((ChatMessageViewHolder) holder).getStatusSuccessTextView().setVisibility(View.GONE);
                    ((ChatMessageViewHolder) holder).getStatusPendingProgressBar().setVisibility(View.VISIBLE);
                    ((ChatMessageViewHolder) holder).getStatusRetryImageView().setVisibility(View.GONE);
                } else if (chatMessage.getSendStatus() == ChatMessage.SEND_STATUS_RETRY) {
                    ((ChatMessageViewHolder) holder).getStatusSuccessTextView().setVisibility(View.GONE);
                    ((ChatMessageViewHolder) holder).getStatusPendingProgressBar().setVisibility(View.GONE);
                    ((ChatMessageViewHolder) holder).getStatusRetryImageView().setVisibility(View.VISIBLE);
                }

            }

            // Only response rows carry an agent name; without an agent the name view is hidden.
            if (holder instanceof ChatMessageResponseViewHolder) {
                ((ChatMessageResponseViewHolder) holder).applyAgentName(chatMessage.getAgent() != null ? chatMessage.getAgent().getName() : null);
            }

        } else if (holder instanceof ChatMessageDateViewHolder) {
            ((ChatMessageDateViewHolder) holder).getDateTextView().setText(chatMessage.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the list size, so changes to the shared list must be followed by
        // adapter notifications.
        return mChatMessages.size();
    }
}
