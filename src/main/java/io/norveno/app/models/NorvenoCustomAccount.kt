/*
 * Keeps the signed-in user as an AccountManager account of one custom type, with creation time,
 * token, account id and name stored as user data. The token is cached in memory, and getToken
 * reads it back from the account when the cache is empty. When several accounts of the type exist,
 * the newest by stored timestamp counts as current, and its id is mirrored into default shared
 * preferences as a fallback. setAccount removes the current account before adding the new one.
 * setAccountData later attaches the id and name and identifies the user to analytics and crash
 * reporting.
 */
package io.norveno.app.models

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.norveno.app.utils.AnalyticsTracker

internal object NorvenoCustomAccount {
    private const val CUSTOM_ACCOUNT_TYPE = "io.norveno.app.ACCOUNT"
    private const val PREF_KEY_ACCOUNT_ID = "io.norveno.app.PREF_KEY_ACCOUNT_ID"

    private const val USERDATA__TIMESTAMP = "io.norveno.app.USERDATA__TIMESTAMP"
    private const val USERDATA__TOKEN     = "io.norveno.app.USERDATA__TOKEN"
    private const val USERDATA__ACCOUNTID = "io.norveno.app.USERDATA__ACCOUNTID"
    private const val USERDATA__NAME      = "io.norveno.app.USERDATA__NAME"

    private var token : String? = null

    /**
     * Removal is asynchronous: then runs from the AccountManager callback after removal, or at
     * once when no account exists. The preference is cleared only inside that callback.
     */
    fun clearAccount(activity: Activity, then: () -> Unit) {
        this.token = null
        this.getAccount(context = activity)?.let { account ->
            val clearPrefs = {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(PREF_KEY_ACCOUNT_ID).apply()
            }
            // The removeAccount overload taking an Activity exists from API 22; older versions use
            // the overload without it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                AccountManager.get(activity).removeAccount(account, activity, { clearPrefs(); then.invoke() },null)
            } else {
                AccountManager.get(activity).removeAccount(account, { clearPrefs(); then.invoke() }, null)
            }
        } ?: then.invoke()
    }

    /**
     * Accounts without a parseable timestamp are skipped, so such an account is never returned,
     * e.g. stamps 100 and 200 pick the one with 200. On equal stamps the strict comparison keeps
     * the first one seen. Every successful lookup also writes that account's id into preferences
     * as a side effect.
     */
    fun getAccount(context: Context): Account? =
        AccountManager.get(context).let { accountManager ->
            accountManager.getAccountsByType(CUSTOM_ACCOUNT_TYPE).asSequence()
                .mapNotNull { account ->
                    accountManager.getUserData(account, USERDATA__TIMESTAMP)?.toLongOrNull()?.let { createdAt -> Pair(account, createdAt) }
                }
                // Keeps the most recently created account
                .fold(null as Pair<Account, Long>?) { result, next ->
                    if(result == null || result.second < next.second) next else result
                }?.first.also { result ->
                    result?.let { account -> accountManager.getUserData(account, USERDATA__ACCOUNTID)?.toLongOrNull()?.also { id ->
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_KEY_ACCOUNT_ID, id).apply()
                    }}
                }
        }
    // Falls back to the stored preference when the account has no usable id
    fun getAccountId(context: Context,
                                   account: Account? = getAccount(context)) : Long =
        (account?.let {acc ->
            AccountManager.get(context)
                    .getUserData(acc, USERDATA__ACCOUNTID)?.toLongOrNull()
        } ?: NO_ID).takeIf { it != NO_ID }
            ?: PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_ACCOUNT_ID, NO_ID)
    /**
     * Returns null with no account or no stored name; the name is only written by setAccountData.
     */
    fun getAccountName(context: Context,
                                     account: Account? = getAccount(context)) : String? =
        account?.let {acc ->
            AccountManager.get(context).getUserData(acc, USERDATA__NAME)
        }

    /**
     * Without a context only the cache is consulted, so an empty cache yields null.
     */
    fun getToken(context: Context? = null) : String? =
        token ?: context?.let { this.restoreToken(context = it) }
    /**
     * Caches the token it finds, so later getToken calls skip AccountManager until clearAccount
     * resets the cache.
     */
    fun restoreToken(context: Context): String? {
        return this.getAccount(context = context)?.let { account ->
            AccountManager.get(context).getUserData(account, USERDATA__TOKEN)?.also { this.token = it }
        }
    }

    /**
     * The new account gets only a timestamp, which makes it the newest, and a token; id and name
     * are added later by setAccountData.
     */
    fun setAccount(activity: Activity, email: String, newToken : String) {
        this.clearAccount(activity = activity) {
            AccountManager.get(activity).apply {
                this.addAccountExplicitly(Account(email, CUSTOM_ACCOUNT_TYPE), null, Bundle().apply {
                    putString(USERDATA__TIMESTAMP, System.currentTimeMillis().toString())
                    putString(USERDATA__TOKEN, newToken)
                })
            }
        }
        // Set after clearAccount, which drops the in-memory token, so the session load that
        // follows finds the new token even while the old account is still being removed.
        this.token = newToken
    }
    fun setAccountData(context: Context,
                                     email : String,
                                     accountId : Long,
                                     name : String?) {
        // Account user data is written only when the current account's name equals the email. A
        // call for another address still updates the preference and the trackers but leaves the
        // account untouched.
        this.getAccount(context).also { account ->
            if(account != null && account.name == email) {
                AccountManager.get(context).apply {
                    setUserData(account, USERDATA__ACCOUNTID, accountId.toString())
                    setUserData(account, USERDATA__NAME, name)
                }
            }
        }
        // Stored whether or not an account matched, so getAccountId can fall back to it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_KEY_ACCOUNT_ID, accountId).apply()
        AnalyticsTracker.identifyUser(context, email = email, userId = accountId.toString())
        FirebaseCrashlytics.getInstance().setUserId(accountId.toString())
    }
}
