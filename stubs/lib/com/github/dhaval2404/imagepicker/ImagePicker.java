// Stand-in for the imagepicker library's com.github.dhaval2404.imagepicker.ImagePicker (not served): the builder
// makes the intent for the stand-in ImagePickerActivity, which takes an image from the device's gallery, crops,
// scales and compresses it into the app's cache and answers its file Uri (or RESULT_ERROR with a message).
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ImagePicker {
    /** Result code of a failed pick; the message is read with getError. */
    public static final int RESULT_ERROR = 64;
    static final String EXTRA_ERROR = "extra.error";

    private ImagePicker() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** The message of a RESULT_ERROR result. */
    public static String getError(Intent data) {
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        return error != null ? error : "Unknown Error!";
    }

    public static final class Builder {
        private final Activity activity;
        private boolean crop;
        private String[] mimeTypes = {"image/*"};
        private long maxSizeKb;
        private int maxWidth;
        private int maxHeight;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** Crops the picked image to a centred square. */
        public Builder crop() {
            // The library's crop() opens a crop screen where the user chooses the area at any
            // aspect ratio; here the flag makes the picker cut a centred square with no screen,
            // which is what the library's cropSquare() asks for.
            crop = true;
            return this;
        }

        public Builder galleryMimeTypes(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        /** The answered file is at most this many kilobytes (JPEG quality is lowered until it fits). */
        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        /** The answered image is scaled down to fit within this size. */
        public Builder maxResultSize(int width, int height) {
            maxWidth = width;
            maxHeight = height;
            return this;
        }

        /** Hands the picker intent to the caller, who starts it for a result. */
        public void createIntent(Function1<? super Intent, Unit> onResult) {
            onResult.invoke(new Intent(activity, ImagePickerActivity.class)
                    .putExtra(ImagePickerActivity.EXTRA_CROP, crop)
                    .putExtra(ImagePickerActivity.EXTRA_MIME_TYPES, mimeTypes)
                    .putExtra(ImagePickerActivity.EXTRA_MAX_SIZE_KB, maxSizeKb)
                    .putExtra(ImagePickerActivity.EXTRA_MAX_WIDTH, maxWidth)
                    .putExtra(ImagePickerActivity.EXTRA_MAX_HEIGHT, maxHeight));
        }
    }
}
