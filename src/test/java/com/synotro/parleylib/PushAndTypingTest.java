/*
 * Tests how Parley handles pushed data and typing events. Payloads come from agent(), which posts
 * to the stub's agent endpoints and returns what the server would push, so each test feeds
 * handlePushMessage realistic data. While the chat is resumed, a message push updates the list
 * directly. While it is paused, a push posts a notification and triggers a reload that shows once
 * the chat resumes. Timers are checked by advancing the main looper's clock with idleFor rather
 * than waiting in real time.
 */
package com.synotro.parleylib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.synotro.parleylib.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push handling, typing events and the chat notification. */
public class PushAndTypingTest extends HostBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The activity the chat notification should open; the paused-chat test checks the
     * notification's content intent against it.
     */
    private final Intent hostIntent = new Intent(context, ExampleActivity.class);

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * rows() scrolls each position into view so every row is bound, and gives it as
     * "viewType:text".
     */
    private String lastRowText() {
        List<String> rows = rows();
        return rows.get(rows.size() - 1);
    }

    @Test
    public void messagePushIsShownInTheActiveChat() throws Exception {
        openChat();

        Parley.getInstance().handlePushMessage(context, agent("agent/messages", "{\"message\":\"Ready\"}"), hostIntent);

        // View type 2 with the message text is the agent's row. No notification may appear while
        // the chat is active.
        waitFor(() -> lastRowText().equals("2:Ready"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void messagePushNotifiesAndReloadsWhenTheChatIsNotActive() throws Exception {
        // The stub's config supplies this text, which becomes the notification's content text.
        server.getConfig().addProperty("genericPushMessage", "You have a new message");
        openChat();
        controller.pause();
        Map<String, String> payload = agent("agent/messages", "{\"message\":\"Ready\"}");
        // Taken after the agent call, so the single reload request caused by the push is exactly
        // requests + 1.
        int requests = server.getRequestCount();

        Parley.getInstance().handlePushMessage(context, payload, hostIntent);

        Notification notification = notifications().get(0);
        assertEquals("chat_messages", notification.getChannelId());
        assertEquals("You have a new message", shadowOf(notification).getContentText());
        assertEquals(ExampleActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        waitFor(() -> server.getRequestCount() == requests + 1);
        // One more frame lets the reload's response be processed before the chat resumes.
        frame();

        // On resume the reloaded message must appear, and the notification must be cleared.
        controller.resume();

        waitFor(() -> lastRowText().equals("2:Ready"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushesWithoutAChatMessageAreIgnored() throws Exception {
        openChat();
        int rows = recycler().getAdapter().getItemCount();
        int requests = server.getRequestCount();
        Map<String, String> payload = new HashMap<>();
        payload.put("other", "x");

        // Three payloads are handled in turn: one without an "irischat" key, one whose "irischat"
        // value is not valid JSON, and one whose JSON has a message type and no other fields. None
        // of them may cause a request, a new row or a notification.
        Parley.getInstance().handlePushMessage(context, payload, hostIntent);
        payload.put("irischat", "{not json");
        Parley.getInstance().handlePushMessage(context, payload, hostIntent);
        payload.put("irischat", "{\"type\":\"message\"}");
        Parley.getInstance().handlePushMessage(context, payload, hostIntent);
        frame();

        assertEquals(requests, server.getRequestCount());
        assertEquals(rows, recycler().getAdapter().getItemCount());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void userTypingSendsStartOncePerBurstAndStopAfterFiveSeconds() throws Exception {
        openChat();
        EditText input = activity.findViewById(R.id.fragment_chat_input_edittext);
        List<String> events = server.getConversation(identification()).events;

        // Two keystrokes in the same burst send one startTyping. The 5 s stop timer counts from
        // the last keystroke. "abc" at 4900 ms restarts it, so at 9800 ms there is still no stop;
        // 200 ms later (5000 ms after "abc") stopTyping is sent.
        input.setText("a");
        input.setText("ab");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        input.setText("abc");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // Polls in real time without frame(), so the looper clock does not move the stop timer;
        // the event still reaches the stub over HTTP.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("startTyping"), events);

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("startTyping", "stopTyping"), events);
    }

    @Test
    public void agentTypingRowFollowsTheEventsAndTimesOut() throws Exception {
        openChat();
        int rows = recycler().getAdapter().getItemCount();

        // startTyping adds a row of view type -1 with no text, and stopTyping removes it again.
        Parley.getInstance().handlePushMessage(context, agent("agent/typing/startTyping", "{}"), hostIntent);
        frame();
        assertEquals("-1:", lastRowText());

        Parley.getInstance().handlePushMessage(context, agent("agent/typing/stopTyping", "{}"), hostIntent);
        frame();
        assertEquals(rows, recycler().getAdapter().getItemCount());

        Parley.getInstance().handlePushMessage(context, agent("agent/typing/startTyping", "{}"), hostIntent);
        // A second startTyping with no stop keeps its row at 29 s and loses it by 31 s, so the row
        // times out somewhere between the two.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(rows + 1, recycler().getAdapter().getItemCount());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(rows, recycler().getAdapter().getItemCount());
    }
}
