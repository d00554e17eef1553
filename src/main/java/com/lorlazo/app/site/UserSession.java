/*
 * Holds the signed-in user's session and the site it belongs to, serialized through the BaseModel
 * key-value form. Scalar fields map to snake_case keys. The nested SiteInfo is written as a JSON
 * string and rebuilt with fromJson when read.
 */
package com.lorlazo.app.site;

import app.model.BaseModel;
import app.model.ValueReader;
import app.model.ValueWriter;

import org.json.JSONObject;

public class UserSession extends BaseModel {
    public String firstName;
    public String lastName;

    public String donateUrl;
    public String extUrl;
    public Boolean isLoggedIn;
    public String token;
    public SiteInfo site;

    public String nav;

    public String samId;

    @Override protected void writeTo(ValueWriter vw) {
        super.writeTo(vw);
        vw.putString("token", token);
        // The nested site is flattened to JSON text, and a null site writes null.
        vw.putString("site", site == null ? null : site.toJson().toString());
        vw.putString("nav", nav);
        vw.putString("donate_url", donateUrl);
        vw.putString("ext_url", extUrl);
        // isLoggedIn is a Boolean object, so null is passed through as it stands.
        vw.putBoolean("is_logged_in", isLoggedIn);
        vw.putString("sam_id", samId);
        vw.putString("first_name", firstName);
        vw.putString("last_name", lastName);
    }

    @Override protected void readFrom(ValueReader vr) {
        super.readFrom(vr);
        token = vr.readString("token");
        nav = vr.readString("nav");
        donateUrl = vr.readString("donate_url");
        extUrl = vr.readString("ext_url");
        isLoggedIn = vr.readBoolean("is_logged_in");
        samId = vr.readString("sam_id");
        firstName = vr.readString("first_name");
        lastName = vr.readString("last_name");

        // When no site object is stored, site is left as it was, which is null on a fresh
        // instance.
        JSONObject jsonObject = vr.getJsonObject("site");
        if (jsonObject != null) {
            site = fromJson(SiteInfo.class, jsonObject);
        }
    }

}
