package com.r9.fieldmap

/**
 * Lazy sequence of each match's text. Non-matching characters between tokens are dropped, so
 * separators never reach the caller.
 */
private fun String.parseTokens(re: Regex) = re.findAll(this).map { it.value }
