package io.norveno.app.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class BindableViewHolder<ITEM_TYPE: Any> protected constructor(itemView: View)
    : RecyclerView.ViewHolder(itemView)  {
    protected constructor(parent: ViewGroup, @LayoutRes layout: Int)
            : this(LayoutInflater.from(parent.context).inflate(layout, parent, false))

    internal open var item: ITEM_TYPE? = null

    open class SimpleViewHolder<ITEM_TYPE:Any>(parent: ViewGroup, layout: Int) : BindableViewHolder<ITEM_TYPE>(parent, layout) {
        override fun onBind(item: ITEM_TYPE, position: Int, payload: Any) { }
        override fun resetViews(position: Int, payload:Any) {}
    }

    fun bindWithPayloads(item: ITEM_TYPE?, position: Int, payloads:List<Any> = listOf()) {
        // The item is stored first, so clicks read whatever item was bound last.
        this.item = item

        // A null item routes to resetViews instead of onBind.
        val binder: (payload:Any) -> Unit = if(item == null) { payload -> this.resetViews(position, payload) } else { payload -> this.onBind(item, position, payload) }

        // Calls the binder once per payload. With no payloads it runs once with fullUpdatePayload, so
        // binders never receive a null payload.
        payloads.takeIf { it.isNotEmpty() }?.forEach { binder(it) } ?: binder(fullUpdatePayload)
    }

    protected fun setItemClickListener(listener: ((BindableViewHolder<ITEM_TYPE>, item:ITEM_TYPE?) -> kotlin.Unit)?) {
        if(listener != null) {
            // The click handler reaches the holder only through holder.get(); once that returns
            // null, clicks do nothing.
            val holder = ActivityUtils.weakReference(this)
            this.itemView.setOnClickListener {
                (holder.get()?:return@setOnClickListener).also { vh ->  listener(vh, vh.item) }
            }
        } else {
            this.itemView.setOnClickListener(null)
        }
    }

    protected abstract fun onBind(item: ITEM_TYPE, position: Int, payload:Any)
    protected abstract fun resetViews(position: Int, payload:Any)
    open fun onUnbind() {}

    companion object {
        // payload handed to the binder when no payloads are given
        internal val fullUpdatePayload = Any()
    }
}
