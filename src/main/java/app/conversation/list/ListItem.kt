package app.conversation.list

import androidx.annotation.LayoutRes

interface ListItem {
    val id: Long
    /**
     * The layout resource id serves as the view type; the default is 0.
     */
    @get:LayoutRes
    val viewType: Int
        get() = 0
}
