package com.r9.fieldmap

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals

/** Runs a self-check program's main, echoes and returns what it printed. */
fun runCheck(main: () -> Unit): String {
    val old = System.out
    val buf = ByteArrayOutputStream()
    System.setOut(PrintStream(buf, true, "UTF-8"))
    try { main() } finally { System.setOut(old) }
    return buf.toString("UTF-8").also { print(it) }
}

/** Fails unless the program's closing line says ALL PASS. */
fun assertAllPass(out: String) = assertEquals("ALL PASS", out.trim().lines().last())
