/*
 * Orders version strings by numeric core, then pre-release, then build metadata, and falls back to
 * plain string order when either side fails PublicationVersionTemplate.isValid. The core and
 * pre-release comparisons are done inline in compare. naturalCompare splits text into digit and
 * non-digit runs; compare uses it for pre-release words and for the build suffix after '+'.
 */
package io.brilavio.services

import io.brilavio.services.actions.PublicationVersionTemplate
import java.math.BigInteger

internal object RegistryVersionOrder : Comparator<String> {
    override fun compare(rawLeft: String, rawRight: String): Int {
        // isValid trims, so the parts are read from the trimmed values too.
        val left = rawLeft.trim()
        val right = rawRight.trim()
        if (!PublicationVersionTemplate.isValid(left) || !PublicationVersionTemplate.isValid(right)) return left.compareTo(right)

        val leftBase = left.substringBefore('+')
        val rightBase = right.substringBefore('+')
        // Everything after the first '+' is dropped before the core and pre-release are read.
        // BigInteger keeps long numeric parts exact without overflow.
        val leftCore = leftBase.substringBefore('-').split('.').map { BigInteger(it) }
        val rightCore = rightBase.substringBefore('-').split('.').map { BigInteger(it) }
        // Indexes 0 to 2 are read directly, so a string that passes the validity check with fewer
        // than three core parts would throw here.
        for (index in 0..2) {
            leftCore[index].compareTo(rightCore[index]).takeIf { it != 0 }?.let { return it }
        }
        val leftPre = leftBase.substringAfter('-', "")
        val rightPre = rightBase.substringAfter('-', "")
        // Equal releases are split by build metadata, e.g. "1.0.0+build10" sorts after
        // "1.0.0+build9".
        if (leftPre.isEmpty() && rightPre.isEmpty()) return naturalCompare(
            left.substringAfter('+', ""),
            right.substringAfter('+', "")
        )
        // A release sorts after any of its pre-releases.
        if (leftPre.isEmpty()) return 1
        if (rightPre.isEmpty()) return -1

        val leftParts = leftPre.split('.')
        val rightParts = rightPre.split('.')
        for (index in 0 until minOf(leftParts.size, rightParts.size)) {
            val leftValue = leftParts[index]
            val rightValue = rightParts[index]
            // An identifier counts as numeric only if every character is a digit, so "10" is
            // numeric but "10a" is not.
            val leftNumber = leftValue.takeIf { it.all(Char::isDigit) }?.let(::BigInteger)
            val rightNumber = rightValue.takeIf { it.all(Char::isDigit) }?.let(::BigInteger)
            val comparison = when {
                leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
                // A numeric identifier sorts before a word, e.g. "alpha.1" < "alpha.beta".
                leftNumber != null -> -1
                rightNumber != null -> 1
                else -> naturalCompare(leftValue, rightValue)
            }
            if (comparison != 0) return comparison
        }
        // When all shared identifiers tie, the longer list sorts later, e.g. "alpha" < "alpha.1".
        leftParts.size.compareTo(rightParts.size).takeIf { it != 0 }?.let { return it }
        return naturalCompare(left.substringAfter('+', ""), right.substringAfter('+', ""))
    }

    private val runs = Regex("""[0-9]+|[^0-9]+""")

    private fun naturalCompare(left: String, right: String): Int {
        val leftTokens = runs.findAll(left).map { it.value }.toList()
        val rightTokens = runs.findAll(right).map { it.value }.toList()
        for (index in 0 until minOf(leftTokens.size, rightTokens.size)) {
            // Two digit runs compare by value, so "rc10" > "rc9". Any other pair compares by
            // character code.
            val comparison = if (leftTokens[index].first().isDigit() && rightTokens[index].first().isDigit()) {
                BigInteger(leftTokens[index]).compareTo(BigInteger(rightTokens[index]))
            } else {
                leftTokens[index].compareTo(rightTokens[index])
            }
            if (comparison != 0) return comparison
        }
        return leftTokens.size.compareTo(rightTokens.size)
    }
}
