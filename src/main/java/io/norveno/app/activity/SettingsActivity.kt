/*
 * Shows six notification switches (push and email, each for ME, TEAMS and UNASSIGNED), loads their
 * states from the server and sends them back on leaving if any changed. The fragment builds a
 * two-by-three grid of switches in onCreatePreferences. ApiClient.getSettings fills the grid and
 * records each loaded value, which saveSettings later compares against. The activity calls
 * saveSettings from both back and the toolbar home button before leaving. Its companion also
 * offers a sound-enabled lookup and a start helper.
 */
package io.norveno.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.utils.ActivityUtils

class SettingsActivity : AppCompatActivity() {

    class SettingsFragment(): PreferenceFragmentCompat() {

        @Suppress("EnumNaming")
        private enum class NotificationType(val index:Int) { PUSH(0), EMAIL(1) }

        @Suppress("EnumNaming")
        private enum class Recipient(val index: Int) { ME(0), TEAMS(1), UNASSIGNED(2) }

        /**
         * Maps each type and recipient pair to its preference key in R.xml.prefs_fragment; every
         * pair needs an entry, since the grid builder takes the first match and throws from
         * first() when none exists.
         */
        private enum class SettingsCheck(val type: NotificationType, val recipient: Recipient, val key: String) {
            PUSH_ME         (NotificationType.PUSH, Recipient.ME,           "prefs__background__notifications__2you"),
            PUSH_TEAMS      (NotificationType.PUSH, Recipient.TEAMS,        "prefs__background__notifications__2teams"),
            PUSH_UNASSIGNED (NotificationType.PUSH, Recipient.UNASSIGNED,   "prefs__background__notifications__2unassigned"),

            EMAIL_ME        (NotificationType.EMAIL, Recipient.ME,          "prefs__email__notifications__2you"),
            EMAIL_TEAMS     (NotificationType.EMAIL, Recipient.TEAMS,       "prefs__email__notifications__2teams"),
            EMAIL_UNASSIGNED(NotificationType.EMAIL, Recipient.UNASSIGNED,  "prefs__email__notifications__2unassigned"),
        }

        /**
         * Pairs a switch with the value last loaded from the server; initial stays false until
         * getSettings succeeds, and saveSettings sends only when some view.isChecked differs from
         * it.
         */
        private data class PreferenceSwitch(val view: TwoStatePreference, var initial: Boolean = false)

        private var cache: HashMap<Any?, Any?>? = null

        /** Switches indexed by [NotificationType.index] and then by [Recipient.index]. */
        private lateinit var checks: Array<Array<PreferenceSwitch>>

        override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
            super.setPreferencesFromResource(R.xml.prefs_fragment, rootKey)
            val notificationTypes = NotificationType.values()
            val recipients = Recipient.values()
            // Builds checks so that checks[type.index][recipient.index] holds that pair's switch.
            // For example, row 1 finds EMAIL, column 1 finds TEAMS, and the EMAIL_TEAMS key is
            // looked up. Index values must run from 0 to size-1 without gaps, or first() throws. A
            // key missing from the XML fails at the !!, and a key that is not a two-state
            // preference fails at the cast.
            this.checks = Array(size = notificationTypes.size) { notificationTypeIndex ->
                notificationTypes.first { notificationType ->
                    notificationType.index == notificationTypeIndex
                }.let { notificationType ->
                    Array(size = recipients.size) { recipientIndex ->
                        recipients.first { recipient ->
                            recipient.index == recipientIndex
                        }.let { recipient ->
                            PreferenceSwitch(view = SettingsCheck.values().first { notificationRecipient ->
                                notificationRecipient.type == notificationType && notificationRecipient.recipient == recipient
                            }.key.let { key ->
                                findPreference<Preference>(key)!! as TwoStatePreference
                            })
                        }
                    }
                }
            }

            // The callbacks reach the fragment only through the weak reference and skip their work
            // when get() returns null, so a late response does not touch a fragment that has gone.
            ActivityUtils.weakReference(this).let { weakReference ->
                findPreference<Preference>("progressBar")?.isVisible = true
                ApiClient.getSettings(
                        onSuccess = { settings ->
                            weakReference.get()?.also { settingsFragment: SettingsFragment ->
                                settingsFragment.findPreference<Preference>("progressBar")?.isVisible = false
                                // Sets both the visible state and initial, so values that came
                                // from the server do not count as user changes when saving.
                                fun setCheck(type: NotificationType, receiver: Recipient, enabled: Boolean) {
                                    settingsFragment.checks[type.index][receiver.index].also { check ->
                                        check.view.isChecked = enabled
                                        check.initial = enabled
                                    }
                                }
                                setCheck(NotificationType.PUSH, Recipient.ME, settings.isPush2MeEnabled())
                                setCheck(NotificationType.PUSH, Recipient.TEAMS, settings.isPush2TeamsEnabled())
                                setCheck(NotificationType.PUSH, Recipient.UNASSIGNED, settings.isPush2UnassignedEnabled())
                                setCheck(NotificationType.EMAIL, Recipient.ME, settings.isEmail2MeEnabled())
                                setCheck(NotificationType.EMAIL, Recipient.TEAMS, settings.isEmail2TeamsEnabled())
                                setCheck(NotificationType.EMAIL, Recipient.UNASSIGNED, settings.isEmail2UnassignedEnabled())
                            }
                        },
                        onFailure = { error ->
                            weakReference.get()?.activity?.also {
                                ErrorRx.Error.showToast(it, error)
                                it.finish()
                            }
                        }
                )
            }
        }

        /**
         * Sends all six switch states in one call, but only when at least one differs from its
         * loaded value. It does nothing if onCreatePreferences has not yet built checks.
         */
        fun saveSettings() {
            if(this::checks.isInitialized) {
                checks.any { notifications ->
                    notifications.any { notification ->
                        notification.view.isChecked != notification.initial
                    }
                }.takeIf { it }?.also {
                    // The application context is taken now, while the fragment is attached, so the
                    // failure toast can still be shown after the activity has closed.
                    val context = activity?.applicationContext
                    ApiClient.updateSettings(
                            pushEnabledForMe         = this.checks[NotificationType.PUSH.index][Recipient.ME.index].view.isChecked,
                            pushEnabledForTeams      = this.checks[NotificationType.PUSH.index][Recipient.TEAMS.index].view.isChecked,
                            pushEnabledForUnassigned = this.checks[NotificationType.PUSH.index][Recipient.UNASSIGNED.index].view.isChecked,
                            emailEnabledForMe         = this.checks[NotificationType.EMAIL.index][Recipient.ME.index].view.isChecked,
                            emailEnabledForTeams      = this.checks[NotificationType.EMAIL.index][Recipient.TEAMS.index].view.isChecked,
                            emailEnabledForUnassigned = this.checks[NotificationType.EMAIL.index][Recipient.UNASSIGNED.index].view.isChecked,
                            onFailure = { e ->
                                context?.also { ErrorRx.Error.showToast(it, e) }
                            }
                    )
                }
            }
        }

        fun clearCache() {
            this.cache?.clear()
        }

        override fun onDestroyView() {
            super.onDestroyView()
            this.clearCache()
        }
    }

    companion object {
        /**
         * Reads the sounds switch straight from the default shared preferences; returns true when
         * the key was never written.
         */
        fun isSoundEnabled(context: Context): Boolean =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("prefs__sounds_enabled", true)

        fun start(from: Activity) {
            from.startActivity(Intent(from, SettingsActivity::class.java))
        }
    }

    /**
     * Saves before calling super, since super can finish the activity and destroy the fragment.
     * The fragment is found by its container id, and nothing is saved if it is not a
     * SettingsFragment.
     */
    override fun onBackPressed() {
        (this.supportFragmentManager.findFragmentById(R.id.fragment_prefs) as? SettingsFragment)?.saveSettings()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_prefs)
        setSupportActionBar(this.findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean  =
        when(item.itemId) {
            android.R.id.home -> {
                // Leaves the same way as back, so changed switches are saved too.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

}
