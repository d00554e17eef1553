/*
 * Listener contract: append labelled URI lists to a builder, then finish.
 */
package com.zenrirex.testing;

import android.net.Uri;

import java.util.ArrayList;

public interface UriListener {

    public void appendUris(StringBuilder builder, String label, ArrayList<Uri> uris);

    public void finish();
}
