/*
 * Holds a saved place: coordinates, display names, time zone and scheduling strings. It has no
 * JSON branch, so readFrom always reads exactly the keys writeTo writes, after the base class
 * handles its own values. A value written by one method is read back by the other under the same
 * name.
 */
package com.zenrirex.siddurlib.model;

import app.model.BaseModel;
import app.model.ValueReader;
import app.model.ValueWriter;

public class SavedLocation extends BaseModel {
    public String locationGuid;
    public Integer locationId;
    public String zmanimId;
    public Double latitude;
    public Double longitude;
    public Double altitude;
    public String locationName;
    public String englishName;
    public String hebrewName;
    public Integer timeOffset;
    public String timeZone;
    public String days;
    public String nextSend;

    @Override
    protected void writeTo(ValueWriter writer) {
        super.writeTo(writer);
        writer.putString("id", locationGuid);
        writer.putInt("location_id", locationId);
        writer.putString("zmanim_id", zmanimId);
        // Latitude and longitude are stored as "lat" and "long"; readFrom must use the same keys.
        writer.putDouble("lat", latitude);
        writer.putDouble("long", longitude);
        writer.putDouble("altitude", altitude);
        writer.putString("location_name", locationName);
        writer.putString("englishName", englishName);
        writer.putString("hebrewName", hebrewName);
        writer.putInt("time_offset", timeOffset);
        writer.putString("time_zone", timeZone);
        writer.putString("days", days);
        writer.putString("next_send", nextSend);

    }

    @Override
    protected void readFrom(ValueReader reader) {
        super.readFrom(reader);

        // Two separate identifiers: locationGuid comes from "id" and locationId from
        // "location_id".
        locationGuid = reader.readString("id");
        locationId = reader.readInt("location_id");
        zmanimId = reader.readString("zmanim_id");
        latitude = reader.readDouble("lat");
        longitude = reader.readDouble("long");
        altitude = reader.readDouble("altitude");
        locationName = reader.readString("location_name");
        englishName = reader.readString("englishName");
        hebrewName = reader.readString("hebrewName");
        timeOffset = reader.readInt("time_offset");
        timeZone = reader.readString("time_zone");
        days = reader.readString("days");
        nextSend = reader.readString("next_send");
    }
}
