/*
 * Lets a host activity or fragment get a file or media item from a picker, or a photo from the
 * camera app, and reports the outcome through a ContentResultListener. The caller starts a request
 * with pickContent or takePhoto. It must then forward onActivityResult, onRequestPermissionsResult
 * and the instance-state save and restore callbacks so the manager can finish the request. Each
 * request first records its task and content type in fields. That lets a permission grant rerun
 * the request and lets a recreated host resume it from the saved Bundle. Picked media is copied
 * into a target file on a worker thread, file picks are resolved to a path the same way, and
 * results reach the listener on the constructing thread through a Handler.
 */
package com.synotro.contentmanagerlib;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.synotro.contentmanagerlib.Util.DateHelper;
import com.synotro.contentmanagerlib.Util.FileHelper;
import com.synotro.contentmanagerlib.Util.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contains useful methods to provide easy retrieval of different media types. The content manager takes care of
 * permission handling. User has only to call the corresponding methods and pass the returned data
 * to this manager. All results from media loading will be delivered via the corresponding ContentResultListener.
 */
public class ContentManager {

    /**
     * Request codes given to startActivityForResult; onActivityResult routes on them, and
     * mSavedTask holds one of them to name the pending task.
     */
    private static final int REQUEST_CONTENT = 15;
    private static final int REQUEST_TAKE_PICTURE = 16;

    /**
     * Permission request codes; onRequestPermissionsResult reruns the saved task when either one
     * is granted.
     */
    private static final int PERMISSION_STORAGE_CODE = 333;
    private static final int PERMISSION_CAMERA_CODE = 334;

    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back, one per
     * field of the pending request.
     */
    private static final String SAVED_CONTENT_STATE = "com.synotro.contentmanagerlib.SAVED_CONTENT";
    private static final String SAVED_TASK_STATE = "com.synotro.contentmanagerlib.SAVED_TASK";
    private static final String DATE_CAMERA_INTENT_STARTED_STATE = "com.synotro.contentmanagerlib.dateCameraIntentStarted";
    private static final String CAMERA_PIC_URI_STATE = "com.synotro.contentmanagerlib.CAMERA_PIC_URI_STATE";
    private static final String PHOTO_URI_STATE = "com.synotro.contentmanagerlib.PHOTO_URI_STATE";
    private static final String ROTATE_X_DEGREES_STATE = "com.synotro.contentmanagerlib.ROTATE_X_DEGREES_STATE";
    private static final String TARGET_FILE_STATE = "com.synotro.contentmanagerlib.TARGET_FILE";
    /**
     * Created in the constructor, so Runnables posted from the worker threads run on the looper of
     * the thread that built the manager.
     */
    private Handler mHandler;

    private static final String TAG = "WBA:ContentManager";

    private Activity mActivity;
    private Fragment mFragment;
    private ContentResultListener mListener;

    /**
     * Camera launch time; media store rows whose date taken is not after it count as older photos
     * and are ignored.
     */
    private Date mDateCameraIntentStarted = null;
    /**
     * Content type of the latest pick; together with mSavedTask it lets a granted permission or
     * restored state repeat or finish the request.
     */
    private ContentType mSavedContent;
    private int mSavedTask;
    /**
     * Destination that picked media is copied into; created when a pick starts, or in the copy
     * thread if it is still null.
     */
    private File mTargetFile;

    /**
     * Photo picked from the newest media store row, the result intent or the predefined URI;
     * mPhotoUriIn3rdLocation holds a second recent row also taken after launch.
     */
    private Uri mPhotoUri = null;
    private Uri mPhotoUriIn3rdLocation = null;

    /**
     * Media store entry inserted just before the camera launches and passed to it as the output
     * target; also the last fallback for the photo.
     */
    private Uri mPreDefinedCameraUri = null;

    private int mProgressPercent = 0;
    /**
     * Orientation column of the media store row chosen as the captured photo, kept across
     * recreation with the rest of the state.
     */
    private int mRotateXDegrees = 0;

    /**
     * Creates a new content managers which can be used to handle different file types
     * @param activity The corresponding activity
     * @param listener The listener which will get all callbacks
     */
    public ContentManager(Activity activity, ContentResultListener listener) {
        Log.d(TAG, "Initialized...");
        mActivity = activity;
        mListener = listener;
        mHandler = new Handler();
    }

    /**
     * Creates a new content managers which can be used to handle different file types
     * @param activity The corresponding activity
     * @param listener The listener which will get all callbacks
     * @param fragment The corresponding fragment if fragment request are used.
     */
    public ContentManager(Activity activity, ContentResultListener listener, Fragment fragment) {
        this(activity, listener);
        // With a fragment set, permission requests and activity launches go through the fragment,
        // so the fragment must forward both callbacks here.
        mFragment = fragment;
    }

    /**
     * Handles data of activities (call from corresponding activity or fragment)
     * @param requestCode The original request code used for the started activity/fragment
     * @param resultCode  The result code returned from the activity/fragment
     * @param data The data to process
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the two used here fall through untouched, so the host can pass
        // every result to this method.
        switch (requestCode) {
            case REQUEST_CONTENT:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        //User has picked content.
                        handleContentIntentData(data);
                        break;
                    default:
                        // Any result other than OK, including a back press, is reported as
                        // onCanceled.
                        mListener.onCanceled();
                        break;
                }
                break;
            case REQUEST_TAKE_PICTURE:
                // The camera handler gets the raw result code and decides between success and
                // cancel itself.
                handleCameraIntentResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Handles results of requested permissions (call from corresponding activity or fragment)
     * @param requestCode The permission request code which was used for the request
     * @param permissions  The permissions requested
     * @param grantResults The corresponding grant results returned as int array.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, because each request here asks for one
        // permission. Retrying reruns the stored task, and a photo retry checks both permissions
        // again, so a second prompt may follow for the one still missing.
        if(requestCode == PERMISSION_STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Try it again
                switch (mSavedTask) {
                    case REQUEST_CONTENT:
                        pickContent(mSavedContent);
                        break;
                    case REQUEST_TAKE_PICTURE:
                        takePhoto();
                        break;
                }
            }
        } else if(requestCode == PERMISSION_CAMERA_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Try it again
                switch (mSavedTask) {
                    case REQUEST_CONTENT:
                        pickContent(mSavedContent);
                        break;
                    case REQUEST_TAKE_PICTURE:
                        takePhoto();
                        break;
                }
            }
        }
    }

    /**
     * Restores state of ContentManager for e.g. screen rotation.
     * (call from corresponding activity or fragment)
     * @param savedInstanceState The saved instance state in form of a Bundle
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // A null bundle leaves every field as it is. Each key is read only when present, because
        // onSaveInstanceState writes most keys only for non-null fields.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey(DATE_CAMERA_INTENT_STARTED_STATE)) {
                // The date travels as a string through DateHelper, so dateToString and
                // stringToDate must stay inverse to each other.
                mDateCameraIntentStarted = DateHelper.stringToDate(savedInstanceState.getString(DATE_CAMERA_INTENT_STARTED_STATE));
            }
            if(savedInstanceState.containsKey(CAMERA_PIC_URI_STATE)) {
                mPreDefinedCameraUri = Uri.parse(savedInstanceState.getString(CAMERA_PIC_URI_STATE));
            }
            if(savedInstanceState.containsKey(PHOTO_URI_STATE)) {
                mPhotoUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
            }
            if(savedInstanceState.containsKey(ROTATE_X_DEGREES_STATE)) {
                mRotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);
            }
            if(savedInstanceState.containsKey(TARGET_FILE_STATE)) {
                mTargetFile = (File) savedInstanceState.getSerializable(TARGET_FILE_STATE);
            }

            if(savedInstanceState.containsKey(SAVED_CONTENT_STATE)) {
                mSavedContent = (ContentType) savedInstanceState.getSerializable(SAVED_CONTENT_STATE);
            }
            if(savedInstanceState.containsKey(SAVED_TASK_STATE)) {
                mSavedTask = savedInstanceState.getInt(SAVED_TASK_STATE);
            }
        }
    }

    /**
     * Saves state of ContentManager for e.g. screen rotation.
     * (call from corresponding activity or fragment)
     * @param outState The to be filled bundle which gets saved for later usage in onRestoreInstanceState() method.
     */
    public void onSaveInstanceState(Bundle outState) {
        if(mDateCameraIntentStarted != null) {
            outState.putString(DATE_CAMERA_INTENT_STARTED_STATE, DateHelper.dateToString(mDateCameraIntentStarted));
        }

        if(mPreDefinedCameraUri != null) {
            outState.putString(CAMERA_PIC_URI_STATE, mPreDefinedCameraUri.toString());
        }

        if(mPhotoUri != null) {
            outState.putString(PHOTO_URI_STATE, mPhotoUri.toString());
        }

        if(mTargetFile != null) {
            outState.putSerializable(TARGET_FILE_STATE, mTargetFile);
        }

        if(mSavedContent != null) {
            outState.putSerializable(SAVED_CONTENT_STATE, mSavedContent);
        }
        // Task and rotation are always written; an unset task saves as 0, which matches neither
        // request code, so a later permission grant reruns nothing.
        outState.putInt(SAVED_TASK_STATE, mSavedTask);

        outState.putInt(ROTATE_X_DEGREES_STATE, mRotateXDegrees);
    }

    /**
     * Checks if storage permissions are granted or request them otherwise.
     * @param activity The corresponding activity to check for the permissions
     * @param fragment The corresponding fragment if used. Otherwise pass null.
     * @return True if permission is granted, false otherwise
     */
    public static boolean isStoragePermissionGranted(Activity activity, Fragment fragment) {
        // Below API 23 permissions are granted at install time, so true is returned without a
        // check. When false is returned a dialog is shown, and the task resumes only through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // With a fragment, the request is made through it so the result reaches the
                // fragment's own callback rather than the activity's.
                if(fragment == null) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CAMERA_CODE);
                } else {
                    fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE_CODE);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks if camera permissions are granted or request them otherwise.
     * @param activity The corresponding activity to check for the permissions
     * @param fragment The corresponding fragment if used. Otherwise pass null.
     * @return True if permission is granted, false otherwise
     */
    public static boolean isCameraPermissionGranted(Activity activity, Fragment fragment) {
        // Follows the storage check: below API 23 true at once, otherwise a check and, if denied,
        // a request whose outcome arrives later.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                if(fragment == null) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_CODE);
                } else {
                    fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_CODE);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Triggers the selection of a media file of a specified content type.
     * @param contentType The file type which should be used to process.
     */
    public void pickContent(ContentType contentType) {
        Log.d(TAG, "Pick content...");

        // Stored before the permission check so a later grant can call pickContent again with the
        // same type.
        mSavedTask = REQUEST_CONTENT;
        mSavedContent = contentType;

        if(isStoragePermissionGranted(mActivity, mFragment))
        {
            // Created before the picker opens so the destination is part of the saved state if the
            // host is recreated meanwhile.
            mTargetFile = FileHelper.createFile(contentType);

            // Before API 19 ACTION_PICK is used. From API 19 on, ACTION_GET_CONTENT with
            // CATEGORY_OPENABLE offers only content that can be opened as a stream.
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(contentType.toString());
                if(mFragment == null) {
                    mActivity.startActivityForResult(intent, REQUEST_CONTENT);
                } else {
                    mFragment.startActivityForResult(intent, REQUEST_CONTENT);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(contentType.toString());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // If no installed app handles the intent, nothing is launched and no listener
                // callback fires.
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    if(mFragment == null) {
                        mActivity.startActivityForResult(intent, REQUEST_CONTENT);
                    } else {
                        mFragment.startActivityForResult(intent, REQUEST_CONTENT);
                    }
                }
            }
        }
    }

    /**
     * Triggers a photo capture of the Camera app.
     */
    public void takePhoto() {
        Log.d(TAG, "Take photo...");

        // Set before the checks so a permission grant retries the photo; mSavedContent keeps its
        // previous value.
        mSavedTask = REQUEST_TAKE_PICTURE;

        // The && short-circuits, so while storage is denied the camera check never runs; the
        // camera prompt can only appear on the retry after storage is granted.
        if(isStoragePermissionGranted(mActivity, mFragment) && isCameraPermissionGranted(mActivity, mFragment))
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {

                    isSetPreDefinedCameraUri();

                    // The launch time and the cleared URIs let handleCameraIntentResult tell the
                    // new photo apart from older ones.
                    mDateCameraIntentStarted = new Date();
                    mPhotoUri = null;
                    mPhotoUriIn3rdLocation = null;
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The title comes from the current time in milliseconds.
                    String fileName = System.currentTimeMillis()+".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    // The inserted row becomes EXTRA_OUTPUT for the camera intent; insert can
                    // return null, which then goes in as the extra.
                    mPreDefinedCameraUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mPreDefinedCameraUri);
                    if(mFragment == null) {
                        mActivity.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
                    } else {
                        mFragment.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
                    }
                } catch (ActivityNotFoundException anfe) {
                    // No camera app handled the intent; like unmounted storage below, this is
                    // reported as an error with an empty message.
                    mListener.onError("");
                }
            } else {
                mListener.onError("");
            }
        }
    }

    private boolean isSetPreDefinedCameraUri() {
        return true;
    }

    private void handleCameraIntentResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Handle camera intent result...");

        // Chooses the photo in this order: newest media store row taken after launch, then the
        // intent's data, then the predefined URI. An empty file is then swapped for the predefined
        // one.
        if (resultCode == Activity.RESULT_OK) {

            Cursor cursor = null;

            try {

                String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN};
                // Sorted by _ID descending, so the first row is the image added most recently.
                cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");

                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    String imageLocation = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    mPhotoUri = Uri.fromFile(new File(imageLocation));
                    if (mPhotoUri != null) {
                        // The newest row counts only if taken after launch; e.g. launch at 5000 ms
                        // and a row taken at 4000 ms resets mPhotoUri to null so the fallbacks
                        // run.
                        if (new Date(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN))).after(mDateCameraIntentStarted)) {
                            mRotateXDegrees = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                        } else {
                            mPhotoUri = null;
                        }
                    }
                    // The second newest row is kept as an extra location only if it was also taken
                    // after launch.
                    if (cursor.moveToNext() && !cursor.isAfterLast()) {
                        imageLocation = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        if (new Date(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN))).after(mDateCameraIntentStarted)) {
                            mPhotoUriIn3rdLocation = Uri.fromFile(new File(imageLocation));
                        }
                    }
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (mPhotoUri == null) {
                // A null intent or null data leaves mPhotoUri null, and the exception from a null
                // intent is swallowed so the next fallback still runs.
                try {
                    //Read data from received intent.
                    mPhotoUri = data.getData();
                } catch (Exception ex) {
                }
            }

            if (mPhotoUri == null) {
                //Last option. Use predefined photo image file
                mPhotoUri = mPreDefinedCameraUri;
            }

            try {
                // File.length() is 0 for an empty or missing file. In that case the predefined URI
                // becomes the photo, and the previous choice is kept in mPreDefinedCameraUri.
                if (mPhotoUri != null && new File(mPhotoUri.getPath()).length() <= 0) {
                    if (mPreDefinedCameraUri != null) {
                        Uri tempUri = mPhotoUri;
                        mPhotoUri = mPreDefinedCameraUri;
                        mPreDefinedCameraUri = tempUri;
                    }
                }
            } catch (Exception e) {
            }

            // Both URIs are converted the same way so the equality checks below compare like
            // forms.
            mPhotoUri = FileHelper.getFileUriFromContentUri(mActivity, mPhotoUri);
            mPreDefinedCameraUri = FileHelper.getFileUriFromContentUri(mActivity, mPreDefinedCameraUri);
            try {
                if (mPhotoUriIn3rdLocation != null) {
                    // An extra location equal to either URI is a duplicate and is dropped.
                    if (mPhotoUriIn3rdLocation.equals(mPhotoUri) || mPhotoUriIn3rdLocation.equals(mPreDefinedCameraUri)) {
                        mPhotoUriIn3rdLocation = null;
                    } else {
                        mPhotoUriIn3rdLocation = FileHelper.getFileUriFromContentUri(mActivity, mPhotoUriIn3rdLocation);
                    }
                }
            } catch (Exception e) {
            }

            // Only mPhotoUri reaches the listener, always tagged with the IMAGE content type
            // string.
            if(mPhotoUri != null) {
                mListener.onContentLoaded(mPhotoUri, ContentType.IMAGE.toString());
            } else {
                mListener.onError("");
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Every result code other than OK ends as onCanceled, so the host needs no separate
            // error path here.
            mListener.onCanceled();
        }
        else {
            mListener.onCanceled();
        }
    }
    

    private void handleContentIntentData(Intent data) {
        Log.d(TAG, "Handle content intent data...");

        // A null intent is reported through the handler, so onError runs on a later pass of the
        // looper rather than inside this call.
        if (data != null) {

            // The FILE type is resolved to a path in place; every other type is copied into the
            // target file.
            if(mSavedContent != ContentType.FILE) {
                handleMediaContent(data);
            } else {
                handleFileContent(data);
            }

        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError("Data null");
                }
            });
        }
    }

    private void handleFileContent(Intent data) {
        // Collects URIs from the intent's data string or, from API 16, its clip data when several
        // items were selected, plus any "uris" extra.
        List<String> mediaNames = new ArrayList<>();

        // Get the path
        if (data.getDataString() != null) {
            // handle single file selection
            mediaNames.add(data.getDataString());

            // handle multiple file selection
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {

            ClipData clipData = data.getClipData();

            for (int i = 0; i < clipData.getItemCount(); i++) {

                ClipData.Item item = clipData.getItemAt(i);

                Log.d("TAG", "Item [" + i + "]: " + item.getUri().toString());
                mediaNames.add(item.getUri().toString());
            }
        }

        // Works with single or multiple
        if (data.hasExtra("uris")) {
            // The extra is appended after the other sources, so a data string, when present, stays
            // first in the list.
            ArrayList<Uri> result = data.getParcelableArrayListExtra("uris");
            for (int i = 0; i < result.size(); i++) {
                mediaNames.add(result.get(i).toString());
            }
        }


        // Only the first collected URI is resolved and reported; further selections are gathered
        // but not delivered.
        processFile(mediaNames.get(0));
    }

    private void handleMediaContent(final Intent data) {
        // Called on the caller's thread before the worker starts, so onStartContentLoading comes
        // before the posted result or error.
        mListener.onStartContentLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream source = null;
                FileOutputStream out = null;
                try {
                    final Uri originalUri = data.getData();

                    source = mActivity.getContentResolver().openInputStream(originalUri);
                    // Channels need a FileInputStream; any other stream type fails this cast and
                    // is reported through onError with the exception's message.
                    FileInputStream in = (FileInputStream) source;

                    // The target may still be null, for example when no pick was started on this
                    // instance; it is then created from the saved content type.
                    if(mTargetFile == null) {
                        mTargetFile = FileHelper.createFile(mSavedContent);
                    }

                    out = new FileOutputStream(mTargetFile);
                    FileChannel inChannel = in.getChannel();
                    FileChannel outChannel = out.getChannel();

                    // Copies from position 0 for the source's full size directly between the two
                    // channels.
                    inChannel.transferTo(0, inChannel.size(), outChannel);

                    in.close();
                    out.close();

                    // The listener gets a file URI for the copy in the target file, not the URI
                    // the picker returned.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onContentLoaded(Uri.fromFile(mTargetFile), mSavedContent.toString());
                        }
                    });

                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onError(e.getMessage());
                        }
                    });
                } finally {
                    // Closing again in finally covers the exception path; closing an already
                    // closed file stream has no effect.
                    try {
                        if (source != null) {
                            source.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }).start();
    }

    private void processFile(final String queryUri) {
        mListener.onStartContentLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String path;

                // Sorts by scheme. File URIs and absolute paths are sanitized, content URIs are
                // resolved to an absolute path through FileHelper, and anything else yields null.
                if (queryUri.startsWith("file://") || queryUri.startsWith("/")) {
                    path = StringHelper.sanitizeUri(queryUri);
                }
                else if (queryUri.startsWith("content:")) {
                    path = FileHelper.getAbsolutePathIfAvailable(mActivity, queryUri);
                }
                else {
                    path = null;
                }

                // normalize the path (sometimes we get URL encoded paths)
                // if the encoded path is content, convert it to a file path
                if (path != null && path.startsWith("content:")) {
                    path = FileHelper.getFileFromContentProvider(mActivity, path);
                }

                // No scheme that resolves to a file, or a provider whose data cannot be copied.
                if (path == null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onError("Path null");
                        }
                    });
                    return;
                }

                // normalize the uri path
                try {
                    // Decodes percent escapes, e.g. "/sdcard/My%20File.pdf" becomes "/sdcard/My
                    // File.pdf"; parsing and printing the URI returns the decoded string as it is.
                    String decodedPath = Uri.parse(Uri.decode(path)).toString();

                    if (!decodedPath.equals(path)) {
                        path = decodedPath;
                    }
                }
                catch (Exception e) {
                    // If decoding fails, the undecoded path is reported instead.
                    e.printStackTrace();
                }

                final String finalOriginalPath = path;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The path is parsed back into a Uri, so a bare absolute path is reported
                        // as a Uri without a scheme.
                        mListener.onContentLoaded(Uri.parse(finalOriginalPath), mSavedContent.toString());
                    }
                });
            }
        }).start();
    }

}
