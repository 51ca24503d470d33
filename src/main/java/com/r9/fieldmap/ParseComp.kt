package com.r9.fieldmap

/** One coordinate component gathered by the parser: an optional letter and its numbers. */
internal class Comp { var letter: Char? = null; val nums = mutableListOf<Double>() }
