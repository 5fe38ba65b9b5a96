// Stand-in for the uni-app x runtime (not served by any registry): the UTS value types and
// helpers that the modules import, with only the members they call.
package io.dcloud.uts

import org.json.JSONObject
import java.lang.reflect.Modifier
import kotlin.text.indexOf as ktIndexOf
import kotlin.text.split as ktSplit

/** Marks a result field that is never null on the script side. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** Base of the result types; toString lists the properties, so a result can be printed. */
open class UTSObject {
    override fun toString(): String {
        val parts = ArrayList<String>()
        var c: Class<*>? = javaClass
        while (c != null && c != UTSObject::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers)) continue
                f.isAccessible = true
                val v = f.get(this)
                parts.add(JSONObject.quote(f.name) + ":" + if (v is String) JSONObject.quote(v) else v.toString())
            }
            c = c.superclass
        }
        return parts.joinToString(",", "{", "}")
    }
}

/** A script array: an ArrayList with length, push and indexing by Number. */
open class UTSArray<T> : ArrayList<T>() {
    val length: Number get() = size
    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
    operator fun get(index: Number): T = get(index.toInt())
    override fun toString(): String = joinToString(",", "[", "]") { if (it is String) JSONObject.quote(it) else it.toString() }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** A script Map, built from [key, value] pairs. */
open class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (e in entries) put(e[0] as K, e[1] as V)
    }
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

open class UTSError(message: String) : Exception(message)

/** A script function handed to native code; fnJS caches the native wrapper bound to it. */
open class UTSCallback(private val fn: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null
    fun invoke(vararg args: Any?) {
        fn(args)
    }
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

private fun isWhole(n: Number) = n is Int || n is Long || n is Short || n is Byte

private fun whole(v: Long): Number = if (v >= Int.MIN_VALUE && v <= Int.MAX_VALUE) v.toInt() else v

operator fun Number.plus(other: Number): Number =
    if (isWhole(this) && isWhole(other)) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isWhole(this) && isWhole(other)) whole(toLong() * other.toLong()) else toDouble() * other.toDouble()

operator fun Number.unaryMinus(): Number = if (isWhole(this)) whole(-toLong()) else -toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun Number.toString(radix: Int): String =
    if (isWhole(this) || toDouble() == Math.floor(toDouble())) java.lang.Long.toString(toLong(), radix) else toString()

fun String.indexOf(searchString: String): Number = ktIndexOf(searchString)

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().apply { addAll(ktSplit(separator)) }

/** Script substring: bounds are clamped to the text and swapped when start is past end. */
fun String.substring(start: Number, end: Number = length): String {
    var a = Math.min(Math.max(start.toInt(), 0), length)
    var b = Math.min(Math.max(end.toInt(), 0), length)
    if (a > b) { val t = a; a = b; b = t }
    return subSequence(a, b).toString()
}
