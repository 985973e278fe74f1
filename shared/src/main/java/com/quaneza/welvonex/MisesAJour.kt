package com.quaneza.welvonex

import androidx.compose.runtime.staticCompositionLocalOf

/** Accès aux mises à jour (vérifier / installer). */
interface MisesAJour {
    val version: String?
    val actives: Boolean
    val etat: EtatMiseAJour
    fun verifier()
    fun installer()
}

/**
 * Defaults to null, so consumers must handle having no update provider.
 */
val LocalMisesAJour = staticCompositionLocalOf<MisesAJour?> { null }
