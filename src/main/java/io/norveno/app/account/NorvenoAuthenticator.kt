/*
 * Exposes an account authenticator that accepts every account-framework callback and answers each
 * with null, so it stores, creates and checks nothing; the binder service only hands out its
 * binder.
 */
package io.norveno.app.account

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.content.Context
import android.os.Bundle

/**
 * Stub implementation of AbstractAccountAuthenticator: every operation returns null
 */
class NorvenoAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * None of the overrides use the response argument, so each request ends with only the null
     * return value.
     */
    override fun addAccount(accountAuthenticatorResponse: AccountAuthenticatorResponse, accountType: String, authTokenType: String, requiredFeatures: Array<String>, options: Bundle): Bundle? = null

    override fun confirmCredentials(accountAuthenticatorResponse: AccountAuthenticatorResponse, account: Account, options: Bundle): Bundle? = null

    override fun getAuthToken(accountAuthenticatorResponse: AccountAuthenticatorResponse, account: Account, authTokenType: String, options: Bundle): Bundle? = null

    override fun editProperties(accountAuthenticatorResponse: AccountAuthenticatorResponse, accountType: String): Bundle? = null

    override fun hasFeatures(accountAuthenticatorResponse: AccountAuthenticatorResponse, account: Account, requiredFeatures: Array<String>): Bundle? = null

    override fun updateCredentials(response: AccountAuthenticatorResponse, account: Account, authTokenType: String, options: Bundle): Bundle? = null

    /**
     * Even the label lookup returns null, so no auth token type gets a display label from here.
     */
    override fun getAuthTokenLabel(authTokenType: String): String? = null

}
