/*
 * Gson-mapped theme values. The colors stay as raw strings and are converted on each getter call
 * through ResourceHelper.getColor. colorAccent has no converter here.
 */
package com.lorlazo.app.model;

import com.google.gson.annotations.SerializedName;

import com.lorlazo.app.ResourceHelper;

public class AppTheme {
    @SerializedName("mainLayout")
    public String mainLayout;
    @SerializedName("headerImage")
    public String headerImage;
    @SerializedName("headerLogo")
    public String headerLogo;

    @SerializedName("colorPrimary")
    public String colorPrimary;
    @SerializedName("scColor")
    public String scColor;
    @SerializedName("colorAccent")
    public String colorAccent;

    public Integer getPrimaryColor() {
        return ResourceHelper.getColor(colorPrimary);
    }

    public Integer getScColor() {
        return ResourceHelper.getColor(scColor);
    }

}
