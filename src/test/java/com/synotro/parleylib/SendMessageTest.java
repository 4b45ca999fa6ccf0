/*
 * Tests sending from the chat input through to the stub server: status views of a text message,
 * the retry queue, the connectivity warning, the send button's enabled state, and image upload
 * from the picker and the camera. Setting failing makes the stub answer 500 to message posts, so a
 * sent message lands in the "cachedPendingMessages" preference. Clearing failing and then changing
 * connectivity, or loading the chat again, gets it resent. setOnline fakes network changes by
 * swapping the active network and broadcasting the change. The stub's conversation starts with
 * four messages, so a newly sent one is at index 4.
 */
package com.synotro.parleylib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending text and images, the retry queue, and the connectivity warning. */
public class SendMessageTest extends HostBase {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Sets the input text, then presses the send button.
     */
    private void send(String text) {
        ((EditText) activity.findViewById(R.id.fragment_chat_input_edittext)).setText(text);
        activity.findViewById(R.id.fragment_chat_input_fab).performClick();
    }

    /**
     * The stub's stored messages for this device's conversation, history included.
     */
    private List<JsonObject> serverMessages() {
        return server.getConversation(identification()).messages;
    }

    private void setOnline(boolean online) {
        // A null active network is the offline state; the CONNECTIVITY_ACTION broadcast and one
        // frame let the chat react before the caller asserts.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        frame();
    }

    @Test
    public void sendsATextMessage() throws Exception {
        openChat();

        send("Where is it?");

        assertEquals("Where is it?", text(lastRow(R.id.item_message_message_text_view)));
        // Straight after sending, the row shows its pending spinner; it is replaced by the success
        // text once the stub accepts the message.
        assertEquals(View.VISIBLE, lastRow(R.id.item_message_status_pending_progress_bar).getVisibility());
        waitFor(() -> lastRow(R.id.item_message_status_success_text_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lastRow(R.id.item_message_status_pending_progress_bar).getVisibility());
        JsonObject sent = serverMessages().get(serverMessages().size() - 1);
        assertEquals("Where is it?", sent.get("message").getAsString());
        // typeId 1 is what the stub receives for a plain text message.
        assertEquals(1, sent.get("typeId").getAsInt());
    }

    /** Opens the chat and sends the text while the server refuses messages, until it is stored for retry. */
    private void sendWhileRefused(String text) throws Exception {
        openChat();
        // Matches the message post request line, so only sending fails; loading the history still
        // works.
        failing = "POST /clientApi/v1.2/messages";
        send(text);
        // Waits until the refused message has been written to the retry queue in preferences.
        waitFor(() -> preferences().getString("cachedPendingMessages", "").contains(text));
    }

    @Test
    public void failedMessageIsQueuedAndResentWhenOnline() throws Exception {
        sendWhileRefused("Hello?");

        assertEquals(View.VISIBLE, lastRow(R.id.item_message_status_retry_image_view).getVisibility());
        // Still only the four history messages, because the refused post was not stored.
        assertEquals(4, serverMessages().size());

        failing = null;
        // Going offline and then online again delivers a reconnect that resends the queue now that
        // the stub accepts messages.
        setOnline(false);
        setOnline(true);

        waitFor(() -> serverMessages().size() == 5);
        assertEquals("Hello?", serverMessages().get(4).get("message").getAsString());
        waitFor(() -> lastRow(R.id.item_message_status_success_text_view).getVisibility() == View.VISIBLE);
        // Once the resend succeeds, the queue key is removed from preferences.
        assertEquals(null, preferences().getString("cachedPendingMessages", null));
    }

    @Test
    public void queuedMessageIsResentOnTheNextLoad() throws Exception {
        sendWhileRefused("Still there?");
        // Destroys the activity, so the next openChat builds a new one whose load sends the
        // message still queued in preferences.
        controller.pause().stop().destroy();

        failing = null;
        openChat();

        waitFor(() -> serverMessages().size() == 5);
        assertEquals("Still there?", serverMessages().get(4).get("message").getAsString());
    }

    @Test
    public void offlineWarningFollowsConnectivity() throws Exception {
        // With offline messaging disabled, losing the network shows the warning with its disable
        // message and disables the send button; reconnecting reverses both.
        Parley.getInstance().setOfflineMessagingEnabled(false);
        openChat();
        View warning = activity.findViewById(R.id.fragment_chat_warning_badconnection_textview);
        View fab = activity.findViewById(R.id.fragment_chat_input_fab);

        setOnline(false);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(activity.getString(R.string.fragment_chat_offline_messaging_disable_message), text(warning));
        assertFalse(fab.isEnabled());

        setOnline(true);
        assertEquals(View.GONE, warning.getVisibility());
        assertTrue(fab.isEnabled());
    }

    @Test
    public void withoutImagesAnEmptyInputCannotBeSent() throws Exception {
        // With images not allowed, an empty input leaves the send button disabled. It is enabled
        // after text is entered and a connectivity broadcast arrives.
        server.getConfig().addProperty("allowImage", false);
        openChat();
        View fab = activity.findViewById(R.id.fragment_chat_input_fab);
        assertFalse(fab.isEnabled());

        ((EditText) activity.findViewById(R.id.fragment_chat_input_edittext)).setText("Hi");
        setOnline(true);
        assertTrue(fab.isEnabled());
    }

    /**
     * Writes a 40×30 red PNG into the cache directory and returns its file URI as the picked or
     * captured image.
     */
    private Uri imageFile() throws Exception {
        File file = new File(application.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void waitForUploadedImage() throws Exception {
        // The upload counts as done when a fifth stub message has an image field and the last row
        // shows the image card.
        waitFor(() -> serverMessages().size() == 5 && serverMessages().get(4).has("image"));
        assertEquals(View.VISIBLE, lastRow(R.id.item_message_image_card_view).getVisibility());
    }

    /**
     * Native graphics mode, so the bitmap is really encoded and decoded along the way.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendsAPickedImageAcrossAPermissionRequestAndARecreation() throws Exception {
        openChat();
        installPicker(application.getPackageManager(), "image/*");

        // With an empty input the send button opens a dialog whose items are picking an image and
        // taking a picture.
        activity.findViewById(R.id.fragment_chat_input_fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.fragment_chat_dialog_select_image), dialog.getListView().getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.fragment_chat_dialog_take_picture), dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(0);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Discards the activity started by the permission request, so the next started activity is
        // the picker.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Recreating the activity before the result arrives checks that the pick still uploads
        // when it reaches the new fragment with the old request code.
        activity = controller.recreate().get();
        waitFor(() -> recycler().getAdapter().getItemCount() > 1);
        shadowOf(activity).callOnActivityResult(pick.requestCode, android.app.Activity.RESULT_OK, new Intent().setData(imageFile()));

        waitForUploadedImage();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendsAPhotoAfterThePermissionsAreGranted() throws Exception {
        openChat();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.findViewById(R.id.fragment_chat_input_fab).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The photo path asks for the camera and storage permissions together, in this order.
        assertEquals("[android.permission.CAMERA, android.permission.WRITE_EXTERNAL_STORAGE]", java.util.Arrays.toString(request.requestedPermissions));
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Delivers the result to whichever component started the capture intent.
        shadowOf(activity).receiveResult(capture.intent, android.app.Activity.RESULT_OK, new Intent().setData(imageFile()));

        waitForUploadedImage();
    }
}
