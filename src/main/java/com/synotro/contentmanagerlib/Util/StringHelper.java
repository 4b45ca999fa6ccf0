package com.synotro.contentmanagerlib.Util;

/**
 * String helpers for content URIs.
 */
public class StringHelper {

    /**
     * Turns a file:// URI or a path into a plain file path.
     */
    public static String sanitizeUri(String uri) {
        return uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
    }
}
