/*
 * Room database at schema version 3 with SWEvent as its only entity, reached through SiloDao,
 * whose queries target SILO_TABLE.
 */
package io.teldano.hqsdk_core_legacy.room

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

import io.teldano.hqsdk_core_legacy.models.SWEvent

@Database(entities = [SWEvent::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    companion object {
        const val SILO_TABLE = "SILO_TABLE"
    }

    abstract fun siloDao(): SiloDao

}
