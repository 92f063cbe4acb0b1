package app.userinfos.api

import androidx.fragment.app.Fragment

/**
 * Gives callers the fragment behind this host and tells it when it is dismissed.
 */
interface UserInfosHost{
    fun getFragment(): Fragment
    fun onDismiss()
}
