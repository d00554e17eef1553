/*
 * Holds a name entry made of first name, mother's name and gender, with sync bookkeeping, and maps
 * it to and from stored values. As with the other synced models, readFrom takes server JSON with
 * the server's key names or a local row with the keys writeTo emits. JSON reads also set the sync
 * fields, which are not taken from the payload.
 */
package com.zenrirex.siddurlib.model;

import app.model.BaseModel;
import app.model.JsonValueStore;
import app.model.ModelStore;
import app.model.ValueReader;
import app.model.ValueWriter;

import app.util.DateFormatter;

import java.util.Date;

public class Misheberach extends BaseModel implements ModelStore.Persistable {
    public Integer localId;
    public String firstName;
    public String motherName;
    public String gender;
    public String dateModified;
    public Boolean isDeleted;
    public Boolean isPublic;
    public String guid;
    public String dateLastSynced;
    public Boolean syncStatus;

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
        // The base class writes its values first; the fields below are added after them.
        super.writeTo(writer);

        writer.putInt("_id", localId);
        writer.putString("firstName", firstName);
        writer.putString("motherName", motherName);
        writer.putString("gender", gender);
        writer.putString("dateModified", dateModified);
        writer.putBoolean("isDeleted", isDeleted);
        writer.putBoolean("isPublic", isPublic);
        writer.putString("dateModified", dateModified);
        writer.putString("dateLastSynced", dateLastSynced);
        writer.putString("GUID", guid);
        writer.putBoolean("syncStatus", syncStatus);
    }

    @Override
    protected void readFrom(ValueReader reader) {
        super.readFrom(reader);

        if (reader instanceof JsonValueStore) {
            firstName = reader.readString("first_name");
            motherName = reader.readString("mothers_name");
            gender = reader.readString("gender");
            dateModified = reader.readString("date_modified");
            // Missing flags fall back to fixed values: is_deleted defaults to false and isPublic
            // to true.
            isDeleted = reader.getBoolean("is_deleted", false);
            isPublic = reader.getBoolean("is_public", true);
            dateModified = reader.readString("date_modified");
            // The last-synced time is stamped at parse time with the current date, formatted by
            // DateFormatter.dateFormat, rather than read from the payload.
            dateLastSynced = DateFormatter.dateFormat.format(new Date());
            guid = reader.readString("id");
            // syncStatus always starts false for server data; the guid comes from the server "id".
            syncStatus = false;
        }else {
            // Uses the same keys as writeTo, so a local row round-trips unchanged.
            localId = reader.readInt("_id");
            firstName = reader.readString("firstName");
            motherName = reader.readString("motherName");
            gender = reader.readString("gender");
            dateModified = reader.readString("dateModified");
            isDeleted = reader.readBoolean("isDeleted");
            isPublic = reader.readBoolean("isPublic");
            dateModified = reader.readString("dateModified");
            dateLastSynced = reader.readString("dateLastSynced");
            guid = reader.readString("GUID");
            syncStatus = reader.readBoolean("syncStatus");
        }
    }
}
