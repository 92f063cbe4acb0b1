package app.conversation.list

@Suppress("NOTHING_TO_INLINE")
internal data class ListState2(var contentState: ListState,
                              var progressiveUpdating: Boolean) {

    /**
     * Labels the output State rather than with the class name ListState2.
     */
    override fun toString(): String {
        return "State(contentState=" + this.contentState +
                ", progressiveUpdating=" + this.progressiveUpdating + ")"
    }

}
