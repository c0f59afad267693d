// Stand-in for Tika's Metadata, written from its callers here: named values, several to a name.
package org.apache.tika.metadata

class Metadata {
    private val values = LinkedHashMap<String, MutableList<String>>()

    fun add(name: String, value: String) {
        values.getOrPut(name) { ArrayList() }.add(value)
    }

    /** The first value added under [name], or null. */
    fun get(name: String): String? = values[name]?.firstOrNull()
}
