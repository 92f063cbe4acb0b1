/*
 * Mutable pair of content state and progressive-update flag. Both vars feed equals and hashCode,
 * so mutating an instance changes its hash.
 */
package app.conversation.list

@Suppress("NOTHING_TO_INLINE")
internal data class ListDisplayState(var contentState: ListState,
                              var progressiveUpdating: Boolean) {

    /**
     * Prints as State(contentState=..., progressiveUpdating=...).
     */
    override fun toString(): String {
        // Prints the shorter State name instead of the data-class default.
        return "State(contentState=" + this.contentState +
                ", progressiveUpdating=" + this.progressiveUpdating + ")"
    }

}
