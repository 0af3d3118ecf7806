// Stand-in for the Firebase Realtime Database client (a server not available here).
// An unchanging copy of the value at a path, read as plain values or as model objects.
package com.google.firebase.database

class DataSnapshot internal constructor(private val node: Any?) {

    /** The child nodes, in key order. */
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.values?.map { DataSnapshot(it) } ?: emptyList()

    /** The value as String, Long, Integer, Double, Boolean or a model class; null if there is none. */
    fun <T> getValue(valueType: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return if (node == null) null else MemoryTree.convert(node, valueType) as T
    }
}
