/*
 * Two sign-in methods, whose recorded strings come from value rather than from the constant names.
 */
package io.norveno.app.utils

/** How the user signs in or up; value is what analytics records. */
enum class LoginType(val value: String) {
    GOOGLE("google"),
    EMAIL_PASSWORD("email")
}
