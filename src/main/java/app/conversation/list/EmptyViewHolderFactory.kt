/*
 * A stateless function object that builds a fresh EmptyViewHolder for whatever parent it is given.
 */
package app.conversation.list

import android.view.ViewGroup

/**
 * Ignores parent contents and always returns an EmptyViewHolder.
 */
internal object EmptyViewHolderFactory : (ViewGroup) -> PlaceholderViewHolder {
    override fun invoke(parent: ViewGroup): PlaceholderViewHolder {
        return EmptyViewHolder(parent)
    }
}
