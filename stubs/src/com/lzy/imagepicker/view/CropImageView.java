// Stand-in for the image picker library com.lzy.imagepicker (not on Maven Central): the crop frame's shape.
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        /**
         * No CIRCLE style, unlike the library.
         */
        RECTANGLE
    }
}
