/*
 * Runs the chat screen: it inflates one of three layouts by balloon style, loads history from the
 * chat service into mChatMessages (the list the RecyclerView adapter is built on), and inserts
 * local rows for the info text, date labels and the agent typing indicator. Outgoing text and
 * image messages are appended and posted. Failed sends go into mRetryChatMessages and are
 * persisted by a background task, then resent when connectivity returns or after the next history
 * load. Scrolling near the top pages in older messages by the last response's before cursor, and
 * onPause caches the list so a failed load can fall back to it.
 */
package com.synotro.parleylib.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.synotro.contentmanagerlib.ContentManager;
import com.synotro.contentmanagerlib.ContentResultListener;
import com.synotro.contentmanagerlib.ContentType;
import com.synotro.contentmanagerlib.Util.BitmapHelper;
import com.synotro.parleylib.Parley;
import com.synotro.parleylib.R;
import com.synotro.parleylib.model.ChatMessage;
import com.synotro.parleylib.model.Config;
import com.synotro.parleylib.net.Connectivity;
import com.synotro.parleylib.net.EmptyCallback;
import com.synotro.parleylib.net.response.ParleyResponse;
import com.synotro.parleylib.net.service.ChatMessageService;
import com.synotro.parleylib.net.service.EventService;
import com.synotro.parleylib.notification.Notification;
import com.synotro.parleylib.receivers.ConnectivityStateChangeReceiver;
import com.synotro.parleylib.ui.activity.ImageActivity;
import com.synotro.parleylib.ui.adapter.ChatMessageRecyclerViewAdapter;
import com.synotro.parleylib.ui.adapter.view_holder.ChatMessageInfoViewHolder;
import com.synotro.parleylib.util.Constants;
import com.synotro.parleylib.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that contains the main UI to the user.
 */

public class ChatFragment extends BaseFragment implements Parley.ParleyChatMessageListener, ChatMessageRecyclerViewAdapter.OnChatMessageListener, Observer, ContentResultListener {
    /**
     * The adapter is built on this same list, so each insert, removal or change here is followed
     * by the matching notify call with the index the row took. Row types used here: 0 info, -2
     * date label, -1 agent typing, 1 own message.
     */
    private ArrayList<ChatMessage> mChatMessages = new ArrayList<>();
    /**
     * Last history or older-page response; its paging before cursor drives getOlderMessages, and
     * while it is null no older page is requested.
     */
    private ParleyResponse<ArrayList<ChatMessage>> mLastChatMessagesResponse;

    private EditText mInputEditText;

    private RecyclerView mRecyclerView;

    private ImageView mBackgroundImageView;

    private TextView mBadConnectionWarningTextView;
    private TextView mTriangleTextView;
    /**
     * Set true once renderChatMessages has merged the persisted retry queue into the list;
     * resendRetryChatMessages does nothing before that, so a connectivity event before the first
     * render cannot resend messages that are not yet on screen.
     */
    private Boolean mRetryChatMessagesVisible = false;
    /**
     * Messages whose send failed, also stored as JSON under cachedPendingMessages so they outlive
     * the process; emptied when a resend starts.
     */
    private ArrayList<ChatMessage> mRetryChatMessages = new ArrayList<>();

    private FloatingActionButton mInputSendFAB;
    private ViewGroup mInputLayout;
    private ChatMessageInfoViewHolder mStickyMessageViewHolder;

    /**
     * Paging gate: cleared before an older-page request and set again after each render or
     * older-page result, so scroll events cannot start a second request while one is in flight.
     */
    private Boolean mShouldLoadOlderMessages = false;
    /**
     * Set by onReloadChat; onResume reloads the history once and clears it.
     */
    private Boolean mShouldReloadChatOnResume = false;

    /**
     * Single reused typing row (type -1), kept so it can be found by indexOf, removed, and so own
     * messages can be inserted before it.
     */
    private ChatMessage mIsTypingAgentChatMessage = null;
    /**
     * Removes the typing row when the 30 seconds counted from the agent's typing start run out,
     * unless rescheduled.
     */
    private Handler mIsTypingAgentHandler = new Handler();
    private Runnable mIsTypingAgentRunnable = null;
    /**
     * Debounces the user's typing events; a null runnable means no startTyping is outstanding.
     */
    private Handler mIsTypingUserHandler = new Handler();
    private Runnable mIsTypingUserRunnable = null;

    private ContentManager mContentManager;

    private ConnectivityStateChangeReceiver mConnectivityStateChangeReceiver;

    /**
     * Registers this fragment as Parley's chat message listener as soon as it is constructed, so
     * new messages and typing events arrive here; an uninitialized Parley only logs a warning.
     */
    public ChatFragment() {
        super();
        if (!Parley.getInstance().isInitialized()) {
            Log.w("Parley", "Parley is not initialized.");
        }

        Parley.getInstance().setChatMessageListener(this);
    }

    /**
     * Balloon styles 1, 2 and 3 map to their layouts; any other value keeps the default layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-create config.
        if (savedInstanceState != null && savedInstanceState.containsKey("config")) {
            String json = savedInstanceState.getString("config");
            Gson gson = new Gson();
            Config c = gson.fromJson(json, Config.class);
            // The restored Config goes back into Parley before the layout switch below and all
            // setup in onViewCreated read it from there; onSaveInstanceState wrote it as JSON.
            Parley.getInstance().setConfig(c);
        }

        int layout = R.layout.fragment_chat_default;
        switch (Parley.getInstance().getConfig().getBalloonStyle()) {
            case Constants.BalloonStyles.BALLOON_STYLE_DEFAULT:
                layout = R.layout.fragment_chat_default;
                break;
            case Constants.BalloonStyles.BALLOON_STYLE_SECOND:
                layout = R.layout.fragment_chat_2;
                break;
            case Constants.BalloonStyles.BALLOON_STYLE_THIRD:
                layout = R.layout.fragment_chat_3;
                break;
        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The content manager gets this fragment both as host and as result listener, which is how
        // picked images and photos reach onContentLoaded.
        mContentManager = new ContentManager(getActivity(), this, this);
        mContentManager.onRestoreInstanceState(savedInstanceState);

        if (Parley.getInstance().isToolbarEnabled()) {
            setHasOptionsMenu(true);
        }

        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view; the fragment itself observes it only between onResume and onPause.
        registerConnectivityStateChangeReceiver();

        mBackgroundImageView = view.findViewById(R.id.fragment_chat_background);
        setupBackgroundImageView();

        mRecyclerView = view.findViewById(R.id.fragment_chat_recycler_view);
        setupRecyclerView();

        mBadConnectionWarningTextView = view.findViewById(R.id.fragment_chat_warning_badconnection_textview);
        setupBadConnectionWarniningTextView();

        View stickyMessageView = view.findViewById(R.id.fragment_chat_sticky_message_view);
        mStickyMessageViewHolder = new ChatMessageInfoViewHolder(stickyMessageView);

        mInputLayout = view.findViewById(R.id.fragment_chat_input_layout);

        mInputEditText = view.findViewById(R.id.fragment_chat_input_edittext);

        // The triangle view exists only in the style 2 layout, and setupInputEditText dereferences
        // it only for style 2, so it must be looked up before that call.
        if (Parley.getInstance().getConfig().getBalloonStyle() == Constants.BalloonStyles.BALLOON_STYLE_SECOND) {
            mTriangleTextView = view.findViewById(R.id.fragment_chat_2_triangle_text_view);
        }

        setupInputEditText();

        mInputSendFAB = view.findViewById(R.id.fragment_chat_input_fab);
        setupInputSendFAB();

        // Also on recreation: the new instance starts with an empty list.
        loadChatMessages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unregisterConnectivityStateChangeReceiver();
    }

    private void setupBackgroundImageView() {
        mBackgroundImageView.setBackgroundColor(Parley.getInstance().getConfig().getMainBackgroundColorParsed());

        // An empty image value means colour only; otherwise Glide loads the image over the colour.
        if (!Parley.getInstance().getConfig().getMainBackgroundImage().isEmpty()) {
            Glide.with(getActivity())
                    .load(Parley.getInstance().getConfig().getMainBackgroundImage())
                    .into(mBackgroundImageView);
        }
    }

    private void setupRecyclerView() {
        ChatMessageRecyclerViewAdapter adapter = new ChatMessageRecyclerViewAdapter(mChatMessages, this);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.setItemAnimator(null);

        // A one-column grid acts as a vertical list; the scroll listener casts the layout manager
        // back to GridLayoutManager, so both must change together.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mShouldLoadOlderMessages) {
                    GridLayoutManager glm = (GridLayoutManager) mRecyclerView.getLayoutManager();
                    int firstVisiblePosition = glm.findFirstVisibleItemPosition();
                    // Once the first visible row is within the first ten positions, for example
                    // position 7 while scrolling up, the gate is closed before the request so
                    // later scroll callbacks do not start another; getOlderMessages's callbacks
                    // open it again, and if there is no cursor it stays closed until the next
                    // render.
                    if (firstVisiblePosition < 10) {
                        mShouldLoadOlderMessages = false;
                        getOlderMessages();
                    }
                }
            }
        });
    }

    private void setupBadConnectionWarniningTextView() {
        mBadConnectionWarningTextView.setTypeface(Parley.getInstance().getConfig().getTypeface(getContext()));

        // With offline messaging off the warning shows the text saying so; with it on, the
        // layout's own text stays.
        if (!Parley.getInstance().isOfflineMessagingEnabled()) {
            mBadConnectionWarningTextView.setText(getString(R.string.fragment_chat_offline_messaging_disable_message));
        }
    }

    private void setupInputEditText() {
        mInputEditText.setTypeface(Parley.getInstance().getConfig().getTypeface(getContext()));
        // Config colours are stored without the hash, so one is prefixed before parsing;
        // Color.parseColor throws IllegalArgumentException on a malformed value.
        mInputEditText.setTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getInputFieldTextColor()));
        mInputEditText.setHintTextColor(Color.parseColor("#" + Parley.getInstance().getConfig().getInputFieldPlaceholderColor()));

        Drawable d = null;

        // Style 2 gets a speech bubble plus a separately tinted triangle, style 3 keeps the
        // field's layout background, and every other style uses the default input drawable.
        switch (Parley.getInstance().getConfig().getBalloonStyle()) {
            default:
                d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_chat_input_own_default);
                break;
            case Constants.BalloonStyles.BALLOON_STYLE_SECOND:
                d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_speechbubble_2);

                // Speech triangle
                Drawable triDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_chat_input_2_triangle);
                triDrawable.setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getInputFieldBackgroundColor()), PorterDuff.Mode.SRC_IN);
                mTriangleTextView.setBackgroundDrawable(triDrawable);

                break;
            case Constants.BalloonStyles.BALLOON_STYLE_THIRD:
                break;
        }

        // d stays null only for style 3.
        if (d != null) {
            d.setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getInputFieldBackgroundColor()), PorterDuff.Mode.SRC_IN);
            mInputEditText.setBackgroundDrawable(d);
        }

        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button has two roles: with text it shows the send icon, with an empty field
                // it shows the camera if images are allowed or is disabled otherwise. Enabling
                // first leaves the empty, no-image case as the only disabled state.
                mInputSendFAB.setEnabled(true);

                if (mInputEditText.getText().toString().isEmpty()) {
                    if (Parley.getInstance().getConfig().isAllowImage()) {
                        Drawable d = VectorDrawableCompat.create(getResources(), R.drawable.ic_camera, null);
                        d.setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getInputBackgroundColor()), PorterDuff.Mode.SRC_IN);
                        mInputSendFAB.setImageDrawable(d);
                    } else {
                        mInputSendFAB.setEnabled(false);
                    }
                } else {
                    Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_cent);
                    d.setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getInputBackgroundColor()), PorterDuff.Mode.SRC_IN);
                    mInputSendFAB.setImageDrawable(d);
                }

                // Every change, including the field being cleared after a send, restarts the user
                // typing timer.
                fireStartTypingEvent();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupInputSendFAB() {
        // The input field background colour is reused as the button tint and, when balloon input
        // style is off, as the whole input bar background.
        int inputFABColor = Color.parseColor("#" + Parley.getInstance().getConfig().getInputFieldBackgroundColor());

        mInputSendFAB.setBackgroundTintList(ColorStateList.valueOf(inputFABColor));

        if (!Parley.getInstance().getConfig().isInputBalloonStyle()) {
            mInputLayout.setBackgroundColor(inputFABColor);
        }

        mInputSendFAB.setRippleColor(Color.parseColor("#CCCCCC"));

        mInputSendFAB.setCompatElevation(0);

        // The starting icon matches the empty-field state the text watcher produces: camera when
        // images are allowed, otherwise a disabled send icon.
        if (Parley.getInstance().getConfig().isAllowImage()) {
            Drawable d = VectorDrawableCompat.create(getResources(), R.drawable.ic_camera, null);
            d.setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getInputBackgroundColor()), PorterDuff.Mode.SRC_IN);

            mInputSendFAB.setImageDrawable(d);
        } else {
            Drawable d = getResources().getDrawable(R.drawable.ic_cent);
            d.setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getInputBackgroundColor()), PorterDuff.Mode.SRC_IN);

            mInputSendFAB.setImageDrawable(d);

            mInputSendFAB.setEnabled(false);
        }

        mInputSendFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-empty text is sent and the field cleared; an empty field means the button is
                // showing the camera, so it opens the image source dialog.
                if (!mInputEditText.getText().toString().isEmpty()) {
                    sendTextChatMessage(mInputEditText.getText().toString());

                    mInputEditText.setText("");
                } else {
                    openImageAlertDialog();
                }
            }
        });
    }

    /**
     * loadChatMessages calls this right after clearing, so the type 0 info row sits at index 0;
     * getOlderMessages looks for it there to move it above each older page.
     */
    private void setupInfoMessage() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setTypeId(ChatMessage.MESSAGE_TYPE_INFO);
        chatMessage.setMessage(Parley.getInstance().getConfig().getInfoText());

        mChatMessages.add(chatMessage);
    }

    private void loadChatMessages() {
        // The list is reset to just the info row before the asynchronous fetch, so rows from an
        // earlier load are never mixed with the new result.
        mChatMessages.clear();
        setupInfoMessage();

        ChatMessageService chatMessageService = Connectivity.getRetrofit().create(ChatMessageService.class);

        Call<ParleyResponse<ArrayList<ChatMessage>>> call = chatMessageService.getHistory();
        call.enqueue(new Callback<ParleyResponse<ArrayList<ChatMessage>>>() {
            @Override
            public void onResponse(Call<ParleyResponse<ArrayList<ChatMessage>>> call, Response<ParleyResponse<ArrayList<ChatMessage>>> response) {
                // Callbacks can arrive after the fragment left the screen; isActive guards every
                // view access below.
                if (!isActive()) {
                    return;
                }

                ArrayList<ChatMessage> chatMessages = null;
                Date isTyping = null;
                String stickyMessage = null;
                if (response.isSuccessful() && response.body() != null) {
                    mLastChatMessagesResponse = response.body();
                    chatMessages = response.body().getData();
                    // The page is reversed before rendering, so the response's first element ends
                    // up last, next to the bottom where scrollToBottom lands.
                    Collections.reverse(chatMessages);
                    isTyping = response.body().getAgent().getIsTyping();
                    stickyMessage = response.body().getStickyMessage();
                } else {
                    // An unsuccessful response or missing body falls back to the messages cached
                    // in onPause; the typing state and sticky message stay unset in that case.
                    chatMessages = getCachedChatMessages();
                }

                renderChatMessages(chatMessages);

                // A null or zero typing time means the agent is not typing; otherwise the
                // indicator is shown for what remains of 30 seconds from that time.
                if (isTyping != null && isTyping.getTime() > 0) {
                    onAgentStartTyping(isTyping);
                }

                // Without a sticky message the sticky view is hidden; with one it shows the text.
                boolean isStickyMessageSet = (stickyMessage != null);

                if (isStickyMessageSet) {
                    mStickyMessageViewHolder.getMessageTextView().setText(stickyMessage);
                }

                mStickyMessageViewHolder.itemView.setVisibility(!isStickyMessageSet ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ParleyResponse<ArrayList<ChatMessage>>> call, Throwable t) {
                if (!isActive()) {
                    return;
                }

                if (Parley.getInstance().getListener() != null) {
                    // onRequestFailed gets the failed request and null for the response, since
                    // none arrived.
                    Parley.getInstance().getListener().onRequestFailed(call.request(), null);
                }

                ArrayList<ChatMessage> chatMessages = getCachedChatMessages();

                renderChatMessages(chatMessages);
            }
        });
    }

    private ArrayList<ChatMessage> getCachedChatMessages() {
        // Get chat messages from cache to display
        String cachedChatMessagesString = getSharedPreferenceItem("cachedMessages", "[]");

        Gson gson = new Gson();
        // The TypeToken subclass carries the generic element type, so Gson builds ChatMessage
        // objects rather than maps.
        ArrayList<ChatMessage> cachedChatMessages = gson.fromJson(cachedChatMessagesString, new TypeToken<ArrayList<ChatMessage>>() {}.getType());

        // Because cached messages include the messages that are added to the resend list as well, filter on success messages.
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        for (ChatMessage chatMessage : cachedChatMessages) {
            if (chatMessage.getSendStatus() == ChatMessage.SEND_STATUS_SUCCESS) {
                chatMessages.add(chatMessage);
            }
        }

        return chatMessages;
    }

    /**
     * Appends the given messages after the info row, merged with the persisted retry queue, with a
     * date label wherever the dd/MM/yyyy day changes; it also sets send status, starts resends
     * when online and opens the paging gate.
     */
    private synchronized void renderChatMessages(ArrayList<ChatMessage> chatMessages) {
        // Add pending/failed ChatMessages to list
        mRetryChatMessages.clear();
        mRetryChatMessages = getRetryChatMessages();
        chatMessages.addAll(mRetryChatMessages);
        // From here the retry queue matches what is on screen, which resendRetryChatMessages
        // checks before sending.
        mRetryChatMessagesVisible = true;

        // Starting at the epoch means the first message always gets a label, unless its own day
        // formats the same as the epoch.
        Date latestDatePart = new Date(0); // 01-01-1970 00:00:00
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        for (ChatMessage chatMessage : chatMessages) {
            // Status 2 marks a failed send from the retry queue and is kept; every other status is
            // set to 1, shown as sent.
            if (chatMessage.getSendStatus() == ChatMessage.SEND_STATUS_RETRY) {
                // Retrieve image from cache if send image message wasn't send and the app was killed
                if (chatMessage.getImageUrl() != null && !chatMessage.getImageUrl().isEmpty() && chatMessage.getImageBitmap() == null) {
                    // An image message without its bitmap, for example after the process was
                    // killed, is pointed back at the copy cacheChatMessage saved under Message-
                    // plus its date in milliseconds, and the bitmap is reloaded from it so the
                    // resend can upload it.
                    chatMessage.setImageUrl(ImageUtils.getCachedImageLocation("Message-" + chatMessage.getDate().getTime()));
                    chatMessage.setImageBitmap(ImageUtils.retrieveCachedBitmap("Message-" + chatMessage.getDate().getTime()));
                }
            } else {
                chatMessage.setSendStatus(ChatMessage.SEND_STATUS_SUCCESS);
            }

            Date date = chatMessage.getDate();

            String latestDateString = sdf.format(latestDatePart);
            String dateString = sdf.format(date);
            // Two messages on one day and one on the next give a label before the first and before
            // the third only; each label is notified on insert, while the messages are covered by
            // the full refresh below.
            if (!latestDateString.equals(dateString)) {
                addDateMessage(date, null);

                latestDatePart = date;
            }

            // Adding at size() is a plain append after the info row and any label just added.
            mChatMessages.add(mChatMessages.size(), chatMessage);
        }

        // Resend failed/pending chat messages if connection is back
        if (mRetryChatMessages.size() > 0 && Connectivity.isInternetAvailable(getActivity())) {
            resendRetryChatMessages();
        }

        mRecyclerView.getAdapter().notifyDataSetChanged();

        scrollToBottom();

        // Paging can only begin after the first render.
        mShouldLoadOlderMessages = true;
    }

    /**
     * Builds a type -2 label with the configured date format. With a list it only appends there,
     * which getOlderMessages uses to build a page before inserting it; with null it appends to
     * mChatMessages, before a typing row shown last, notifies and scrolls.
     */
    private void addDateMessage(Date date, ArrayList<ChatMessage> list) {
        ChatMessage dateChatMessage = new ChatMessage();
        dateChatMessage.setMessage((String) DateFormat.format(Parley.getInstance().getConfig().getDateFormatDateMessage(), date));
        dateChatMessage.setTypeId(ChatMessage.MESSAGE_TYPE_DATE);

        if (list != null) {
            list.add(dateChatMessage);
        } else {
            int index = mChatMessages.indexOf(mIsTypingAgentChatMessage) == -1 ? mChatMessages.size() : mChatMessages.size() - 1;
            mChatMessages.add(index, dateChatMessage);
            mRecyclerView.getAdapter().notifyItemInserted(index);
            scrollToBottom();
        }
    }

    /**
     * Shows the typing row for what remains of 30 seconds from since: since 12 seconds ago gives
     * diff 12000 and removal after 18000 ms, while since 40 seconds ago shows nothing. A repeat
     * call reschedules the same runnable instead of adding a second row.
     */
    private void addIsTypingChatMessage(Date since) {
        long diff = (new Date()).getTime() - since.getTime();

        // If longer than 30 seconds ago, don't show
        if (diff > 30000) {
            return;
        }

        if (mIsTypingAgentChatMessage == null) {
            mIsTypingAgentChatMessage = new ChatMessage();
            mIsTypingAgentChatMessage.setTypeId(ChatMessage.MESSAGE_TYPE_IS_TYPING);
            // Timestamp in seconds like the other messages; set only when the row is first
            // created, so later calls keep the original time.
            mIsTypingAgentChatMessage.setTimeStamp(since.getTime() / 1000);
        }

        if (mIsTypingAgentRunnable == null) {
            mIsTypingAgentRunnable = new Runnable() {
                @Override
                public void run() {
                    removeIsTypingChatMessage();
                }
            };
        } else {
            // Cancels the pending removal so the postDelayed below replaces it instead of stacking
            // a second one.
            mIsTypingAgentHandler.removeCallbacks(mIsTypingAgentRunnable);
        }

        // Added only if absent, so repeated typing events extend the timer without duplicating the
        // row.
        if (mChatMessages.indexOf(mIsTypingAgentChatMessage) == -1) {
            mChatMessages.add(mIsTypingAgentChatMessage);
            mRecyclerView.getAdapter().notifyItemInserted(mChatMessages.size() - 1);
            scrollToBottom();
        }

        mIsTypingAgentHandler.postDelayed(mIsTypingAgentRunnable, 30000 - diff); // rest of the 30 secs
    }

    /**
     * Removes the typing row when it is found past the first position, notifying at the index it
     * held before removal, then cancels the timer so a stop event does not trigger a second
     * removal later.
     */
    private void removeIsTypingChatMessage() {
        int indexOfIsTypingMessage = mChatMessages.indexOf(mIsTypingAgentChatMessage);

        if (indexOfIsTypingMessage > 0) {
            mChatMessages.remove(mIsTypingAgentChatMessage);
            mRecyclerView.getAdapter().notifyItemRemoved(indexOfIsTypingMessage);
            scrollToBottom();
        }

        if (mIsTypingAgentRunnable != null) {
            mIsTypingAgentHandler.removeCallbacks(mIsTypingAgentRunnable);
        }
    }

    /**
     * Sends startTyping only on the first keystroke of a burst; later keystrokes only push the
     * stop back. Keys at 0 s, 2 s and 4 s send one startTyping, then stopTyping at 9 s.
     */
    private void fireStartTypingEvent() {
        if (mIsTypingUserRunnable == null) {
            Connectivity.getRetrofit()
                    .create(EventService.class)
                    .fire("startTyping")
                    .enqueue(new EmptyCallback<>());

            mIsTypingUserRunnable = new Runnable() {
                @Override
                public void run() {
                    fireStopTypingEvent();
                }
            };
        } else {
            mIsTypingUserHandler.removeCallbacks(mIsTypingUserRunnable);
        }

        mIsTypingUserHandler.postDelayed(mIsTypingUserRunnable, 5000);
    }

    private void fireStopTypingEvent() {
        Connectivity.getRetrofit()
                .create(EventService.class)
                .fire("stopTyping")
                .enqueue(new EmptyCallback<>());

        // A null runnable marks the burst as over, so the next keystroke sends startTyping again.
        mIsTypingUserRunnable = null;
    }

    /**
     * Appends an own message (type 1, status 0, timestamp in seconds) and posts it. While the
     * typing row is in the list the message goes at size minus 1: with 10 rows it is inserted at 9
     * and the last row moves to 10, keeping the indicator at the bottom.
     */
    private void sendTextChatMessage(String text) {
        // Runs before the insert so a label for today lands above the new message when the last
        // row is from another day.
        checkDateLabel();

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessage(text);
        chatMessage.setTypeId(ChatMessage.MESSAGE_TYPE_OWN_MESSAGE);
        chatMessage.setSendStatus(ChatMessage.SEND_STATUS_PENDING);
        chatMessage.setTimeStamp(new Date().getTime() / 1000);

        if (mChatMessages.indexOf(mIsTypingAgentChatMessage) == -1) {
            mChatMessages.add(chatMessage);
            mRecyclerView.getAdapter().notifyItemInserted(mChatMessages.size() - 1);
        } else {
            mChatMessages.add(mChatMessages.size() - 1, chatMessage);
            mRecyclerView.getAdapter().notifyItemInserted(mChatMessages.size() - 2);
        }

        scrollToBottom();

        sendChatMessage(chatMessage);
    }

    /**
     * Same flow as sendTextChatMessage, but the message carries the bitmap, its local path and its
     * format instead of text; sendChatMessage picks the multipart upload because the bitmap is
     * set.
     */
    private void sendImageChatMessage(Bitmap imageBitmap, String imageLocation, String imageType) {
        checkDateLabel();

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.setImageUrl(imageLocation);
        chatMessage.setTypeId(ChatMessage.MESSAGE_TYPE_OWN_MESSAGE);
        chatMessage.setSendStatus(ChatMessage.SEND_STATUS_PENDING);
        chatMessage.setTimeStamp(new Date().getTime() / 1000);
        chatMessage.setImageBitmap(imageBitmap);
        chatMessage.setImageType(imageType);

        if (mChatMessages.indexOf(mIsTypingAgentChatMessage) == -1) {
            mChatMessages.add(chatMessage);
            mRecyclerView.getAdapter().notifyItemInserted(mChatMessages.size() - 1);
        } else {
            mChatMessages.add(mChatMessages.size() - 1, chatMessage);
            mRecyclerView.getAdapter().notifyItemInserted(mChatMessages.size() - 2);
        }

        scrollToBottom();

        sendChatMessage(chatMessage);
    }

    /**
     * Compares the last row's day with today; a last row from yesterday adds a label dated now,
     * and an empty list gets none.
     */
    private void checkDateLabel() {
        // Add date label
        if (mChatMessages.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date latestDate = mChatMessages.get(mChatMessages.size() - 1).getDate();
            String latestDateString = sdf.format(latestDate);
            String dateString = sdf.format(new Date());
            if (!latestDateString.equals(dateString)) {
                addDateMessage(new Date(), null);
            }
        }
    }

    /**
     * Posts a message and tracks its status on the same object the list holds, refreshing its row
     * by indexOf each time. Resends also come through here, which is why the status goes back to 0
     * first. On failure the status becomes 2 and CacheChatMessageTask queues and persists it.
     */
    private void sendChatMessage(final ChatMessage chatMessage) {
        chatMessage.setSendStatus(ChatMessage.SEND_STATUS_PENDING);
        mRecyclerView.getAdapter().notifyItemChanged(mChatMessages.indexOf(chatMessage));

        Call<ParleyResponse<Void>> call;
        if (chatMessage.getImageBitmap() != null) {
            // Image messages are uploaded as a multipart part named image: the bitmap re-encoded
            // in its stored format, MIME type image/ plus that format, and the file name taken
            // from the stored path.
            byte[] imageByteArray = BitmapHelper.bitmapToByteArray(chatMessage.getImageBitmap(), chatMessage.getImageType());
            RequestBody imageRequestBody = RequestBody.create(MediaType.parse("image/" + chatMessage.getImageType()), imageByteArray);
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", new File(chatMessage.getImageUrl()).getName(), imageRequestBody);

            call = Connectivity.getRetrofit()
                    .create(ChatMessageService.class).postImage(imagePart);
        } else {
            call = Connectivity.getRetrofit()
                    .create(ChatMessageService.class).post(chatMessage);
        }

        call.enqueue(new Callback<ParleyResponse<Void>>() {
            @Override
            public void onResponse(Call<ParleyResponse<Void>> call, Response<ParleyResponse<Void>> response) {
                if (!isActive()) {
                    return;
                }

                // Only a successful HTTP status counts as sent; any other status is handled like a
                // network failure.
                if (response.isSuccessful()) {
                    chatMessage.setSendStatus(ChatMessage.SEND_STATUS_SUCCESS);

                    if (Parley.getInstance().getListener() != null) {
                        Parley.getInstance().getListener().onChatMessageSend();
                    }
                } else {
                    chatMessage.setSendStatus(ChatMessage.SEND_STATUS_RETRY);

                    // Caching runs on an AsyncTask because it may write a bitmap file;
                    // cacheChatMessage is synchronized because it changes the shared retry list.
                    new CacheChatMessageTask().execute(chatMessage);
                }

                mRecyclerView.getAdapter().notifyItemChanged(mChatMessages.indexOf(chatMessage));
            }

            @Override
            public void onFailure(Call<ParleyResponse<Void>> call, Throwable t) {
                if (!isActive()) {
                    return;
                }

                if (Parley.getInstance().getListener() != null) {
                    Parley.getInstance().getListener().onRequestFailed(call.request(), null);
                }

                chatMessage.setSendStatus(ChatMessage.SEND_STATUS_RETRY);

                new CacheChatMessageTask().execute(chatMessage);

                mRecyclerView.getAdapter().notifyItemChanged(mChatMessages.indexOf(chatMessage));
            }
        });
    }

    /**
     * Fetches the page before the saved cursor and prepends it; with no response yet or no cursor
     * it returns at once.
     */
    private void getOlderMessages() {
        if (mLastChatMessagesResponse == null || mLastChatMessagesResponse.getPaging().getBefore() == null) {
            return;
        }

        ChatMessageService chatMessageService = Connectivity.getRetrofit().create(ChatMessageService.class);

        String cursor = mLastChatMessagesResponse.getPaging().getBefore();
        Call<ParleyResponse<ArrayList<ChatMessage>>> call = chatMessageService.getOlder(cursor);
        call.enqueue(new Callback<ParleyResponse<ArrayList<ChatMessage>>>() {
            @Override
            public void onResponse(Call<ParleyResponse<ArrayList<ChatMessage>>> call, Response<ParleyResponse<ArrayList<ChatMessage>>> response) {
                if (!isActive()) {
                    return;
                }

                if (response.isSuccessful()) {
                    // The new response replaces the old, so the next scroll near the top asks for
                    // the page before this one.
                    mLastChatMessagesResponse = response.body();
                    ArrayList<ChatMessage> chatMessages = response.body().getData();
                    Collections.reverse(chatMessages);

                    // The page and its own date labels are built in a separate list first and
                    // inserted as one range, so existing rows shift only once.
                    ArrayList<ChatMessage> combinedChatMessages = new ArrayList<>();

                    // Add date labels
                    Date latestDatePart = new Date(0); // 01-01-1970 00:00:00
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    for (ChatMessage chatMessage : chatMessages) {
                        chatMessage.setSendStatus(ChatMessage.SEND_STATUS_SUCCESS);

                        Date date = chatMessage.getDate();

                        String latestDateString = sdf.format(latestDatePart);
                        String dateString = sdf.format(date);
                        if (!latestDateString.equals(dateString)) {
                            addDateMessage(date, combinedChatMessages);

                            latestDatePart = date;
                        }

                        combinedChatMessages.add(chatMessage);
                    }

                    // Move the info message to the top of the older messages.
                    if (mChatMessages.get(0).getTypeId() == ChatMessage.MESSAGE_TYPE_INFO) {
                        combinedChatMessages.add(0, mChatMessages.get(0));
                        mChatMessages.remove(0);
                        mRecyclerView.getAdapter().notifyItemRemoved(0);
                    }

                    // Remove date label if the first item is the same after loading older messages.
                    if (mChatMessages.get(0).getTypeId() == ChatMessage.MESSAGE_TYPE_DATE) {
                        CharSequence latestItemMessage = DateFormat.format(Parley.getInstance().getConfig().getDateFormatDateMessage(), combinedChatMessages.get(combinedChatMessages.size() - 1).getDate());
                        if (latestItemMessage.equals(mChatMessages.get(0).getMessage())) {
                            mChatMessages.remove(0);
                            mRecyclerView.getAdapter().notifyItemRemoved(0);
                        }
                    }


                    mChatMessages.addAll(0, combinedChatMessages);

                    // One range insert at 0 covers the page, its labels and the moved info row.
                    mRecyclerView.getAdapter().notifyItemRangeInserted(0, combinedChatMessages.size());
                } else {
                    Snackbar.make(
                            getView(),
                            getString(R.string.fragment_chat_something_went_wrong_while_retrieving_old_messages),
                            Snackbar.LENGTH_LONG
                    ).show();
                }

                // Reopened after both success and error, so the user can retry by scrolling up
                // again.
                mShouldLoadOlderMessages = true;
            }

            @Override
            public void onFailure(Call<ParleyResponse<ArrayList<ChatMessage>>> call, Throwable t) {
                if (!isActive()) {
                    return;
                }

                if (Parley.getInstance().getListener() != null) {
                    Parley.getInstance().getListener().onRequestFailed(call.request(), null);
                }

                Snackbar.make(
                        getView(),
                        getString(R.string.fragment_chat_something_went_wrong_while_retrieving_old_messages),
                        Snackbar.LENGTH_LONG
                ).show();

                mShouldLoadOlderMessages = true;
            }
        });
    }

    /**
     * ACTION_DIAL only opens the dialer with the configured number filled in; no call permission
     * is needed.
     */
    private void callCompany() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + Parley.getInstance().getConfig().getTelephoneNumber()));
        startActivity(callIntent);
    }

    /**
     * No item is preselected; the dialog is dismissed, then item 0 picks an existing image and any
     * other item takes a photo.
     */
    private void openImageAlertDialog() {
        final String[] items = new String[] {getString(R.string.fragment_chat_dialog_select_image), getString(R.string.fragment_chat_dialog_take_picture)};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_image_picker, items);

        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();

                        if (item == 0) {
                            selectImage();
                        } else {
                            captureImage();
                        }
                    }
                })
                .show();
    }

    private void selectImage() {
        mContentManager.pickContent(ContentType.IMAGE);
    }

    private void captureImage() {
        // When permissions are missing, the request goes out and the photo is taken later from
        // onRequestPermissionsResult with code 1000.
        if (checkTakePhotoPermissions()) {
            mContentManager.takePhoto();
        }
    }

    /**
     * Requests camera and external storage write together under code 1000 when either is missing;
     * returns true only when both are already granted.
     */
    private Boolean checkTakePhotoPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.RequestCodes.PERMISSION_TAKE_PHOTO);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when the permission is held; otherwise requests it with the given code and
     * returns false, making the same request in both rationale branches.
     */
    private boolean permissionGranted(String permission, int permission_request_code) {
        if (ActivityCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    permission)) {
                requestPermissions(new String[]{permission},
                        permission_request_code);
            } else {
                requestPermissions(new String[]{permission},
                        permission_request_code);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the pending queue cacheChatMessage writes; renderChatMessages replaces
     * mRetryChatMessages with this fresh list.
     */
    private ArrayList<ChatMessage> getRetryChatMessages() {
        // Get failed chat messages from shared preference
        String pendingChatMessagesString = getSharedPreferenceItem("cachedPendingMessages", "[]");

        Gson gson = new Gson();
        return gson.fromJson(pendingChatMessagesString, new TypeToken<ArrayList<ChatMessage>>() {}.getType());
    }

    /**
     * Called on resume and whenever the connectivity observable notifies: online resends queued
     * messages and hides the warning, offline shows it.
     */
    public void onConnectivityStateChanged() {
        if (Connectivity.isInternetAvailable(getActivity())) {
            resendRetryChatMessages();
            showBadConnectionWarning(false);
        } else {
            showBadConnectionWarning(true);
        }
    }

    /**
     * Snapshots the queue and clears both it and its stored copy before sending, because a send
     * that fails again calls cacheChatMessage, which adds back to mRetryChatMessages and rewrites
     * the stored queue during the loop.
     */
    private synchronized void resendRetryChatMessages() {
        if (!mRetryChatMessagesVisible) {
            return;
        }

        ArrayList<ChatMessage> retryChatMessagesCopy = new ArrayList<>();
        retryChatMessagesCopy.addAll(mRetryChatMessages);

        mRetryChatMessages.clear();
        setSharedPreferenceItem("cachedPendingMessages", null);

        for (ChatMessage chatMessage : retryChatMessagesCopy) {
            if (chatMessage.getSendStatus() != ChatMessage.SEND_STATUS_SUCCESS) {
                sendChatMessage(chatMessage);

                // For an image-only message whose path is still the cached copy, the file is
                // deleted once the send has started; the upload uses the in-memory bitmap, and a
                // repeat failure makes cacheChatMessage save it again.
                if ((chatMessage.getMessage() == null || chatMessage.getMessage().isEmpty()) && TextUtils.equals(chatMessage.getImageUrl(), ImageUtils.getCachedImageLocation("Message-" + chatMessage.getDate().getTime()))) {
                    ImageUtils.removeCachedImage(chatMessage.getImageUrl());
                }
            }
        }
    }

    /**
     * A bad connection disables and dims the send button to 30% only when offline messaging is
     * off; going online restores full opacity and enables it unless the field is empty and images
     * are not allowed.
     */
    private void showBadConnectionWarning(boolean show) {
        if (show) {
            mBadConnectionWarningTextView.setVisibility(View.VISIBLE);

            if (!Parley.getInstance().isOfflineMessagingEnabled()) {
                mInputSendFAB.setEnabled(false);
                mInputSendFAB.setClickable(false);
                mInputSendFAB.setAlpha (0.3f);
            }

            scrollToBottom();
        } else {
            mBadConnectionWarningTextView.setVisibility(View.GONE);

            // The same rule as the text watcher: an empty field without images stays disabled.
            mInputSendFAB.setEnabled(Parley.getInstance().getConfig().isAllowImage() || !mInputEditText.getText().toString().isEmpty());
            mInputSendFAB.setClickable(true);
            mInputSendFAB.setAlpha (1.0f);
        }
    }

    private void scrollToBottom() {
        // The last row is the typing row whenever it is shown.
        mRecyclerView.scrollToPosition(mChatMessages.size() - 1);
    }

    private void registerConnectivityStateChangeReceiver() {
        mConnectivityStateChangeReceiver = new ConnectivityStateChangeReceiver();

        getActivity().registerReceiver(
                mConnectivityStateChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
    }

    private void unregisterConnectivityStateChangeReceiver() {
        // Pairs with the registration in onViewCreated; Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        getActivity().unregisterReceiver(mConnectivityStateChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload requested while paused runs here, once.
        if (mShouldReloadChatOnResume) {
            loadChatMessages();
            mShouldReloadChatOnResume = false;
        }

        // Observation starts here and ends in onPause; the direct onConnectivityStateChanged call
        // catches any change missed while paused.
        ConnectivityStateChangeReceiver.getObservable().addObserver(this);
        onConnectivityStateChanged();

        // The chat notification is cleared because the chat is now visible.
        Notification.from(getActivity()).cancelChatMessage();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The whole list is saved as JSON; getCachedChatMessages keeps only entries with status 1
        // when it reads it back.
        if (Parley.getInstance().isOfflineMessagingEnabled()) {
            setSharedPreferenceItem("cachedMessages", new Gson().toJson(mChatMessages));
        }

        ConnectivityStateChangeReceiver.getObservable().deleteObserver(this);
    }

    // -- Toolbar calling
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The call action is tinted with the navigation text colour and hidden when no telephone
        // number is configured.
        if (Parley.getInstance().getConfig() != null && Parley.getInstance().isToolbarEnabled()) {
            inflater.inflate(R.menu.menu_fragment_chat, menu);
            menu.findItem(R.id.action_call).getIcon().setColorFilter(Color.parseColor("#" + Parley.getInstance().getConfig().getNavigationTextColor()), PorterDuff.Mode.SRC_IN);
            if (Parley.getInstance().getConfig().getTelephoneNumber() == null ||
                    Parley.getInstance().getConfig().getTelephoneNumber().isEmpty()) {
                menu.findItem(R.id.action_call).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.action_call) {
            callCompany();
        }

        return true;
    }
    // --

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to the content manager, whose picked or captured content comes
        // back through onContentLoaded.
        mContentManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Parley.getInstance().getConfig() != null) {
            Config c = Parley.getInstance().getConfig();

            Gson gson = new Gson();
            // Saved as JSON for onCreateView to restore into Parley before the layout is chosen.
            outState.putString("config", gson.toJson(c));
        }

        mContentManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mContentManager.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case Constants.RequestCodes.PERMISSION_TAKE_PHOTO: {
                // Code 1000 comes from checkTakePhotoPermissions; the photo is taken only when
                // both requested permissions were granted.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mContentManager.takePhoto();
                }
                break;
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only connectivity notifications are handled.
        if (observable instanceof ConnectivityStateChangeReceiver.ConnectivityStateObservable) {
            onConnectivityStateChanged();
        }
    }

    // Interface implementations.
    @Override
    public Boolean isChatActive() {
        return isActive();
    }

    @Override
    public void onReloadChat() {
        // The reload is deferred until onResume instead of running now.
        mShouldReloadChatOnResume = true;
    }

    /**
     * Removes the typing row first so the incoming message lands at the end instead of before it,
     * then adds a date label if the day changed. Unlike the typing callbacks, it runs on the
     * calling thread.
     */
    @Override
    public void onNewChatMessage(ChatMessage chatMessage) {
        removeIsTypingChatMessage();

        // Add date label
        checkDateLabel();

        chatMessage.setSendStatus(ChatMessage.SEND_STATUS_SUCCESS);

        mChatMessages.add(chatMessage);
        mRecyclerView.getAdapter().notifyItemInserted(mChatMessages.size() - 1);

        scrollToBottom();
    }

    @Override
    public void onAgentStartTyping() {
        onAgentStartTyping(new Date());
    }

    /**
     * Typing changes touch the list and adapter, so they are posted to the UI thread; with no
     * activity attached they are dropped.
     */
    public void onAgentStartTyping(final Date since) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addIsTypingChatMessage(since);
            }
        });
    }

    @Override
    public void onAgentStopTyping() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeIsTypingChatMessage();
            }
        });
    }

    @Override
    public void onImageClicked(ChatMessage chatMessage) {
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        // The message travels as an intent extra, so ChatMessage must be Serializable or
        // Parcelable.
        intent.putExtra("chat_message", chatMessage);
        startActivity(intent);
    }

    private synchronized void cacheChatMessage(ChatMessage chatMessage) {
        mRetryChatMessages.add(chatMessage);

        if (chatMessage.getImageBitmap() != null) {
            ImageUtils.cacheBitmap(chatMessage.getImageBitmap(), "Message-" + chatMessage.getDate().getTime());
        }

        setSharedPreferenceItem("cachedPendingMessages", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(mRetryChatMessages));
    }

    @Override
    public void onCanceled() {
        Log.d("Parley", "Cancel");
    }

    @Override
    public void onContentLoaded(Uri uri, String contentType) {
        // Only images are sent; the content type string becomes the image type, so the upload MIME
        // type is image/ followed by it, and the URI path becomes the stored location.
        if (contentType.equals(ContentType.IMAGE.toString())) {
            Bitmap acceptableBitmap = ImageUtils.getAcceptableBitmap(uri);
            sendImageChatMessage(acceptableBitmap, uri.getPath(), contentType);
        }
    }

    @Override
    public void onStartContentLoading() {
        Log.d("Parley", "Start loading content");
    }

    @Override
    public void onError(String message) {
        Log.d("Parley", "Error: " + message);
    }

    /**
     * Runs cacheChatMessage for each given message off the UI thread.
     */
    private class CacheChatMessageTask extends AsyncTask<ChatMessage, Void, Void> {
        @Override
        protected Void doInBackground(ChatMessage... chatMessage) {
            for (ChatMessage cm : chatMessage) {
                cacheChatMessage(cm);
            }
            return null;
        }
    }
}
