/*
 * Keeps integer counters by name in a private SharedPreferences file and turns a name-to-count map
 * into a list of HqmStatRequestItem. init must run first: until then sp is null, so every call
 * does nothing and getAllMap and replace return null.
 */
package io.teldano.hqsdk_core_legacy.managers

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.teldano.hqsdk_core_legacy.models.HqmStatRequestItem

class ConsistencyManager {

    companion object {

        private const val SP_HQM_STAT = "sp_hqm_stat"
        private var sp: SharedPreferences? = null

        internal fun getAllMap(): MutableMap<String, *>? = sp?.all

        @SuppressLint("ApplySharedPref")
        internal fun put(name: String, count: Int) {
            sp?.apply {
                val ct = getInt(name, 0)
                // Adds to the stored value rather than overwriting it, so put("a", 3) twice leaves
                // 6; commit writes synchronously.
                edit().putInt(name, count + ct).commit()
            }

        }

        @SuppressLint("ApplySharedPref")
        internal fun replace(name: String, count: Int) =
            sp?.edit()?.putInt(name, count)?.commit()

        internal fun toHqmList(dataMap: Map<String, Int>): MutableList<HqmStatRequestItem> =
            mutableListOf<HqmStatRequestItem>().apply {
                dataMap.forEach {
                    this.add(HqmStatRequestItem(it.key, it.value))
                }
            }

        fun init(context: Context) {
            sp = context.getSharedPreferences(SP_HQM_STAT, Context.MODE_PRIVATE)
        }
    }

}
