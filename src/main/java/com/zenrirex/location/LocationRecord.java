/*
 * Holds one location, either saved or detected: coordinates, time zone, an Israel flag and a
 * candle-lighting offset, plus bookkeeping fields for syncing. A record is filled in one of three
 * ways: readFrom (from a stored row or a JsonValueStore), parseJson (from a JSON place object), or
 * the constructor that copies a LocationHelper's current result. writeTo always uses the row key
 * names, so a record read from JSON is written back under different keys. toGeoLocation turns the
 * record into a zmanim GeoLocation, clamping the coordinates and falling back on defaults.
 */
package com.zenrirex.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import app.model.BaseModel;
import app.model.JsonValueStore;
import app.model.ModelStore;
import app.model.ValueReader;
import app.model.ValueWriter;
import app.util.ErrorLogger;
import app.util.MathUtils;
import app.util.StringUtils;

import com.kosherjava.zmanim.util.GeoLocation;
import com.zenrirex.siddurlib.R;
import com.zenrirex.siddurlib.SiddurUtils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Represents a location within the app.
 */
public class LocationRecord extends BaseModel implements ModelStore.Persistable {

    /**
     * Exposed through getId and setId for ModelStore persistence. Only the non-JSON branch of
     * readFrom loads it.
     */
    public Integer rowId;
    public String placeName;
    public String city;
    public String state;
    public String postalCode;
    public String countryCode;
    public Double altitude;
    public String timeZoneId;
    public Double latitude;
    public Double longitude;
    /**
     * Set only from a country code equal to "IL", or from a stored value.
     */
    public Boolean inIsrael;
    /**
     * parseJson sets this to 40 for Jerusalem in Israel and to 18 for any other place that has a
     * country code. The helper-based constructor takes it from the app setting instead.
     */
    public Integer candleLightingOffset;
    /**
     * True only for records built from a LocationHelper. Those records also get canEdit false.
     */
    public Boolean isAuto;
    public Boolean canEdit;
    public Integer sortOrder;
    public String guid;
    public String dateModified;
    public Boolean isDeleted;
    public Boolean syncStatus;

    // Serialization -----------------------------------------------------------------------------

    @Override
    public Integer getId() {
        return rowId;
    }

    @Override
    public void setId(Integer id) {
        rowId = id;
    }

    @Override
    protected void writeTo(ValueWriter writer) {
        super.writeTo(writer);
        writer.putInt("_id", rowId);
        writer.putString("name", placeName);
        writer.putString("city", city);
        writer.putString("state", state);
        writer.putString("zip", postalCode);
        writer.putString("country", countryCode);
        writer.putDouble("elevation", altitude);
        writer.putString("timeZone", timeZoneId);
        writer.putDouble("latitude", latitude);
        writer.putDouble("longitude", longitude);
        writer.putBoolean("inIsrael", inIsrael);
        writer.putInt("candleLightingOffset", candleLightingOffset);
        writer.putBoolean("isAuto", isAuto);
        writer.putBoolean("canEdit", canEdit);
        writer.putInt("sort_order", sortOrder);
        writer.putString("GUID", guid);
        writer.putString("dateModified", dateModified);
        writer.putBoolean("isDeleted", isDeleted);
        writer.putBoolean("syncStatus", syncStatus);
    }

    @Override
    protected void readFrom(ValueReader reader) {
        super.readFrom(reader);
        // JSON stores use snake_case keys and "Y" strings for booleans. In this branch, rowId,
        // city, state, zip, country and sortOrder are not read and keep their previous values.
        // guid comes from "id" rather than "GUID", and isAuto, canEdit and syncStatus are forced
        // to fixed values.
        if (reader instanceof JsonValueStore) {
            placeName = reader.readString("name");
            altitude = reader.readDouble("altitude");
            timeZoneId = reader.readString("time_zone");
            latitude = reader.readDouble("latitude");
            longitude = reader.readDouble("longitude");
            // Only the exact string "Y" gives true. Any other string gives false.
            inIsrael = StringUtils.isEqual(reader.readString("in_israel"), "Y");
            candleLightingOffset = reader.readInt("candle_lighting_offset");
            isAuto = false;
            canEdit = true;
            guid = reader.readString("id");
            dateModified = reader.readString("date_modified");
            isDeleted = StringUtils.isEqual(reader.readString("is_deleted"), "Y");
            syncStatus = false;
        } else {
            rowId = reader.readInt("_id");
            placeName = reader.readString("name");
            city = reader.readString("city");
            state = reader.readString("state");
            postalCode = reader.readString("zip");
            countryCode = reader.readString("country");
            altitude = reader.readDouble("elevation");
            timeZoneId = reader.readString("timeZone");
            latitude = reader.readDouble("latitude");
            longitude = reader.readDouble("longitude");
            // A missing boolean defaults to false, except canEdit, which defaults to true.
            inIsrael = reader.getBoolean("inIsrael", false);
            candleLightingOffset = reader.readInt("candleLightingOffset");
            isAuto = reader.getBoolean("isAuto", false);
            canEdit = reader.getBoolean("canEdit", true);
            sortOrder = reader.readInt("sort_order");
            guid = reader.readString("GUID");
            dateModified = reader.readString("dateModified");
            isDeleted = reader.getBoolean("isDeleted", false);
            syncStatus = reader.getBoolean("syncStatus", false);
        }
    }

    // Utility -----------------------------------------------------------------------------------

    public boolean hasCoordinates() {
        // Altitude is not required. toGeoLocation replaces a missing altitude with 0.
        return latitude != null && longitude != null;
    }

    /**
     * Returns null when either coordinate is missing. Example: latitude 95, longitude -200,
     * altitude -10 becomes 90, -180, 0.
     */
    public GeoLocation toGeoLocation() {
        // Get the time zone info.
        TimeZone tz = null;
        if (timeZoneId != null) {
            try {
                // For an id it does not recognise, TimeZone.getTimeZone returns GMT rather than
                // throwing, so an unknown id gives GMT, not the device default.
                tz = TimeZone.getTimeZone(timeZoneId);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        // No time zone? get the default one.
        if (tz == null) {
            // The device default is used only when timeZoneId is null or the lookup threw.
            tz = TimeZone.getDefault();
        }

        // Get and verify the latitude and longitude.
        Double lat = latitude, lng = longitude, alt = altitude;
        if (lat == null || lng == null) {
            return null;
        }

        // Verify the altitude.
        if (alt == null || alt < 0) {
            // A missing or negative altitude is treated as sea level.
            alt = 0d;
        }

        // Verify latitude and longitude.
        lat = MathUtils.clamp(lat, -90, 90);
        lng = MathUtils.clamp(lng, -180, 180);

        // Get the place name.
        String name = placeName;
        if (name == null) {
            name = "Location";
        }

        // Contruct the GeoLocation.
        return new GeoLocation(name, lat, lng, alt, tz);
    }

    /**
     * Parses a location JSON object.
     *
     * @param obj a JSON object
     */
    public void parseJson(JSONObject obj) {
        // optString returns an empty string for a missing key, so the length checks below decide
        // which parts end up in placeName.
        String name = obj.optString("name");
        state = obj.optString("adminCode1");
        postalCode = obj.optString("zip");
        countryCode = obj.optString("countryCode");
        // Missing elevation, lat or lng become 0, so hasCoordinates is true after this call even
        // when the JSON had no coordinates.
        altitude = obj.optDouble("elevation", 0);
        JSONObject timezone = obj.optJSONObject("timezone");
        timeZoneId = timezone != null ? timezone.optString("timeZoneId") : null;
        latitude = obj.optDouble("lat", 0);
        longitude = obj.optDouble("lng", 0);

        if (name.equals("West Jerusalem")) {
            name = "Jerusalem";
        }
        // city receives the normalised name, so "West Jerusalem" is stored as "Jerusalem".
        city = name;

        // The non-empty name, state, postal code and country are joined with single spaces. For
        // example, name "Haifa", empty adminCode1 and zip, and countryCode "IL" give "Haifa IL".
        placeName = "";
        if (name != null && name.length() > 0) {
            if (placeName.length() > 0) {
                placeName += " ";
            }
            placeName += name;
        }
        if (state != null && state.length() > 0) {
            if (placeName.length() > 0) {
                placeName += " ";
            }
            placeName += state;
        }
        if (postalCode != null && postalCode.length() > 0) {
            if (placeName.length() > 0) {
                placeName += " ";
            }
            placeName += postalCode;
        }
        if (countryCode != null && countryCode.length() > 0) {
            if (placeName.length() > 0) {
                placeName += " ";
            }
            placeName += countryCode;
            // inIsrael and the candle offset are assigned only when a country code is present, so
            // with no country code they keep earlier values. Example: "West Jerusalem" with "IL"
            // gets offset 40 and altitude forced to 800; a place with "US" gets offset 18 and
            // keeps its JSON elevation.
            inIsrael = countryCode.equals("IL");
            if (inIsrael && name != null && name.equals("Jerusalem")) {
                candleLightingOffset = 40;
                altitude = 800d;
            } else {
                candleLightingOffset = 18;
            }
        }
        // Marks the record as user-managed and unsynced: editable, not automatic, and without a
        // guid or modification date.
        this.isAuto = false;
        this.canEdit = true;
        this.guid = null;
        this.dateModified = null;
        this.isDeleted = false;
        this.syncStatus = false;
    }

    public LocationRecord() {
    }

    /**
     * The place name is chosen in this order: the first geocoded address, then a current or
     * last-known label when a Location exists, then a searching label, then a not-found label.
     * Coordinates come from the Location whichever branch supplied the name.
     */
    public LocationRecord(Context context, LocationHelper locationHelper) {
        final Location loc = locationHelper.getLocation();
        final List<Address> addresses = locationHelper.getAddresses();
        final LocationHelper.SearchState state = locationHelper.getState();

        if (addresses != null && addresses.size() > 0) {
            placeName = LocationHelper.formatAddress(addresses.get(0));
            countryCode = addresses.get(0).getCountryCode();
            postalCode = addresses.get(0).getPostalCode();
            // inIsrael stays null when the first address has no country code.
            if (addresses.get(0).getCountryCode() != null) {
                inIsrael = addresses.get(0).getCountryCode().equals("IL");
            }
        } else if (loc != null) {
            // SUCCESS means the fix came from a finished search. A Location in any other state is
            // labelled as the last known one.
            if (state == LocationHelper.SearchState.SUCCESS) {
                placeName = context.getString(R.string.current_location);
            } else {
                placeName = context.getString(R.string.last_known_location);
            }
            countryCode = null;
            postalCode = null;
            inIsrael = false;
        } else if (state == LocationHelper.SearchState.SEARCHING) {
            placeName = context.getString(R.string.searching_for_location);
            countryCode = null;
            postalCode = null;
            inIsrael = false;
        } else {
            placeName = context.getString(R.string.no_location_found);
            countryCode = null;
            postalCode = null;
            inIsrael = false;
        }

        city = null;
        this.state = null;

        if (loc != null) {
            altitude = loc.getAltitude();
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        } else {
            altitude = null;
            latitude = null;
            longitude = null;
        }

        // The offset comes from the app setting, not from the Jerusalem rule in parseJson.
        candleLightingOffset = SiddurUtils.getCandleLightingOffset(context);

        // The time zone is the device's current default, not one derived from the coordinates.
        timeZoneId = Calendar.getInstance().getTimeZone().getID();
        isAuto = true;
        canEdit = false;
        guid = null;
        dateModified = null;
        isDeleted = false;
        syncStatus = false;
    }

}
