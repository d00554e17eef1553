/*
 * Gson-mapped config block whose url serves as the base for the SiteApi endpoints.
 */
package com.lorlazo.app.model;

import com.google.gson.annotations.SerializedName;

public class AppConfig {
    @SerializedName("SC_IS_ASH")
    public Boolean isAsh;
    @SerializedName("SC_URL")
    public String url;
}
