package com.quaneza.welvonex.importer

import java.util.zip.ZipInputStream

/**
 * Archive zip lue en mémoire (un .xlsx est une archive zip de fichiers XML).
 * Des octets qui ne sont pas une archive ne donnent aucune entrée.
 */
class ZipArchive(octets: ByteArray) {
    private val entrees: Map<String, ByteArray> = buildMap {
        ZipInputStream(octets.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { put(it.name, zip.readBytes()) }
        }
    }

    /** Texte UTF-8 de l'entrée [chemin], ou null si l'archive ne la contient pas. */
    fun lireTexte(chemin: String): String? = entrees[chemin]?.toString(Charsets.UTF_8)
}
