/*
 * Room entity for table SILO_TABLE holding one key/data event row, whose innerId the database
 * assigns on insert.
 */
package io.teldano.hq_core.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

// Event stored as a key-value pair:  "key"="data"
@Entity(tableName = "SILO_TABLE")
public class SWEvent {

    public String key;
    public String data;

    /**
     * Expose with both flags false hides this field only from a Gson built with
     * excludeFieldsWithoutExposeAnnotation; a default Gson ignores it.
     */
    @Expose(serialize = false, deserialize = false)
    public int size = 0;

    /**
     * Left at 0 so Room treats the row as new and generates the id.
     */
    @PrimaryKey(autoGenerate = true)
    public long innerId = 0;

    public SWEvent(String key, String data, int size, long innerId) {
        this.key = key;
        this.data = data;
        this.size = size;
        this.innerId = innerId;
    }

    /**
     * Room ignores this constructor and uses the four-argument one; size and innerId keep their
     * zero defaults here.
     */
    @Ignore
    public SWEvent(String key, String data) {
        this.key = key;
        this.data = data;
    }
}
