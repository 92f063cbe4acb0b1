package app.chat.viewholder

/**
 * Holds the two rows shown above the messages: user at position 0, account at position 1.
 */
class Participants internal constructor(
        val user: Typist.UserTypist = Typist.UserTypist(),
        val account: Typist.AccountTypist = Typist.AccountTypist()
) {
    sealed class Typist private constructor() {

        /**
         * An id of 0 means no one is typing.
         */
        var id: Long = 0
            protected set(value) {field = value}

        var typingText: String? = null
            protected set(value) {field = value}

        open fun reset() {
            this.id = 0
            this.typingText = null
        }

        class UserTypist : Typist() {

            var userName: String? = null
                private set(value) {field = value}

            override fun reset() {
                super.reset()
                this.userName = null
            }

            /**
             * Either branch returns true, so the caller always refreshes row 0; a stop of typing or an
             * id of 0 resets all fields.
             */
            fun update(isTyping: Boolean, id: Long, typingText: String?, userName: String?): Boolean {
                return if (isTyping && id != 0L) {
                    this.id = id
                    this.userName = userName
                    this.typingText = typingText
                    true
                } else {
                    this.reset()
                    true
                }
            }
        }

        class AccountTypist : Typist() {

            var isNote: Boolean = false
                private set(value) {field = value}

            override fun reset() {
                super.reset()
                this.isNote = false
            }

            /**
             * Returns true only when something changed, so row 1 is refreshed only then. An id of
             * 0 is ignored. A new typing account is taken only while none is held, so the first one
             * wins. Text or note changes apply only to the current id, and a stop of typing clears
             * only the current id.
             */
            fun update(isTyping: Boolean, id: Long, typingText: String?, isNote: Boolean): Boolean {
                if (id != 0L) {
                    if (isTyping && this.id == 0L) {
                        this.id = id
                        this.isNote = isNote
                        this.typingText = typingText
                        return true
                    } else if (isTyping && this.id == id && (this.isNote != isNote || this.typingText != typingText)) {
                        this.isNote = isNote
                        this.typingText = typingText
                        return true
                    } else if (isTyping.not() && this.id == id) {
                        this.reset()
                        return true
                    }
                }
                return false
            }
        }
    }
}
