// Stand-in for RxImagePicker's MimeType (com.github.qingmei2:rximagepicker_support, not served),
// with the types the app asks for.
package com.qingmei2.rximagepicker_extension;

/** A kind of file a picker may offer. */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public String getMimeTypeName() {
        return mimeTypeName;
    }
}
