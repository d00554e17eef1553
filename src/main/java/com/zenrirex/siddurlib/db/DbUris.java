/*
 * Names the library's tables; each constant fetches its URI from the singleton by its own name.
 */
package com.zenrirex.siddurlib.db;

import android.net.Uri;

public enum DbUris {
    rb_location,
    misheberach,
    luach;

    public Uri getUri() {
        return DB_SiddurLib.getInstance().getUri(name());
    }
}
