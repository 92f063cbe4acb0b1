/*
 * Returns a long-style date formatter fixed to the UK locale, whatever the device's default locale
 * is.
 */
package io.norveno.app.models

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

internal object DateFormatterFactory : Function0<DateFormat> {
    override fun invoke(): DateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.UK)
}
