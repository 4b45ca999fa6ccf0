package com.synotro.parleylib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.Snackbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen's history, its cache, and older pages. */
public class ChatHistoryTest extends HostBase {

    private static final List<String> SEEDED = Arrays.asList("0:Welcome! We answer within one working day.",
            "-2:1 December", "1:Hello, my order has not arrived.", "2:Sorry to hear that. Which order number?",
            "-2:2 December", "1:It is 1042.", "2:It ships today.");

    @Test
    public void showsTheHistoryWithStickyMessageAndAgentTyping() throws Exception {
        server.setStickyMessage("Closed on Sunday");
        agent("agent/typing/startTyping", "{}");

        openChat();

        List<String> rows = rows();
        assertEquals(SEEDED, rows.subList(0, 7));
        assertEquals("-1:", rows.get(7));
        View sticky = activity.findViewById(R.id.fragment_chat_sticky_message_view);
        assertEquals(View.VISIBLE, sticky.getVisibility());
        assertEquals("Closed on Sunday", text(sticky));

        activity = controller.recreate().get();
        waitFor(() -> recycler().getAdapter().getItemCount() > 1);
        assertEquals(rows, rows());
    }

    @Test
    public void showsCachedMessagesWhenTheLoadFails() throws Exception {
        openChat();
        controller.pause().stop().destroy();

        failing = "GET /clientApi/v1.2/messages";
        openChat();

        assertEquals(SEEDED, rows());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_chat_sticky_message_view).getVisibility());
    }

    @Test
    public void loadsOlderPagesNearTheTop() throws Exception {
        for (int i = 1; i <= 25; i++) {
            agent("agent/messages", "{\"message\":\"m" + i + "\"}");
        }

        openChat();
        assertEquals(22, recycler().getAdapter().getItemCount());
        recycler().scrollToPosition(0);
        waitFor(() -> recycler().getAdapter().getItemCount() == 33);

        List<String> rows = rows();
        assertEquals(SEEDED.subList(0, 7), rows.subList(0, 7));
        assertTrue(rows.get(7).startsWith("-2:"));
        assertEquals("2:m1", rows.get(8));
        assertEquals("2:m25", rows.get(32));

        // No cursor left: scrolling up again asks for nothing.
        int requests = server.getRequestCount();
        recycler().scrollToPosition(0);
        rows();
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void olderPageErrorShowsASnackbar() throws Exception {
        for (int i = 1; i <= 25; i++) {
            agent("agent/messages", "{\"message\":\"m" + i + "\"}");
        }
        failing = "before=";

        openChat();
        recycler().scrollToPosition(0);
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);

        assertEquals(activity.getString(R.string.fragment_chat_something_went_wrong_while_retrieving_old_messages),
                text(activity.findViewById(android.support.design.R.id.snackbar_text)));
        assertEquals(22, recycler().getAdapter().getItemCount());
    }
}
