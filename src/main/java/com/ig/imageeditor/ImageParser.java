package com.ig.imageeditor;

import org.devlib.schmidt.imageinfo.ImageInfo;

public class ImageParser extends ImageInfo {
}
