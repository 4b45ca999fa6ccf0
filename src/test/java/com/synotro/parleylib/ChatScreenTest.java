package com.synotro.parleylib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.synotro.parleylib.model.Config;
import com.synotro.parleylib.ui.activity.ImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import chatservice.ChatServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image viewer, the call action, balloon styles and fonts. */
public class ChatScreenTest extends HostBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingAnImageOpensTheViewerThroughTheLibrarysClient() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + ChatServer.BASE_PATH + "messages")
                .header(ChatServer.IDENTIFICATION_HEADER, identification())
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("image", "a.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build())
                .build()).execute().close();
        openChat();

        lastRow(R.id.item_message_image_image_view).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        ImageActivity imageActivity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ImageView imageView = imageActivity.findViewById(R.id.activity_image_image_view);
        waitFor(() -> imageView.getDrawable() != null);
        assertEquals(View.GONE, imageActivity.findViewById(R.id.activity_image_progress_bar).getVisibility());
        RecordedRequest imageRequest = null;
        for (RecordedRequest request = server.takeRequest(); request != null; request = server.takeRequest()) {
            if (request.getPath().endsWith("/images/5") && request.getHeader(ChatServer.IDENTIFICATION_HEADER).equals(identification())) {
                imageRequest = request;
                break;
            }
        }
        assertNotNull(imageRequest);
    }

    private Menu chatMenu() {
        Menu menu = new PopupMenu(activity, recycler()).getMenu();
        fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    @Test
    public void callActionDialsTheCompanyAndIsHiddenWithoutANumber() throws Exception {
        openChat();
        assertTrue(chatMenu().findItem(R.id.action_call).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_call);

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+31201234567"), dial.getData());

        server.getConfig().addProperty("telephone", "");
        controller.pause().stop().destroy();
        openChat();
        assertFalse(chatMenu().findItem(R.id.action_call).isVisible());
    }

    @Test
    public void eachBalloonStyleShowsItsRows() throws Exception {
        for (int style = 1; style <= 3; style++) {
            server.getConfig().addProperty("balloonStyle", style);
            openChat();

            List<String> rows = rows();
            assertEquals(7, rows.size());
            assertEquals(style == 3 ? "2:Anna" : "2:It ships today.", rows.get(6));
            assertEquals(style == 2, activity.findViewById(R.id.fragment_chat_2_triangle_text_view) != null);
            // Only style 3 names the agent above its messages.
            View agentName = recycler().findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.item_message_agent_name_text_view);
            assertEquals(style == 3 ? View.VISIBLE : View.GONE, agentName.getVisibility());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void infoTextBorderFollowsTheConfig() throws Exception {
        for (int border = 0; border <= 2; border++) {
            server.getConfig().addProperty("infoTextBorder", border);
            openChat();

            View info = recycler().findViewHolderForAdapterPosition(0).itemView;
            int lines = border == 1 ? View.VISIBLE : View.GONE;
            assertEquals(lines, info.findViewById(R.id.item_message_info_line_top_view).getVisibility());
            assertEquals(lines, info.findViewById(R.id.item_message_info_line_bottom_view).getVisibility());
            controller.pause().stop().destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachFontCodeGivesItsTypeface() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Set<Typeface> typefaces = new HashSet<>();
        for (int font : new int[] {1, 2, 3, 4, 5, 99}) {
            Config config = new com.google.gson.Gson().fromJson("{\"font\":" + font + "}", Config.class);
            typefaces.add(config.getTypeface(context));
            assertNotNull(config.getTypefaceBold(context));
        }
        assertEquals(6, typefaces.size());
    }
}
