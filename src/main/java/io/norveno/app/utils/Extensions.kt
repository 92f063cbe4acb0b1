package io.norveno.app.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import org.json.JSONArray
import org.json.JSONObject

fun <T> weakReference(t: T) = ActivityUtils.weakReference(t)
@JvmName("weakReferenceOfReceiver") fun <T> T.weakReference() = ActivityUtils.weakReference(this)
fun <T> T.toWeakReference() = ActivityUtils.weakReference(this)
fun <T> T.weak() = ActivityUtils.weakReference(this)
fun <T> T.weakRef() = ActivityUtils.weakReference(this)
fun <T> T.asWeakReference() = ActivityUtils.weakReference(this)

fun View.findActivity(): Activity? = ActivityUtils.activityOf(this)

fun <T> Boolean.select(ifTrue: T, ifFalse: T): T = ActivityUtils.select(this, ifTrue, ifFalse)
fun <T> Boolean.choose(ifTrue: T, ifFalse: T): T = ActivityUtils.select(this, ifTrue, ifFalse)
fun <T> Boolean.pickVisibility(ifTrue: T, ifFalse: T): T = ActivityUtils.select(this, ifTrue, ifFalse)

fun dpToPx(dp: Int) = ViewUtils.dpToPx(dp)
@JvmName("dpToPxOfReceiver") fun Int.dpToPx() = ViewUtils.dpToPx(this)

fun doOnUiThread(block: () -> Unit) = ActivityUtils.runOnMainThread(block)

fun <A, B, R> combine(a: A?, b: B?, block: (A, B) -> R) = ActivityUtils.letBoth(a, b, block)
fun <A, B, R> ifNotNull(a: A?, b: B?, block: (A, B) -> R) = ActivityUtils.letBoth(a, b, block)
fun <A, B, R> ifNotNullOrElse(a: A?, b: B?, block: (A, B) -> R, orElse: (A?, B?) -> R): R =
    if (a != null && b != null) block(a, b) else orElse(a, b)

/** False only for an activity that is finishing or destroyed. */
fun isAlive(context: Context): Boolean = (context as? Activity)?.let { !it.isFinishing && !it.isDestroyed } ?: true

/** True for true, 1 or "true". */
fun JSONObject.optFlag(key: String): Boolean = opt(key).let { it == true || it == "true" || it == 1 || it == "1" }

fun LongArray.toJsonArray(): JSONArray = JSONArray().also { array -> this.forEach { array.put(it) } }
fun JSONArray.toLongList(): List<Long> = (0 until length()).map { getLong(it) }
fun JSONArray.toLongArray(): LongArray = toLongList().toLongArray()
fun <T> JSONArray.readArray(read: (JSONArray, Int) -> T): List<T> = (0 until length()).map { read(this, it) }

/** Lets a full-screen dialog window show its own layout: transparent background, match parent. */
fun Window.prepareWindow() {
    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}
