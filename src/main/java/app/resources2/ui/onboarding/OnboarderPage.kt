/*
 * Holds one onboarding page's text and image link, plus style values that start at zero.
 */
package app.resources2.ui.onboarding

internal class OnboarderPage(val title: String?, val description: String?, val imageUrl: String?) {
    var backgroundColor: Int = 0
    var textColor: Int = 0
    var parallaxFactor: Float = 0f
    var textSize: Float = 0f
}
