/*
 * Holds a site's profile as plain strings and maps it to and from the BaseModel key-value form.
 * writeTo and readFrom pair each field with one snake_case key. Location, offsets, formulas,
 * sponsor, messaging, beacon and flag values all stay strings, so parsing numbers or flags is left
 * to callers. UserSession nests an instance of this class as JSON text.
 */
package com.lorlazo.app.site;

import app.model.BaseModel;
import app.model.ValueReader;
import app.model.ValueWriter;

public class SiteInfo extends BaseModel {
    public String name;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String phone;
    public String email;
    public String url;
    public String timezone;
    public String latitude;
    public String longitude;
    public String elevation;
    public String candlelightingOffset;
    public String havdalahOffset;

    public String earliestTallisOffset;
    public String alosFormula;
    public String tzaisFormula;

    public String siteSponsor;
    public String siteSponsorLink;
    public String appMessage;
    public String appMessageLink;

    public String fbAppId;
    public String currencySymbol;

    public String beaconUdid;
    public String beaconMajor;
    public String beaconMinor;

    public String isAshkenazis;
    public String donatePageText;

    @Override
    public void writeTo(ValueWriter vw) {
        // The base class writes its own values first, and readFrom mirrors that order by calling
        // super before reading.
        super.writeTo(vw);
        vw.putString("name", name);
        vw.putString("address1", address1);
        vw.putString("address2", address2);
        vw.putString("city", city);
        vw.putString("state", state);
        vw.putString("zip", zip);
        vw.putString("country", country);
        vw.putString("phone", phone);
        vw.putString("email", email);
        vw.putString("url", url);
        vw.putString("timezone", timezone);
        vw.putString("latitude", latitude);
        vw.putString("longitude", longitude);
        vw.putString("elevation", elevation);
        // Keys in snake_case differ from the field names, so a key renamed here must be renamed in
        // readFrom too or the field reads back null.
        vw.putString("candlelighting_offset", candlelightingOffset);
        vw.putString("havdalah_offset", havdalahOffset);
        vw.putString("site_sponsor", siteSponsor);
        vw.putString("site_sponsor_link", siteSponsorLink);
        vw.putString("app_message", appMessage);
        vw.putString("app_message_link", appMessageLink);
        vw.putString("fb_app_id", fbAppId);
        vw.putString("currency_symbol", currencySymbol);
        vw.putString("beacon_udid", beaconUdid);
        vw.putString("beacon_major", beaconMajor);
        vw.putString("beacon_minor", beaconMinor);
        // The keys are written in a different order from the field declarations. Each key pairs
        // with exactly one field, and the same key set is read back below.
        vw.putString("tzais_formula", tzaisFormula);
        vw.putString("alos_formula", alosFormula);
        vw.putString("earliest_tallis_offset", earliestTallisOffset);
        // The flag is stored as text, not a boolean, so its form is whatever the source supplied.
        vw.putString("is_ashkenazis", isAshkenazis);
        vw.putString("donate_page_text", donatePageText);
    }

    @Override
    protected void readFrom(ValueReader vr) {
        // The field order differs from writeTo. This is harmless because each value is fetched by
        // key, not by position.
        super.readFrom(vr);
        name = vr.readString("name");
        address1 = vr.readString("address1");
        address2 = vr.readString("address2");
        city = vr.readString("city");
        state = vr.readString("state");
        zip = vr.readString("zip");
        country = vr.readString("country");
        phone = vr.readString("phone");
        email = vr.readString("email");
        url = vr.readString("url");
        timezone = vr.readString("timezone");
        latitude = vr.readString("latitude");
        longitude = vr.readString("longitude");
        elevation = vr.readString("elevation");
        // Offsets such as candle-lighting and havdalah come back as strings, so parsing them to
        // numbers is left to callers.
        candlelightingOffset = vr.readString("candlelighting_offset");
        havdalahOffset = vr.readString("havdalah_offset");
        siteSponsor = vr.readString("site_sponsor");
        siteSponsorLink = vr.readString("site_sponsor_link");
        appMessage = vr.readString("app_message");
        appMessageLink = vr.readString("app_message_link");
        fbAppId = vr.readString("fb_app_id");
        currencySymbol = vr.readString("currency_symbol");
        beaconUdid = vr.readString("beacon_udid");
        beaconMajor = vr.readString("beacon_major");
        beaconMinor = vr.readString("beacon_minor");
        tzaisFormula = vr.readString("tzais_formula");
        alosFormula = vr.readString("alos_formula");
        earliestTallisOffset = vr.readString("earliest_tallis_offset");
        isAshkenazis = vr.readString("is_ashkenazis");
        donatePageText = vr.readString("donate_page_text");

    }


}
