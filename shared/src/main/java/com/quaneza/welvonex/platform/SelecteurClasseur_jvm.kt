/*
 * Returns a remembered callback that opens a blocking file dialog listing only names ending in
 * .xlsm or .xlsx, case-insensitively. It then passes the chosen file's name and bytes to the
 * latest onChoisi. Cancelling does nothing.
 */
package com.quaneza.welvonex.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

@Composable
fun rememberSelecteurClasseur(onChoisi: (nomFichier: String, contenu: ByteArray) -> Unit): (() -> Unit)? {
    // Lets the lambda, created once by remember, still call the current onChoisi after
    // recompositions.
    val rappel = rememberUpdatedState(onChoisi)
    return remember {
        {
            val dialogue = FileDialog(null as Frame?, "Importer un classeur de pointage", FileDialog.LOAD).apply {
                filenameFilter = FilenameFilter { _, nom -> nom.endsWith(".xlsm", ignoreCase = true) || nom.endsWith(".xlsx", ignoreCase = true) }
                isVisible = true // bloque jusqu'au choix de l'utilisateur
            }
            val fichier = dialogue.file?.let { File(dialogue.directory, it) }
            if (fichier != null) rappel.value(fichier.name, fichier.readBytes())
        }
    }
}
