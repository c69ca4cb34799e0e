/*
 * Room access interface for the SWEvent queue. It reads rows in pages, inserts them singly or in
 * batches, deletes given rows or all rows, and counts them.
 */
package io.teldano.hqsdk_core_legacy.room

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import io.teldano.hqsdk_core_legacy.models.SWEvent
import io.teldano.hqsdk_core_legacy.room.AppDatabase.Companion.SILO_TABLE

@Dao
interface SiloDao {

    /**
     * size is computed per row as the byte length of data cast to blob, so multibyte text counts
     * bytes, not characters. There is no ORDER BY, so the query does not fix which rows a page
     * returns.
     */
    @Query("SELECT `key`, data, LENGTH(cast(data as blob)) size, innerId FROM $SILO_TABLE LIMIT :limit")
    fun getAll(limit: Int): List<SWEvent>

    @Query("SELECT `key`, data, LENGTH(cast(data as blob)) size, innerId FROM $SILO_TABLE LIMIT :limit OFFSET :offset")
    fun getAll(offset: Int, limit: Int): List<SWEvent>

    /**
     * IGNORE skips a row that clashes on a unique key, and Room returns -1 for each skipped row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun put(queueEntryList: List<SWEvent>): LongArray

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun put(queueEntry: SWEvent): Long

    @Delete
    fun remove(queueEntryList: List<SWEvent>): Int

    @Query("DELETE FROM $SILO_TABLE")
    fun removeAll()

    @Query("SELECT count(*) FROM $SILO_TABLE")
    fun count(): Int

}
