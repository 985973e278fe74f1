package com.quaneza.welvonex.persistance

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Stockage fichier :
 *
 *  - l'écriture est une mise à jour atomique (écriture temporaire dans le même dossier + déplacement) : en cas
 *    de coupure au moment d'enregistrer, l'état précédent reste intact ;
 *  - la version précédente est conservée en `pointage.precedent.json` ;
 *  - les contenus illisibles sont conservés à part (`pointage.illisible-N.json`) ;
 *  - `lire()` renvoie null si le fichier est absent.
 */
class StockageFichier(private val dossier: File) : Stockage {
    private val principal = File(dossier, "pointage.json")
    private val secours = File(dossier, "pointage.precedent.json")

    override val description: String get() = principal.absolutePath

    override fun lire(): String? = if (principal.isFile) principal.readText() else null

    override fun lireSecours(): String? = if (secours.isFile) secours.readText() else null

    override fun ecrire(contenu: String) {
        dossier.mkdirs()
        // The temp file sits in the same folder, so the move stays on one file system and can be
        // atomic.
        val tmp = File(dossier, "pointage.json.tmp")
        tmp.writeText(contenu)                                    // 1. écriture temporaire
        // The copy runs before the move, so pointage.precedent.json keeps the previous state even
        // if the move then fails.
        if (principal.isFile) {                                  // 2. garde l'état précédent
            Files.copy(principal.toPath(), secours.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        try {                                      // 3. remplacement atomique de pointage.json
            Files.move(tmp.toPath(), principal.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // Where atomic moves are not supported, this falls back to a plain replace, which is
            // not guaranteed to be atomic.
            Files.move(tmp.toPath(), principal.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    override fun conserverIllisible(contenu: String) {
        dossier.mkdirs()
        var n = 1
        // Takes the first free number, so earlier unreadable contents are never overwritten. With
        // -1 and -2 present, it writes -3.
        while (File(dossier, "pointage.illisible-$n.json").exists()) n++
        File(dossier, "pointage.illisible-$n.json").writeText(contenu)
    }

    companion object {
        /** Dossier de données par défaut de l'utilisateur, selon le système. */
        fun dossierParDefaut(): File {
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/Presto Pointage")
                // Falls back to the home folder when APPDATA is unset.
                os.contains("win") -> File(System.getenv("APPDATA") ?: home, "Presto Pointage")
                else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "presto-pointage")
            }
        }
    }
}
