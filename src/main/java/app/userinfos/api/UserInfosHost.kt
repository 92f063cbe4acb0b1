package app.userinfos.api

import androidx.fragment.app.Fragment

/**
 * Gives callers the fragment behind this host and asks it to reload its content.
 */
interface UserInfosHost{
    fun getFragment(): Fragment
    fun reload()
}
