/*
 * Room entity for the table SILO_TABLE that pairs a key with a data string. innerId is generated
 * on insert when left at 0, and size is marked with Expose as neither serialized nor deserialized.
 */
package io.teldano.hqsdk_core_legacy.models

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.support.annotation.Keep
import com.google.gson.annotations.Expose

@Entity(tableName = "SILO_TABLE")
@Keep
data class SWEvent(val key: String, val data: String,
                            @Expose(deserialize = false, serialize = false) val size: Int = 0,
                            @PrimaryKey(autoGenerate = true) val innerId: Long = 0)
