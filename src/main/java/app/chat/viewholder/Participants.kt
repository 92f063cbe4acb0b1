package app.chat.viewholder

/**
 * Holds the two rows shown above the messages: user at position 0, account at position 1.
 */
class Participants internal constructor(
        val user: Assigner.UserAssigner = Assigner.UserAssigner(),
        val account: Assigner.AccountAssigner = Assigner.AccountAssigner()
) {
    sealed class Assigner private constructor() {

        /**
         * An id of 0 means no one is assigned.
         */
        var id: Long = 0
            protected set(value) {field = value}

        var name: String? = null
            protected set(value) {field = value}

        open fun reset() {
            this.id = 0
            this.name = null
        }

        class UserAssigner : Assigner() {

            var email: String? = null
                private set(value) {field = value}

            override fun reset() {
                super.reset()
                this.email = null
            }

            /**
             * Either branch returns true, so the caller always refreshes row 0; unassigning or an
             * id of 0 resets all fields.
             */
            fun update(assigned: Boolean, id: Long, name: String?, email: String?): Boolean {
                return if (assigned && id != 0L) {
                    this.id = id
                    this.email = email
                    this.name = name
                    true
                } else {
                    this.reset()
                    true
                }
            }
        }

        class AccountAssigner : Assigner() {

            var hasAvatar: Boolean = false
                private set(value) {field = value}

            override fun reset() {
                super.reset()
                this.hasAvatar = false
            }

            /**
             * Returns true only when something changed, so row 1 is refreshed only then. An id of
             * 0 is ignored. A new admin is taken only while none is held, so the first assignment
             * wins. Name or avatar changes apply only to the current id, and unassigning clears
             * only the current id.
             */
            fun update(assigned: Boolean, id: Long, name: String?, avatar: Boolean): Boolean {
                if (id != 0L) {
                    if (assigned && this.id == 0L) {
                        this.id = id
                        this.hasAvatar = avatar
                        this.name = name
                        return true
                    } else if (assigned && this.id == id && (this.hasAvatar != avatar || this.name != name)) {
                        this.hasAvatar = avatar
                        this.name = name
                        return true
                    } else if (assigned.not() && this.id == id) {
                        this.reset()
                        return true
                    }
                }
                return false
            }
        }
    }
}
