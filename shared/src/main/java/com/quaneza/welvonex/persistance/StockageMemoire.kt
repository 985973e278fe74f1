/*
 * Holds everything in memory: each write moves the current main value into the backup, and
 * unreadable contents accumulate in a list.
 */
package com.quaneza.welvonex.persistance

/** Stockage en mémoire. @param description libellé décrivant le stockage. */
class StockageMemoire(override val description: String = "en mémoire (non conservé)") : Stockage {
    var principal: String? = null
    var secours: String? = null
    val illisibles = mutableListOf<String>()

    override fun lire() = principal
    override fun lireSecours() = secours
    override fun ecrire(contenu: String) {
        // Must run before the next line, or the previous value is lost.
        secours = principal
        principal = contenu
    }

    override fun conserverIllisible(contenu: String) {
        illisibles.add(contenu)
    }
}
