/*
 * A named group of images; count starts at zero and is set separately from imageList.
 */
package com.zalvavex.powerplate.bean;

import java.util.List;

public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
