/*
 * Gson-mapped navigation menu entry whose icon name is resolved to a drawable resource on demand.
 */
package com.lorlazo.app.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.lorlazo.app.ResourceHelper;

public class NavMenuItem {
    @SerializedName("lbl")
    public String label;
    @SerializedName("icon")
    public String icon;
    @SerializedName("url")
    public String url;
    /**
     * Kept as the raw string from the JSON, not parsed to a boolean.
     */
    @SerializedName("open_in_safari")
    public String openInSafari;

    /**
     * Resolves the icon name to a drawable id at call time, so it needs a Context.
     */
    public Integer getIconResId(Context context) {
        return ResourceHelper.getDrawableId(context, icon);
    }

}
