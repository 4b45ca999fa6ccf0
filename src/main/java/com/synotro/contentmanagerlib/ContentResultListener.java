/*
 * Callbacks through which ContentManager reports loading start, loaded content, cancellation and
 * errors.
 */
package com.synotro.contentmanagerlib;

import android.net.Uri;

public interface ContentResultListener {
    void onContentLoaded(Uri fileUri, String mimeType);
    void onStartContentLoading();
    void onCanceled();
    void onError(String message);
}
