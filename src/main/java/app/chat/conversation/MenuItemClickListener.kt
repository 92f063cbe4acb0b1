/*
 * Public counterpart of MenuItemClickAdapter that forwards each menu-item click to a lambda.
 */
package app.chat.conversation

import android.view.MenuItem

class MenuItemClickListener(private val listener: (MenuItem?) -> Boolean) : MenuItem.OnMenuItemClickListener{
    override fun onMenuItemClick(item: MenuItem?): Boolean = this.listener(item)
}
