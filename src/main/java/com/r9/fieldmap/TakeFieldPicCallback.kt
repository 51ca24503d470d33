package com.r9.fieldmap

import java.io.File

// Receives the note entered for a captured photo and starts its upload.
internal class TakeFieldPicCallback(private val activity: MainActivity, private val file: File) : (String) -> Unit {
    /**
     * The note may be empty; the same file is passed on whether or not any text was entered.
     */
    override fun invoke(note: String) {
        activity.uploadFieldPhoto(file, note)
    }
}
