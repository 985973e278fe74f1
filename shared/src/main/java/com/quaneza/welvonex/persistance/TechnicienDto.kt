/*
 * Converts a technician record in both directions between this serializable form and the domain
 * Technicien: versModele builds the model and depuis builds the form. The month travels as a key
 * string, and the imported breakdowns travel as a list of nullable entries with one entry per week
 * of seven days.
 */
package com.quaneza.welvonex.persistance

import com.quaneza.welvonex.model.CompteursConges
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.model.Technicien
import kotlinx.serialization.Serializable

/**
 * Fiche technicien sérialisable. Les répartitions importées sont portées dans une liste parallèle
 * aux journées : `repartitions[i]` correspond à la semaine `journees[7*i .. 7*i+6]`.
 */
@Serializable
data class TechnicienDto(
    val feuille: String,
    val nom: String? = null,
    val agence: String,
    val mois: String? = null, // clé du mois
    val soldeRecupPrecedent: Double? = null,
    val journees: List<JourneeDto>,
    val repartitions: List<RepartitionImporteeDto?> = emptyList(),
    val conges: CongesDto? = null,
) {
    /**
     * The month is required, so a null key throws through error. Breakdowns are rebuilt with one
     * slot per full week: 15 journees give 2 slots. A missing entry becomes null, and any entry
     * past the last slot is dropped.
     */
    fun versModele(): Technicien = Technicien(
        feuille = feuille,
        nom = nom,
        agence = agence,
        mois = mois?.let { Mois.depuisCle(it) } ?: error("Fiche $feuille sans mois"),
        soldeRecupPrecedent = soldeRecupPrecedent,
        journees = journees.map { it.versModele() },
        repartitionsImportees = List(journees.size / 7) { i ->
            repartitions.getOrNull(i)?.versModele()
        },
        conges = conges?.let { CompteursConges(it.cpReprise, it.rttAvant, it.rttAcquis) },
    )

    companion object {
        // Writes the month as its key. Copies repartitionsImportees entry by entry and keeps
        // nulls, so the list length follows the model, not journees.
        fun depuis(t: Technicien): TechnicienDto = TechnicienDto(
            feuille = t.feuille,
            nom = t.nom,
            agence = t.agence,
            mois = t.mois.cle,
            soldeRecupPrecedent = t.soldeRecupPrecedent,
            journees = t.journees.map(JourneeDto::depuis),
            repartitions = t.repartitionsImportees.map { r ->
                r?.let { RepartitionImporteeDto(it.heuresMajorees, RepartitionDto.depuis(it.repartition)) }
            },
            conges = t.conges?.let { CongesDto(it.cpReprise, it.rttAvant, it.rttAcquis) },
        )
    }
}
