/*
 * Keeps string-keyed values of any type plus a separate per-key integer type code, with getters
 * that cast on read. The two maps are independent: setting a value does not set its type, and
 * `copy` duplicates both maps shallowly.
 */
package com.zalvavio.musicxand.common

class Dictionary {
    private val map: MutableMap<String, Any?> = HashMap()
    private val dataTypeMap: MutableMap<String, Int> = HashMap()

    val keys: Array<String>
        get() = map.keys.toTypedArray()

    val size: Int
        get() = map.size

    val isEmpty: Boolean
        get() = map.isEmpty()

    fun has(key: String): Boolean {
        return map.containsKey(key)
    }

    fun addString(key: String, value: String) {
        map[key] = value
    }

    /**
     * A missing key gives the text "null", not null; a non-String value throws ClassCastException.
     */
    fun getString(key: String): String {
        return (map[key] as String?).toString()
    }

    /**
     * A missing key gives -1; "42" gives 42, and a non-numeric string throws
     * NumberFormatException.
     */
    fun getStringToInt(key: String): Int {
        val value = map[key] as String?
        return if (value == null) -1 else value.toInt()
    }

    fun addObject(key: String, value: Any) {
        map[key] = value
    }

    fun getObject(key: String): Any? {
        return map[key]
    }

    fun setType(key: String, type: Int) {
        dataTypeMap[key] = type
    }

    /**
     * Throws if no type was set for the key, since null cannot be cast to Int.
     */
    fun getType(key: String): Int {
        return dataTypeMap[key] as Int
    }

    // make a clone/copy of the current dictionary and return it
    fun copy(): Dictionary {
        val result = Dictionary()
        map.forEach { entry ->
            result.map[entry.key] = entry.value
        }
        dataTypeMap.forEach { entry ->
            result.dataTypeMap[entry.key] = entry.value
        }

        return result
    }

    /**
     * Works for a "Type" stored as String "3" or Int 3, both giving 3; a missing or non-numeric
     * entry gives 0.
     */
    fun getItemType(): Int {
        return getObject("Type")?.toString()?.toIntOrNull() ?: 0
    }

    companion object {
        // data type enum
        val DATA_STRING = 0 // String
        val DATA_INTEGER = 1 // Integer
        val DATA_ARRAYLIST_DIC = 2 // ArrayList<Dictionary>
    }
}
