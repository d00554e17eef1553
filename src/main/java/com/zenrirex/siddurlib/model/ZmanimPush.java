/*
 * Holds a zmanim push reminder as the siddur web service keeps it: the zman, the place it is
 * reckoned for, the days it is sent on and its offset in minutes. readFrom reads the keys of the
 * server's records (the fields new_zmanim_push sends, and "id"), and writeTo writes the same keys,
 * so a reminder passed on in a Bundle reads back field for field.
 */
package com.zenrirex.siddurlib.model;

import app.model.BaseModel;
import app.model.ValueReader;
import app.model.ValueWriter;

public class ZmanimPush extends BaseModel {
    public String id;
    public Integer locationGuid;
    public String placeName;
    public Double latitude;
    public Double longitude;
    public Double altitude;
    public String days;
    public Integer offsetMinutes;
    public String zmanKey;
    public String zmanName;
    public String localizedZmanName;

    @Override
    protected void writeTo(ValueWriter writer) {
        super.writeTo(writer);
        writer.putString("id", id);
        writer.putInt("location_id", locationGuid);
        writer.putString("location_name", placeName);
        writer.putDouble("lat", latitude);
        writer.putDouble("long", longitude);
        writer.putDouble("altitude", altitude);
        writer.putString("days", days);
        writer.putInt("time_offset", offsetMinutes);
        writer.putString("zmanim_id", zmanKey);
        writer.putString("englishName", zmanName);
        writer.putString("hebrewName", localizedZmanName);
    }

    @Override
    protected void readFrom(ValueReader reader) {
        super.readFrom(reader);
        id = reader.readString("id");
        locationGuid = reader.readInt("location_id");
        placeName = reader.readString("location_name");
        latitude = reader.readDouble("lat");
        longitude = reader.readDouble("long");
        altitude = reader.readDouble("altitude");
        days = reader.readString("days");
        offsetMinutes = reader.readInt("time_offset");
        zmanKey = reader.readString("zmanim_id");
        zmanName = reader.readString("englishName");
        localizedZmanName = reader.readString("hebrewName");
    }
}
