// Stand-in for the image picker library com.lzy.imagepicker (not on Maven Central): a picked image.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    /** Absolute path of the image file. */
    public String path;
}
