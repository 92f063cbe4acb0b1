package io.norveno.app.utils

import android.app.Activity
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale

/** Small shared helpers; the extension forms live in Extensions.kt. */
object ActivityUtils {
    fun <T> weakReference(t: T): WeakReference<T> = WeakReference(t)
    fun <T> weak(t: T) = weakReference(t)
    fun <T> weakRef(t: T) = weakReference(t)
    fun <T> toWeakReference(t: T) = weakReference(t)
    fun <T> weakReferenceTo(t: T) = weakReference(t)
    fun <T> weakReferenceOf(activity: T) = weakReference(activity)

    /** The activity a view lives in, unwrapping ContextWrappers; null when there is none. */
    fun activityOf(view: View): Activity? {
        var context = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }
    fun findActivity(view: View) = activityOf(view)
    fun getActivity(view: View) = activityOf(view)

    fun <T> select(condition: Boolean, ifTrue: T, ifFalse: T): T = if (condition) ifTrue else ifFalse
    fun <T> pick(condition: Boolean, ifTrue: T, ifFalse: T) = select(condition, ifTrue, ifFalse)
    fun <T> selectString(condition: Boolean, ifTrue: T, ifFalse: T) = select(condition, ifTrue, ifFalse)
    fun <T> visibilityOf(condition: Boolean, ifTrue: T, ifFalse: T) = select(condition, ifTrue, ifFalse)

    fun dpToPx(dp: Int): Int = ViewUtils.dpToPx(dp)
    fun dp(dp: Int) = dpToPx(dp)

    /** Runs the block at once on the main thread, else posts it to the main looper. */
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    fun runTask(block: () -> Unit) = Thread(block).start()

    fun removeFragment(activity: FragmentActivity, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    fun removeFragmentByTag(activity: FragmentActivity, tag: String) {
        activity.supportFragmentManager.findFragmentByTag(tag)?.let { removeFragment(activity, it) }
    }

    /** The name shown as typing, or null (after running callbackAtFinish) once typing ends. */
    fun buildTypingStatus(isTyping: Boolean, writerName: String?, callbackAtFinish: (() -> Unit)? = null): String? =
        if (isTyping) writerName else { callbackAtFinish?.invoke(); null }

    fun <T> randomItem(items: Array<T>): T = items.random()

    // Readers of Gson maps, whose numbers arrive as Double (or as strings).
    fun optLong(map: Map<*, *>, key: String): Long? = map[key]?.toString()?.toDoubleOrNull()?.toLong()
    fun optInt(map: Map<*, *>, key: String): Int? = optLong(map, key)?.toInt()
    fun optString(map: Map<*, *>, key: String): String? = map[key]?.toString()
    fun getLong(map: Map<*, *>, key: String) = optLong(map, key)
    fun getInt(map: Map<*, *>, key: String) = optInt(map, key)
    fun getString(map: Map<*, *>, key: String) = optString(map, key)
    fun getDouble(map: Map<*, *>, key: String): Double? = map[key]?.toString()?.toDoubleOrNull()
    fun getBoolean(map: Map<*, *>, key: String): Boolean = map[key].let { it == true || it == "true" || getDouble(map, key) == 1.0 }
    /** The value is in seconds. */
    fun getDate(map: Map<*, *>, key: String): Date? = optLong(map, key)?.let { Date(it * 1000) }

    fun <A, B, R> letBoth(a: A?, b: B?, block: (A, B) -> R): R? = if (a != null && b != null) block(a, b) else null
    fun <A, B, R> withBoth(a: A?, b: B?, block: (A, B) -> R) = letBoth(a, b, block)

    fun allNotNull(vararg values: Any?): Boolean = values.all { it != null }

    fun capitalize(text: String): String = text.replaceFirstChar { it.titlecase(Locale.getDefault()) }
}
