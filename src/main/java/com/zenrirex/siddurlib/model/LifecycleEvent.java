/*
 * Holds a dated event record and maps it to and from stored values. readFrom handles two sources:
 * server JSON, with the server's own key names, and local rows, with the same keys writeTo uses.
 * The Hebrew date is kept as separate month, day and year integers, and localId serves as the
 * persistence id.
 */
package com.zenrirex.siddurlib.model;

import app.model.BaseModel;
import app.model.JsonValueStore;
import app.model.ModelStore;
import app.model.ValueReader;
import app.model.ValueWriter;

public class LifecycleEvent extends BaseModel implements ModelStore.Persistable {
    public Integer localId;
    public String name;
    public String dateModified;
    public String dateLastSynced;
    public  String guid;
    public String type;
    public String dateEnglish;

    public Integer hebrewDay;
    public Integer hebrewYear;

    private Integer hebrewMonth;
    // Shifts months 12 and 13 down by one when adjusting
    public Integer getHebrewMonth(boolean adjustForLeapYear) {
        Integer month = hebrewMonth;
        if (adjustForLeapYear) {
            if (month.intValue() == 12)
                month = 11;
            // Tests the stored field rather than the already shifted local, so each input month is
            // shifted at most once (12 becomes 11, 13 becomes 12).
            if (hebrewMonth.intValue() == 13)
                month = 12;
        }
        return month;
    }
    public Boolean syncStatus;
    public Boolean isDeleted;

    @Override
    public Integer getId() {
        return localId;
    }

    @Override
    public void setId(Integer value) {
        localId = value;
    }

    @Override
    protected void writeTo(ValueWriter writer) {
        writer.putInt("_id", localId);
        writer.putString("name", name);
        writer.putString("dateModified", dateModified);
        writer.putString("dateLastSynced", dateLastSynced);
        writer.putString("GUID", guid);
        writer.putString("type", type);
        writer.putString("date_english", dateEnglish);
        writer.putInt("hebmonth", hebrewMonth);
        writer.putInt("hebday", hebrewDay);
        writer.putInt("hebyear", hebrewYear);
        writer.putBoolean("syncStatus", syncStatus);
        writer.putBoolean("isDeleted", isDeleted);
    }

    @Override
    protected void readFrom(ValueReader reader) {
        super.readFrom(reader);

        // The server keys differ from the local ones; for example guid comes from "id". localId
        // and dateEnglish are not read on this path, so they keep their previous values.
        if (reader instanceof JsonValueStore) {
            name = reader.readString("name");
            type = reader.readString("type");
            dateModified = reader.readString("date_modified");
            dateLastSynced = reader.readString("dateLastSynced");
            guid = reader.readString("id");

            // date_hebrew must be "month/day/year". Example: "7/15/5784" gives month 7, day 15,
            // year 5784. Fewer than three parts, or a part that is not a number, throws.
            String hebrew[] = reader.readString("date_hebrew").split("/");
            hebrewMonth = Integer.valueOf(hebrew[0]);
            hebrewDay = Integer.valueOf(hebrew[1]);
            hebrewYear = Integer.valueOf(hebrew[2]);

            // Every record read from JSON starts with syncStatus false.
            syncStatus = false;
            // Only the exact text "Y" marks the record deleted; "N", "y" or any other text leaves
            // it false.
            isDeleted = reader.readString("is_deleted").equals("Y");
        }
        else {
            // Reads the same keys writeTo writes, so a locally stored event reads back field for
            // field.
            localId = reader.readInt("_id");
            name = reader.readString("name");
            dateModified = reader.readString("dateModified");
            dateLastSynced = reader.readString("dateLastSynced");
            guid = reader.readString("GUID");
            type = reader.readString("type");
            dateEnglish = reader.readString("date_english");
            hebrewMonth = reader.readInt("hebmonth");
            hebrewDay = reader.readInt("hebday");
            hebrewYear = reader.readInt("hebyear");
            syncStatus = reader.readBoolean("syncStatus");
            isDeleted = reader.readBoolean("isDeleted");
        }
    }
}
