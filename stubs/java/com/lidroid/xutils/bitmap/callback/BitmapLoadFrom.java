// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils.bitmap.callback;

/** Where a loaded bitmap came from: BitmapUtils has no cache, so always its URI. */
public enum BitmapLoadFrom {
    URI
}
