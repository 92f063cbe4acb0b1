/*
 * Exposes ViewUtils.fromHtml as a top-level function in this package.
 */
package app.resources2.utils.text

fun fromHtml(source: String) = io.norveno.app.utils.ViewUtils.fromHtml(source)
