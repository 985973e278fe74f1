package com.quaneza.welvonex.model

import com.quaneza.welvonex.importer.ImportPointage

data class Technicien(
    val feuille: String,
    val nom: String?,
    val agence: String,
    val mois: Mois,
    /** Solde de récupération reporté, ou null s'il manque. */
    val soldeRecupPrecedent: Double?,
    val journees: List<Journee>,
    /** Une répartition importée par semaine de [journees], null quand elle est absente. */
    val repartitionsImportees: List<RepartitionImportee?> = List(journees.size / 7) { null },
    val conges: CompteursConges? = null
) {

    /** Clé du Technicien pour un mois donné, identifiable dans une collection (ex: une Map d'édition). */
    val id get() = "$agence/${mois.cle}/$feuille"

    /** Identité de la personne, indépendamment du mois. */
    val personne: String get() = "$agence/${cleFeuille(feuille)}"

    // If journees is not a multiple of 7, the last week is shorter. The default
    // repartitionsImportees (size / 7) has no entry for it.
    val semaines: List<List<Journee>> get() = journees.chunked(7)
    // first() and last() throw NoSuchElementException when journees is empty.
    val debut: DateJour get() = journees.first().date
    val fin: DateJour get() = journees.last().date

    // Throws IndexOutOfBoundsException outside journees. The current list is left unchanged.
    fun avecJournee(index: Int, j: Journee) = copy(journees = journees.toMutableList().apply { set(index, j) })
}

/** Clé d'un nom de feuille qui relie les mois d'une même personne, quels que soient la casse et les accents. */
fun cleFeuille(feuille: String): String = ImportPointage.normalise(feuille)
