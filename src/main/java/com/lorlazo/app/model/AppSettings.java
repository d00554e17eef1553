/*
 * Root object of the settings JSON, grouping the theme, the config and the navigation menu
 * entries.
 */
package com.lorlazo.app.model;

import com.google.gson.annotations.SerializedName;

public class AppSettings {
    @SerializedName("appTheme")
    public AppTheme appTheme;
    @SerializedName("appConfig")
    public AppConfig appConfig;
    @SerializedName("navMenu")
    public NavMenuItem navMenu[];
}
