// Stand-in for the Firebase Realtime Database client (a server not available here).
// The process-wide in-memory tree behind every reference: writes, push keys, value listeners,
// and the conversion between app objects and stored nodes.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier
import java.util.TreeMap

/**
 * A node is a leaf (String, Long, Double or Boolean) or a map from child key to node, sorted by
 * key. Nodes are never changed once stored: a write builds new maps along its path, so a node
 * handed to a snapshot stays as it was. An empty map is never stored; a missing node is null.
 */
internal object MemoryTree {
    private val lock = Any()
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<String, ValueEventListener>>()
    private var lastTime = 0L
    private var counter = 0L

    /** Joins [base] and [path] into one path without empty segments, e.g. "types/abc". */
    fun join(base: String, path: String): String =
        "$base/$path".split('/').filter { it.isNotEmpty() }.joinToString("/")

    /**
     * Millisecond time then a counter, each in fixed-width base 36 ('0'-'9' then 'a'-'z', in
     * ascending ASCII), so keys compare as strings in the order they were made.
     */
    fun newKey(): String = synchronized(lock) {
        lastTime = maxOf(lastTime, System.currentTimeMillis())
        counter++
        lastTime.toString(36).padStart(9, '0') + counter.toString(36).padStart(7, '0')
    }

    /** Replaces the node at [path] with [value] (null removes it) and notifies changed listeners. */
    fun write(path: String, value: Any?) {
        val node = toNode(value)
        synchronized(lock) {
            val old = root
            root = replace(old, segments(path), 0, node)
            for ((at, listener) in listeners) {
                val now = lookup(root, at)
                if (lookup(old, at) != now) deliver(listener, now)
            }
        }
    }

    fun listen(path: String, listener: ValueEventListener) {
        synchronized(lock) {
            listeners.add(path to listener)
            deliver(listener, lookup(root, path))
        }
    }

    fun unlisten(listener: ValueEventListener) {
        synchronized(lock) { listeners.removeAll { it.second === listener } }
    }

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    /** Reads a stored node as [type]: String, Long, Integer, Double, Boolean or a model class. */
    fun convert(node: Any, type: Class<*>): Any = when (type) {
        String::class.java -> if (node is Map<*, *>) throw cannotConvert(node, type) else node.toString()
        Long::class.javaObjectType, Long::class.javaPrimitiveType -> number(node, type).toLong()
        Int::class.javaObjectType, Int::class.javaPrimitiveType -> number(node, type).toInt()
        Double::class.javaObjectType, Double::class.javaPrimitiveType -> number(node, type).toDouble()
        Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType ->
            node as? Boolean ?: throw cannotConvert(node, type)
        else -> toModel(node as? Map<*, *> ?: throw cannotConvert(node, type), type)
    }

    private fun deliver(listener: ValueEventListener, node: Any?) {
        post { if (synchronized(lock) { listeners.any { it.second === listener } }) listener.onDataChange(DataSnapshot(node)) }
    }

    private fun segments(path: String): List<String> = if (path.isEmpty()) emptyList() else path.split('/')

    private fun lookup(node: Any?, path: String): Any? =
        segments(path).fold(node) { current, key -> (current as? Map<*, *>)?.get(key) }

    /** A copy of [node] with [newNode] at [path] from index [i]; maps left empty are dropped. */
    private fun replace(node: Any?, path: List<String>, i: Int, newNode: Any?): Any? {
        if (i == path.size) return newNode
        val map = TreeMap<String, Any>()
        (node as? Map<*, *>)?.forEach { (key, child) -> map[key as String] = child!! }
        val child = replace(map[path[i]], path, i + 1, newNode)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return if (map.isEmpty()) null else map
    }

    /** Turns a value given to setValue into a node: leaves, Map entries, or an object's getters. */
    private fun toNode(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble()
        is Number -> value.toLong()
        is Map<*, *> -> toMap(value.entries.map { it.key.toString() to it.value })
        else -> toMap(properties(value))
    }

    private fun toMap(entries: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>()
        for ((key, value) in entries) toNode(value)?.let { map[key] = it }
        return if (map.isEmpty()) null else map
    }

    /** The values of the public getters getX / isX of [obj], named x. */
    private fun properties(obj: Any): List<Pair<String, Any?>> = obj.javaClass.methods.mapNotNull { method ->
        val name = method.name
        val property = when {
            method.parameterTypes.isNotEmpty() || Modifier.isStatic(method.modifiers) || name == "getClass" -> null
            name.startsWith("get") && name.length > 3 -> name.substring(3)
            name.startsWith("is") && name.length > 2 &&
                (method.returnType == Boolean::class.javaPrimitiveType || method.returnType == Boolean::class.javaObjectType) ->
                name.substring(2)
            else -> null
        }
        property?.let { it.replaceFirstChar { c -> c.lowercaseChar() } to method.invoke(obj) }
    }

    /** A new [type] from its no-argument constructor, with setX called for each stored child x it has. */
    private fun toModel(map: Map<*, *>, type: Class<*>): Any {
        val instance = try {
            type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        } catch (e: ReflectiveOperationException) {
            throw DatabaseException("Cannot create ${type.name} with a no-argument constructor: $e")
        }
        for ((key, child) in map) {
            val setterName = "set" + (key as String).replaceFirstChar { it.uppercaseChar() }
            val setter = type.methods.firstOrNull { it.name == setterName && it.parameterTypes.size == 1 } ?: continue
            setter.invoke(instance, convert(child!!, setter.parameterTypes[0]))
        }
        return instance
    }

    private fun number(node: Any, type: Class<*>): Number = node as? Number ?: throw cannotConvert(node, type)

    private fun cannotConvert(node: Any, type: Class<*>) =
        DatabaseException("Cannot convert ${if (node is Map<*, *>) "a node with children" else "value $node"} to ${type.name}")
}
