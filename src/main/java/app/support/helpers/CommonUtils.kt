/*
 * Stateless helpers for small single steps: joining strings and numbers through StringBuilder,
 * appending to a caller's builder, two arithmetic formulas, filling maps and sparse arrays,
 * reading a binder from a parcel, logging, restoring a canvas and writing a length-prefixed
 * protobuf tag. The object holds no fields, so calls share nothing and may come in any order.
 * Helpers that take a StringBuilder change it in place, while the rest build fresh objects.
 */
package app.support.helpers

import android.graphics.Canvas
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.util.Pair
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.internal.ads.zzbbd
import com.google.android.play.core.internal.af
import com.google.android.play.core.tasks.i
import com.google.protobuf.BinaryWriter
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.jvm.internal.InlineMarker

object CommonUtils {
    /**
     * Logs at verbose level, and the message is prefix directly followed by the fragment's
     * toString, with no separator.
     */
    @JvmStatic
    fun logFragment(prefix: String, fragment: Fragment, tag: String) {
        Log.v(tag, prefix + fragment)
    }

    /**
     * Stores a new Pair at index, replacing any pair already there.
     */
    @JvmStatic
    fun putPair(key: String, value: String, target: SparseArray<Pair<String, String>>, index: Int) =
        target.put(index, Pair(key, value))

    /**
     * Recycles the parcel after reading the strong binder, so the caller must not read from or
     * reuse p afterwards.
     */
    @JvmStatic
    fun readWrapper(p: Parcel): IObjectWrapper? {
        val wrapper = IObjectWrapper.Stub.asInterface(p.readStrongBinder())
        p.recycle()
        return wrapper
    }

    /**
     * Calls c on task with methodName and the spread extras, then returns a new i built with no
     * arguments, so it holds nothing from that call.
     */
    @JvmStatic
    fun submitTask(task: af, methodName: String, extras: Array<Any?>): i<Any> {
        task.c(methodName, *extras)
        return i<Any>()
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside the sequence, and transform's result
     * is returned unchanged.
     */
    @JvmStatic
    fun mapChar(sequence: CharSequence, index: Int, transform: (Char) -> Any?): Any? =
        transform(sequence[index])

    /**
     * initialCapacity only sizes the buffer and does not change the text, and a negative value
     * throws NegativeArraySizeException; the same holds for the other concat helpers that take it.
     */
    @JvmStatic
    fun concatIntStrInt(initialCapacity: Int, prefix: String, value: Int): String =
        StringBuilder(initialCapacity).append(prefix).append(value).toString()

    @JvmStatic
    fun concatIntStrIntStr(initialCapacity: Int, prefix: String, middle: Int, suffix: String): String =
        StringBuilder(initialCapacity).append(prefix).append(middle).append(suffix).toString()

    /**
     * Computes (value - start) * end + min, so end acts as a multiplier: value 5, start 2, end 3
     * and min 1 give 3 * 3 + 1 = 10.
     */
    @JvmStatic
    fun interpolate(value: Float, start: Float, end: Float, min: Float): Float =
        (value - start) * end + min

    /**
     * Multiplies before dividing, so integer truncation happens once: middle 7, scale 3, divisor 2
     * and offset 1 give 21 / 2 = 10, plus 1 = 11. A divisor of 0 throws ArithmeticException.
     */
    @JvmStatic
    fun scaleAndOffset(middle: Int, scale: Int, divisor: Int, offset: Int): Int =
        middle * scale / divisor + offset

    @JvmStatic
    fun concatIntStrStr(initialCapacity: Int, prefix: String, suffix: String): String =
        StringBuilder(initialCapacity).append(prefix).append(suffix).toString()

    @JvmStatic
    fun concatIntStrStrStr(initialCapacity: Int, prefix: String, middle: String, suffix: String): String =
        StringBuilder(initialCapacity).append(prefix).append(middle).append(suffix).toString()

    @JvmStatic
    fun concatIntStrStrStrStr(
        initialCapacity: Int,
        value: String,
        value1: String,
        value2: String,
        value3: String
    ): String =
        StringBuilder(initialCapacity).append(value).append(value1).append(value2).append(value3)
            .toString()

    @JvmStatic
    fun concatIntStrIntStrInt(
        initialCapacity: Int,
        prefix: String,
        middle: Int,
        middleSecond: String,
        suffix: Int
    ): String =
        StringBuilder(initialCapacity).append(prefix).append(middle).append(middleSecond)
            .append(suffix).toString()

    /**
     * Appends to the caller's builder, so the returned string also contains whatever sb already
     * held.
     */
    @JvmStatic
    fun appendViewText(recyclerView: RecyclerView, sb: StringBuilder): String =
        sb.append(recyclerView.exceptionLabel()).toString()

    @JvmStatic
    fun concatStrInt(left: String, right: Int): String = left + right

    @JvmStatic
    fun concatStrIntStr(left: String, middle: Int, right: String): String =
        left + middle + right

    @JvmStatic
    fun concatStrLong(left: String, right: Long): String = left + right

    @JvmStatic
    fun concatStrFragmentStr(left: String, middle: Fragment, right: String): String =
        left + middle + right

    @JvmStatic
    fun concatStrStr(left: String, right: String): String = left + right

    @JvmStatic
    fun concatStrStrStr(left: String, middle: String, right: String): String =
        left + middle + right

    // A null string counts as "null", as String.valueOf does
    @JvmStatic
    fun stringLengthPlus(value: String?, extra: Int): Int = value.toString().length + extra

    /**
     * Changes sb in place: if sb holds "x=", then value 5 and suffix ";" return "x=5;" and leave
     * sb holding the same text.
     */
    @JvmStatic
    fun appendIntStr(sb: StringBuilder, value: Int, suffix: String): String =
        sb.append(value).append(suffix).toString()

    @JvmStatic
    fun appendLongStr(sb: StringBuilder, value: Long, suffix: String): String =
        sb.append(value).append(suffix).toString()

    @JvmStatic
    fun appendStrStr(sb: StringBuilder, value: String, suffix: String): String =
        sb.append(value).append(suffix).toString()

    /**
     * Returns the builder itself rather than a string, so callers can keep appending.
     */
    @JvmStatic
    fun buildFourStrings(
        initialCapacity: Int,
        value: String,
        value1: String,
        value2: String,
        value3: String
    ): StringBuilder =
        StringBuilder(initialCapacity).append(value).append(value1).append(value2).append(value3)

    @JvmStatic
    fun newBuilderFrom(value: String): StringBuilder =
        StringBuilder().append(value)

    @JvmStatic
    fun newBuilderStrIntStr(value: String, value1: Int, value2: String): StringBuilder =
        StringBuilder().append(value).append(value1).append(value2)

    @JvmStatic
    fun newBuilderStrStr(value: String, value1: String): StringBuilder =
        StringBuilder().append(value).append(value1)

    @JvmStatic
    fun newBuilderStrStrStr(value: String, value1: String, value2: String): StringBuilder =
        StringBuilder().append(value).append(value1).append(value2)

    /**
     * Always puts a fresh empty list, dropping any list already stored under key; in a
     * LinkedHashMap a key that is put again keeps its first position.
     */
    @JvmStatic
    fun putNewListLinked(acc: LinkedHashMap<Any, ArrayList<Any?>>, key: Any): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        acc.put(key, list)
        return list
    }
    @JvmStatic
    fun putNewListMap(acc: MutableMap<Any, ArrayList<Any?>>, key: Any): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        acc.put(key, list)
        return list
    }

    /**
     * Passes message and cause to zzbbd.zzc, but the returned RemoteException is built without
     * them, so neither travels with it.
     */
    @JvmStatic
    fun logRemoteError(message: String, cause: Throwable): RemoteException {
        zzbbd.zzc(message, cause)
        return RemoteException()
    }

    /**
     * restoreToCount pops every save above saveCount on this canvas, so saveCount should come from
     * an earlier save call on the same canvas.
     */
    @JvmStatic
    fun restoreCanvas(finallyStartDepth: Int, canvas: Canvas, saveCount: Int, finallyEndDepth: Int) {
        InlineMarker.finallyStart(finallyStartDepth)
        canvas.restoreToCount(saveCount)
        InlineMarker.finallyEnd(finallyEndDepth)
    }

    @JvmStatic
    fun writeTagWithLength(stream: BinaryWriter, startTotal: Int, fieldNumber: Int, wireType: Int) {
        // The length is measured from startTotal to the current total, for example 20 - 12 = 8.
        // It must be taken before writeTag adds more bytes.
        stream.writeVarint32(stream.totalBytesWritten - startTotal)
        stream.writeTag(fieldNumber, wireType)
    }
}
