/*
 * One image's id, thumbnail and full paths, plus a selection flag that starts false; Serializable.
 */
package com.zalvavex.powerplate.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
