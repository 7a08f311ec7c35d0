// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

/** How BitmapUtils shows images: here only the image shown when loading fails. */
public class BitmapDisplayConfig {

    private Drawable loadFailedDrawable;

    public Drawable getLoadFailedDrawable() {
        return loadFailedDrawable;
    }

    public void setLoadFailedDrawable(Drawable loadFailedDrawable) {
        this.loadFailedDrawable = loadFailedDrawable;
    }
}
