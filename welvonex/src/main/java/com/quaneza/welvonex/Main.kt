package com.quaneza.welvonex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import com.quaneza.welvonex.persistance.stockagePlateforme
import com.quaneza.welvonex.ui.LocalMargeTitre
import com.quaneza.welvonex.ui.PointageState
import java.awt.GraphicsEnvironment
import java.awt.Taskbar
import java.io.File
import javax.swing.SwingUtilities
import org.jetbrains.skia.Image

/** Icône de la barre des tâches/du Dock et de la fenêtre.
 *  Lue une seule fois depuis les ressources. */
private val icone: ImageBitmap? by lazy {
    object {}.javaClass.getResourceAsStream("/icone.png")
        ?.use { flux -> Image.makeFromEncoded(flux.readBytes()).toComposeImageBitmap() }
}

fun main(args: Array<String>) {
    // charger runs first, so the imports and the --fiche lookup in techniciens both work on the
    // loaded data.
    val state = PointageState(stockagePlateforme())
    state.charger()

    // Fichiers passés en arguments (déposés sur l'icône) : chacun est importé.
    val deposes = args.map { File(it) }.filter { it.isFile }
    // Paths that do not exist or are directories are dropped. Each kept file is read whole into
    // memory.
    deposes.forEach { state.importer(it.name, it.readBytes()) }

    // Ouverture directe d'une fiche : "--fiche=FEUILLE:JOUR" (jour facultatif).
    args.firstOrNull { it.startsWith("--fiche=") }
        ?.removePrefix("--fiche=")
        ?.split(':')
        ?.let { parts ->
            val feuille = parts[0]
            // With no day, "" gives null from toIntOrNull and the sheet opens without a day. An
            // unknown sheet name opens nothing. Only the first --fiche= argument counts.
            val jour = parts.getOrElse(1) { "" }
            state.techniciens.firstOrNull { it.feuille.equals(feuille, true) }
                ?.let { state.ouvrir(it.id, jour.toIntOrNull()) }
        }

    // An update that closes the app saves first, just like onCloseRequest.
    MiseAJour.avantFermeture = { state.sauvegarder() }
    MiseAJour.verifierEnArrierePlan()
    // Écran effectivement disponible (hors barre des tâches du système) :
    // maximiser « classiquement », sans entrer en plein écran exclusif.
    val zone = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    application {
        LaunchedEffect(Unit) {
            // If the icon resource is missing, the system's default Dock or taskbar icon stays.
            if (Taskbar.isTaskbarSupported() &&
                Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)
            ) {
                icone?.let { Taskbar.getTaskbar().setIconImage(it.toAwtImage()) }
            }
        }
        val iconePainter = icone?.let { BitmapPainter(it) }

        // Each unit of the screen bounds is taken as one dp.
        val fenetre = rememberWindowState(
            position = WindowPosition(zone.x.dp, zone.y.dp),
            size = DpSize(zone.width.dp, zone.height.dp),
        )
        Window(
            onCloseRequest = {
                state.sauvegarder()
                exitApplication()
            },
            state = fenetre,
            title = "Presto Pointage",
            icon = iconePainter,
        ) {
            // Sous macOS, barre de titre transparente : le contenu occupe toute
            // la fenêtre et une bande de 28 dp en haut reste déplaçable.
            val surMac = System.getProperty("os.name")
                ?.contains("Mac", ignoreCase = true) == true
            // remember keeps this block from running on every recomposition, so the client
            // properties and the listener are added only once per window.
            remember {
                if (surMac) {
                    window.rootPane.apply {
                        putClientProperty("apple.awt.fullWindowContent", true)
                        putClientProperty("apple.awt.transparentTitleBar", true)
                        // Ne pas afficher le titre dans la barre transparente.
                        putClientProperty("apple.awt.windowTitleVisible", false)
                        // Plein écran natif désactivé, et de nouveau désactivé
                        // s'il vient à être réactivé.
                        putClientProperty("apple.awt.fullscreenable", false)
                        // The listener fires again when the value is set back to false, but only a
                        // true value acts, so it does not loop. invokeLater applies the reset
                        // after the current change notification finishes.
                        addPropertyChangeListener("apple.awt.fullscreenable") { evt ->
                            if (evt.newValue == true) SwingUtilities.invokeLater {
                                putClientProperty("apple.awt.fullscreenable", false)
                            }
                        }
                    }
                }
            }
            // Marge en haut du contenu, laissée à la barre de titre sous macOS.
            CompositionLocalProvider(LocalMargeTitre provides if (surMac) 28.dp else 0.dp) {
                Box(Modifier.fillMaxSize()) {
                    App(state, MiseAJour)
                    if (surMac) {
                        // Bande déplaçable de 28 dp, décalée de 260 dp à gauche.
                        WindowDraggableArea(
                            Modifier.fillMaxWidth().height(28.dp).padding(start = 260.dp)
                        ) {}
                    }
                }
            }
        }
    }
}
