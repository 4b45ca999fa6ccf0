package com.synotro.contentmanagerlib;

/**
 * Kinds of content the ContentManager can load; toString gives the MIME type used for the picker.
 */
public enum ContentType {
    IMAGE("image/*"),
    FILE("*/*");

    private final String mMimeType;

    ContentType(String mimeType) {
        mMimeType = mimeType;
    }

    @Override
    public String toString() {
        return mMimeType;
    }
}
