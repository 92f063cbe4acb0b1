package io.norveno.app.account

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
class AuthenticatorService : Service() {

    override fun onBind(intent: Intent): IBinder {
        // Each bind builds a fresh authenticator; it keeps no state between binds.
        return NorvenoAuthenticator(this).iBinder
    }

}
