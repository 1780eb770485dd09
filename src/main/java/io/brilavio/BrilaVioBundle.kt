/*
 * Names the resource bundle path that holds this package's message strings.
 */
package io.brilavio

private const val BUNDLE = "messages.BrilaVioBundle"
