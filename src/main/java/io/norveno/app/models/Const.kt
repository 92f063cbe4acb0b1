/*
 * Sentinel "no id" values, given both as a string and as a long.
 */
package io.norveno.app.models

const val NO_ID_STRING = "0"
const val NO_ID : Long = 0
