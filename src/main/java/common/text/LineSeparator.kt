/*
 * Reads the JVM's line separator property once, at load, into a module-internal constant.
 */
package common.text

internal val lineSeparator: String = System.getProperty("line.separator")!!
