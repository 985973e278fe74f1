/*
 * Checks a server for a newer published version of the installed app, downloads the matching
 * installer or archive into the temp folder, and replaces the running app once the user agrees.
 * Background and manual searches both run rechercher on daemon threads, and the enCours flag lets
 * only one search run at a time. Searches report progress through etat, which majEtat always
 * assigns on the Swing event thread. A finished download is kept in telecharge so installer() can
 * offer it again without fetching it twice. Installing writes a platform script that waits for
 * this process to end, then calls avantFermeture and exits the JVM.
 */
package com.quaneza.welvonex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Mise à jour de l'application installée par jpackage (Windows et macOS) : recherche de la
 * dernière version publiée sur le serveur, téléchargement de l'installateur, puis installation
 * après fermeture de l'application.
 */
object MiseAJour : MisesAJour {
    private const val SERVEUR = "https://maj.example"
    /**
     * Four hours: 4 × 60 × 60 × 1000 = 14,400,000 ms between background searches.
     */
    private const val INTERVALLE_MS = 4 * 60 * 60 * 1000L

    private val mac = System.getProperty("os.name").startsWith("Mac")
    private val windows = System.getProperty("os.name").startsWith("Windows")
    /**
     * Set only for a jpackage install, so null means the app runs unpackaged and every search
     * stops early.
     */
    private val versionInstallee: String? get() = System.getProperty("jpackage.app-version")

    /**
     * Falls back to a second system property for display only; version comparisons use
     * versionInstallee alone.
     */
    override val version: String?
        get() = versionInstallee ?: System.getProperty("prestopointage.version")

    /**
     * Needs both a packaged install and Windows or macOS; verifier and verifierEnArrierePlan
     * return at once otherwise.
     */
    override val actives: Boolean get() = versionInstallee != null && (windows || mac)

    /** Paquet `.app` (macOS) : trois dossiers au-dessus de l'exécutable jpackage. */
    private val paquetMac: File? get() = System.getProperty("jpackage.app-path")
        ?.let { File(it).parentFile?.parentFile?.parentFile }

    /**
     * Compose state, so the UI recomposes on every change; writes go through majEtat.
     */
    override var etat: EtatMiseAJour by mutableStateOf<EtatMiseAJour>(EtatMiseAJour.Inconnu)
        private set

    /**
     * Set after a successful download and never cleared, so later installer() calls reuse it.
     */
    private var telecharge: Pair<String, File>? = null   // (version, installateur) prêt à installer
    /**
     * Stops background searches from repeating the same prompt every four hours; manual searches
     * ignore it.
     */
    private var proposee: String? = null                 // dernière version déjà proposée

    /**
     * Set by compareAndSet at the start of rechercher and cleared on every exit path, so an
     * overlapping search simply returns.
     */
    private val enCours = AtomicBoolean(false)

    /** Appelé juste avant que l'application se ferme pour s'installer. */
    var avantFermeture: () -> Unit = {}

    /**
     * Posts the write to the event thread so state changes coming from worker threads apply in
     * order on one thread.
     */
    private fun majEtat(nouvel: EtatMiseAJour) { SwingUtilities.invokeLater { etat = nouvel } }

    /** Lance aussitôt une recherche d'arrière-plan, puis toutes les quatre heures. */
    fun verifierEnArrierePlan() {
        if (!actives) return
        // A daemon thread does not keep the JVM alive at exit. If a manual search is running, an
        // iteration does nothing until the next interval.
        thread(isDaemon = true, name = "mise-a-jour") {
            while (true) {
                rechercher(manuelle = false)
                Thread.sleep(INTERVALLE_MS)
            }
        }
    }

    override fun verifier() {
        if (!actives) return
        // Runs on its own thread so the caller never blocks on the network.
        thread(isDaemon = true, name = "mise-a-jour-manuelle") { rechercher(manuelle = true) }
    }

    /** Propose l'installation si l'installateur est déjà téléchargé, sinon relance une recherche. */
    override fun installer() {
        val dejaTelecharge = telecharge
        if (dejaTelecharge == null) {
            // With nothing downloaded yet, a manual search downloads the installer and then
            // prompts.
            verifier()
            return
        }
        val (v, fichier) = dejaTelecharge
        SwingUtilities.invokeLater { proposer(v, fichier) }
    }

    private fun rechercher(manuelle: Boolean) {
        if (!enCours.compareAndSet(false, true)) return
        // Releases the flag by hand because this early return comes before the try/finally.
        val actuelle = versionInstallee ?: run {
            enCours.set(false)
            return
        }
        try {
            if (manuelle) majEtat(EtatMiseAJour.Verification)
            val derniere = derniereVersion()
            // A null or malformed reply, or one that is not newer, counts as up to date; for
            // example "1.2.0" against "1.2" compares equal.
            if (derniere == null || comparer(derniere, actuelle) <= 0) {
                majEtat(EtatMiseAJour.AJour)
                return
            }

            // Sur macOS, l'application ne peut se remplacer que si elle est dans un dossier modifiable.
            if (mac && !remplacable()) {
                majEtat(EtatMiseAJour.Erreur("\u00c0 placer dans Applications"))
                // A background search stays silent if this version was already signalled, while a
                // manual search always shows the dialog.
                if (!manuelle && proposee == derniere) return
                proposee = derniere
                SwingUtilities.invokeLater { signalerDeplacement(derniere) }
                return
            }
            majEtat(EtatMiseAJour.Telechargement(derniere))
            // Blocking download on this worker thread; any failure falls through to the catch.
            val installateur = telecharger(derniere)
            telecharge = derniere to installateur
            majEtat(EtatMiseAJour.Disponible(derniere))
            if (manuelle || proposee != derniere) {
                proposee = derniere
                SwingUtilities.invokeLater { proposer(derniere, installateur) }
            }
        } catch (e: Exception) {
            // A manual search shows an error. A background failure only resets the transient
            // states, so the UI does not stay stuck while AJour or Disponible remain as they were.
            if (manuelle) {
                majEtat(EtatMiseAJour.Erreur("Serveur injoignable"))
            } else if (etat == EtatMiseAJour.Verification || etat is EtatMiseAJour.Telechargement) {
                majEtat(EtatMiseAJour.Inconnu)
            }
        } finally {
            enCours.set(false)
        }
    }

    /** Le paquet peut-il se remplacer lui-même sans droits spéciaux ? (macOS) */
    private fun remplacable(): Boolean {
        // Requires a .app bundle that is not run from the read-only translocation area and has a
        // writable parent folder, where the script must rename bundles.
        val paquet = paquetMac ?: return false
        return paquet.name.endsWith(".app") && !paquet.path.contains("/AppTranslocation/") &&
            paquet.parentFile?.canWrite() == true
    }

    private fun signalerDeplacement(version: String) {
        JOptionPane.showMessageDialog(
            null,
            "La version $version de Presto Pointage est disponible (version actuelle : $versionInstallee).\n" +
                "Pour qu'elle s'installe toute seule, glissez Presto Pointage dans le dossier Applications puis relancez-la.",
            "Mise \u00e0 jour disponible", JOptionPane.INFORMATION_MESSAGE,
        )
    }

    /** Dernière version publiée, ou `null` si la réponse n'a pas la forme d'un numéro de version. */
    private fun derniereVersion(): String? {
        val connexion = URI("$SERVEUR/version.txt").toURL().openConnection() as HttpURLConnection
        // Ten-second connect and read limits keep a silent server from holding the search flag
        // forever.
        connexion.connectTimeout = 10000
        connexion.readTimeout = 10000
        try {
            val texte = connexion.inputStream.bufferedReader().use { it.readText() }.trim()
            // Accepts only digits and dots, such as "2.4.1"; anything else gives null.
            return texte.takeIf { Regex("[0-9.]+").matches(it) }
        } finally {
            connexion.disconnect()
        }
    }

    /** Télécharge l'installateur dans le dossier temporaire, via un `.part` renommé à la fin. */
    private fun telecharger(version: String): File {
        val nom = if (mac) "PrestoPointage-$version-mac.zip" else "PrestoPointage-Installation-$version.exe"
        val cible = File(System.getProperty("java.io.tmpdir"), nom)
        // A non-empty file with the same name from an earlier run is reused without downloading
        // again.
        if (cible.isFile && cible.length() > 0L) return cible
        // Writing to .part first keeps an interrupted download from sitting under the final name,
        // which the check above would reuse.
        val partiel = File(cible.path + ".part")
        URI("$SERVEUR/$nom").toURL().openStream().use { entree ->
            FileOutputStream(partiel).use { entree.copyTo(it) }
        }
        // A failed rename throws IllegalStateException, which rechercher catches.
        check(partiel.renameTo(cible)) { "Impossible d'enregistrer ${cible.path}" }
        return cible
    }

    private fun proposer(version: String, installateur: File) {
        val choix = JOptionPane.showConfirmDialog(
            null,
            "La version $version de Presto Pointage est disponible (version actuelle : $versionInstallee).\n" +
                "Installer maintenant ? L'application va se fermer puis red\u00e9marrer toute seule.\n\n" +
                "Les saisies en cours sont enregistr\u00e9es avant la fermeture.",
            "Mise \u00e0 jour disponible", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
        )
        // Any answer but Yes, including closing the dialog, leaves the app running with the
        // download kept in telecharge.
        if (choix != JOptionPane.YES_OPTION) return
        if (mac) installerMac(installateur) else installer(installateur)
    }

    /**
     * Script de remplacement (Windows) : attend la fin du processus actuel, lance l'installateur,
     * le supprime s'il a réussi, puis se supprime lui-même.
     */
    private fun installer(installateur: File) {
        val pid = ProcessHandle.current().pid()
        val script = File(System.getProperty("java.io.tmpdir"), "PrestoPointage-maj.cmd")
        // The script checks tasklist every second until the PID is gone, then waits for the
        // installer. It deletes the installer only when the exit code is 0, because "not
        // errorlevel 1" means below 1. Line ends become CRLF for cmd.
        script.writeText("""
            @echo off
            :attente
            tasklist /FI "PID eq $pid" | find "$pid" >nul && (timeout /t 1 /nobreak >nul & goto attente)
            start "" /wait "${installateur.absolutePath}"
            if not errorlevel 1 del "${installateur.absolutePath}"
            del "%~f0"
            """.trimIndent().replace("\n", "\r\n"))

        // start /min opens the script in its own minimised window, detached, so it outlives this
        // process.
        ProcessBuilder(
            "cmd", "/c", "start", "\"Mise a jour Presto Pointage\"", "/min", script.absolutePath,
        ).start()
        // Runs the host's hook before the hard exit, because exitProcess ends everything at once.
        avantFermeture()
        exitProcess(0)
    }

    /**
     * Script de remplacement (macOS) : attend la fermeture de l'application, décompresse l'archive
     * dans un dossier temporaire, remplace le paquet (en restaurant l'ancien en cas d'échec), puis
     * le relance.
     */
    private fun installerMac(archive: File) {
        val app = paquetMac ?: return
        val script = File(System.getProperty("java.io.tmpdir"), "PrestoPointage-maj.sh")
        // The script takes the pid, archive and bundle paths as arguments, and ${'$'} emits a
        // literal $ past Kotlin templating. It renames the old bundle to .ancienne and restores it
        // if moving the new one fails, then reopens the app in every case.
        script.writeText("""
            #!/bin/sh
            pid=${'$'}1; archive=${'$'}2; app=${'$'}3; ancienne="${'$'}app.ancienne"
            while kill -0 "${'$'}pid" 2>/dev/null; do sleep 1; done
            dossier=${'$'}(mktemp -d)
            if ditto -x -k "${'$'}archive" "${'$'}dossier" && [ -d "${'$'}dossier/Presto Pointage.app" ]; then
                rm -rf "${'$'}ancienne"
                if mv "${'$'}app" "${'$'}ancienne"; then
                    if mv "${'$'}dossier/Presto Pointage.app" "${'$'}app"; then
                        rm -rf "${'$'}ancienne"
                        rm -f "${'$'}archive"
                        xattr -dr com.apple.quarantine "${'$'}app" 2>/dev/null
                    else
                        mv "${'$'}ancienne" "${'$'}app"
                    fi
                fi
            fi
            rm -rf "${'$'}dossier"
            open "${'$'}app"
            rm -f "${'$'}0"
        """.trimIndent() + "\n")

        // nohup with discarded output lets the script keep running after this JVM exits.
        ProcessBuilder(
            "/usr/bin/nohup", "/bin/sh",
            script.absolutePath, ProcessHandle.current().pid().toString(),
            archive.absolutePath, app.absolutePath,
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        avantFermeture()
        exitProcess(0)
    }

    /** Compare deux numéros de version composante par composante (absente ou illisible = 0). */
    internal fun comparer(a: String, b: String): Int {
        // Components that are not numbers become 0.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            // Missing components count as 0. So "1.10" against "1.9" compares [1,10] with [1,9]
            // and gives a positive result, and "1.2" against "1.2.0" gives 0.
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
