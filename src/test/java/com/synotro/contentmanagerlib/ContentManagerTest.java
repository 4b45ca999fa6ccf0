package com.synotro.contentmanagerlib;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.synotro.parleylib.HostBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** ContentManager used from an activity of its own. */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    private static final int REQUEST_CONTENT = 15;
    private static final int REQUEST_TAKE_PICTURE = 16;

    private final List<String> results = new ArrayList<>();
    private final ContentResultListener listener = new ContentResultListener() {
        public void onContentLoaded(Uri fileUri, String mimeType) { results.add(fileUri + " " + mimeType); }
        public void onStartContentLoading() {}
        public void onCanceled() { results.add("canceled"); }
        public void onError(String message) { results.add("error " + message); }
    };
    private Activity activity;
    private File photo;

    /** The media store: one picture, taken after the camera started. */
    public static class MediaProvider extends ContentProvider {
        static String data;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object> row = new ArrayList<>();
            for (String column : projection) {
                row.add(column.equals("_data") ? data : column.equals("datetaken") ? System.currentTimeMillis() + 60000 : 0);
            }
            cursor.addRow(row);
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostBase.installPicker(activity.getPackageManager(), "*/*");
        photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        MediaProvider.data = photo.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private void waitForResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void picksContentIntoANewFileOrAsAPath() throws Exception {
        grant();
        ContentManager manager = new ContentManager(activity, listener);
        File source = new File(activity.getCacheDir(), "source.png");
        Files.write(source.toPath(), new byte[] {9, 8, 7});

        manager.pickContent(ContentType.IMAGE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQUEST_CONTENT, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());
        manager.onActivityResult(REQUEST_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        waitForResult();

        Uri copy = Uri.parse(results.get(0).split(" ")[0]);
        assertEquals("image/*", results.get(0).split(" ")[1]);
        assertNotEquals(source.getPath(), copy.getPath());
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(copy.getPath()).toPath()));

        results.clear();
        Uri document = Uri.parse("content://com.example.documents/report");
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("report".getBytes(StandardCharsets.UTF_8)));
        manager.pickContent(ContentType.FILE);
        manager.onActivityResult(REQUEST_CONTENT, Activity.RESULT_OK, new Intent().setData(document));
        waitForResult();

        String path = results.get(0).split(" ")[0];
        assertEquals("*/*", results.get(0).split(" ")[1]);
        assertEquals("report", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void takesAPhotoAndFindsIt() throws Exception {
        grant();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentManager manager = new ContentManager(activity, listener);

        manager.takePhoto();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(REQUEST_TAKE_PICTURE, capture.requestCode);
        manager.onActivityResult(REQUEST_TAKE_PICTURE, Activity.RESULT_OK, null);

        assertEquals(Uri.fromFile(photo) + " image/*", results.get(0));
    }

    @Test
    public void cancelAndErrorPaths() throws Exception {
        grant();
        ContentManager manager = new ContentManager(activity, listener);

        manager.onActivityResult(REQUEST_CONTENT, Activity.RESULT_CANCELED, null);
        manager.onActivityResult(REQUEST_TAKE_PICTURE, Activity.RESULT_CANCELED, null);
        manager.onActivityResult(REQUEST_CONTENT, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        manager.takePhoto();

        assertEquals("[canceled, canceled, error Data null, error ]", results.toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A picked file that resolves to no path is an error, not a crash.
        results.clear();
        manager.pickContent(ContentType.FILE);
        manager.onActivityResult(REQUEST_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.parse("https://example.com/report.pdf")));
        waitForResult();
        assertEquals("[error Path null]", results.toString());
    }

    @Test
    public void permissionGrantRetriesTheSavedTask() throws Exception {
        ContentManager manager = new ContentManager(activity, listener);

        manager.pickContent(ContentType.IMAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        manager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant();
        manager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        grant();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentManager manager = new ContentManager(activity, listener);
        manager.pickContent(ContentType.FILE);
        Bundle state = new Bundle();
        manager.onSaveInstanceState(state);

        ContentManager recreated = new ContentManager(activity, listener);
        recreated.onRestoreInstanceState(state);
        recreated.onActivityResult(REQUEST_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitForResult();
        assertEquals(photo.getPath() + " */*", results.get(0));

        results.clear();
        manager.takePhoto();
        state = new Bundle();
        manager.onSaveInstanceState(state);
        recreated = new ContentManager(activity, listener);
        recreated.onRestoreInstanceState(state);
        MediaProvider.data = new File(activity.getCacheDir(), "other.jpg").getPath();
        recreated.onActivityResult(REQUEST_TAKE_PICTURE, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(MediaProvider.data)) + " image/*", results.get(0));
    }
}
