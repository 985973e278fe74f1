package com.quaneza.welvonex.persistance

import com.quaneza.welvonex.model.Agence
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.model.Technicien
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sauvegarde sérialisée en JSON.
 *
 * @property version Version du schéma ; absente, elle vaut 1.
 * @property agenceCourante Clé de l'agence courante.
 * @property moisCourant Clé du mois courant, si connue.
 * @property valides Clés des feuilles validées.
 * @property clotures Clés des fiches clôturées.
 */
@Serializable
data class Sauvegarde(
    @EncodeDefault val version: Int = 1,
    val agenceCourante: String,
    val moisCourant: String? = null,
    val agences: List<AgenceDto>,
    val techniciens: List<TechnicienDto>,
    val valides: List<String>,
    val clotures: List<String> = emptyList(),
) {
    fun agencesModele(): List<Agence> = agences.map { Agence(it.cle, it.nom) }

    fun techniciensModele(): List<Technicien> = techniciens.map { it.versModele() }

    fun moisCourantModele(): Mois? = moisCourant?.let(Mois::depuisCle)

    companion object {
        const val VERSION = 2

        private val json =
            Json {
                ignoreUnknownKeys = true
                // `@EncodeDefault` force l'écriture de la version malgré ce réglage.
                encodeDefaults = false
                // A null moisCourant is left out on write, and an absent one reads back as null.
                explicitNulls = false
            }

        fun encoder(s: Sauvegarde): String =
            json.encodeToString(Sauvegarde.serializer(), s)

        /**
         * Relit une sauvegarde en migrant au besoin.
         *
         * @throws IllegalStateException si la version dépasse [VERSION], ou si une
         *   migration rencontre des données impossibles, par exemple une fiche v1 sans
         *   aucune journée.
         * @throws kotlinx.serialization.SerializationException si le JSON est illisible.
         */
        fun decoder(texte: String): Sauvegarde {
            val brute = json.decodeFromString(Sauvegarde.serializer(), texte)
            // This check runs before any migration, so data from a newer schema is never rewritten
            // in the old shape.
            check(brute.version <= VERSION) {
                "Sauvegarde créée par une version plus récente de l'application (v${brute.version})"
            }
            // The only schema older than VERSION is v1, because a missing version reads as 1.
            return if (brute.version < VERSION) migrerV1(brute) else brute
        }

        /**
         * Version déclarée par le JSON, sans décoder le reste ; 1 si elle est absente.
         */
        fun versionDe(texte: String): Int {
            // JSON that is not an object counts as version 1. Malformed text still throws.
            val racine = json.parseToJsonElement(texte) as? JsonObject ?: return 1
            return racine["version"]?.jsonPrimitive?.intOrNull ?: 1
        }

        /**
         * Chaque fiche reçoit son mois majoritaire, et ses clés de validation migrent
         * avec elle vers la forme à trois segments.
         */
        private fun migrerV1(brute: Sauvegarde): Sauvegarde {
            val techniciens =
                brute.techniciens.map { dto ->
                    val mois =
                        Mois
                            .majoritaire(dto.journees.map { DateJour(it.jour) })
                            ?: error("Fiche ${dto.feuille} sans journées")
                    dto.copy(
                        mois = mois.cle,
                        // 0 si le solde est absent.
                        soldeRecupPrecedent = dto.soldeRecupPrecedent ?: 0.0,
                    )
                }
            // This maps a v1 key "agence/feuille" to "agence/mois/feuille", using the month that
            // was just assigned to that fiche.
            val vers2 = techniciens.associate { (it.agence + "/" + it.feuille) to (it.agence + "/" + it.mois + "/" + it.feuille) }
            // Validation keys that match no fiche are dropped. If two fiches share the same
            // agency/feuille pair, only the last one's key is kept.
            val valides = brute.valides.mapNotNull(vers2::get)
            return brute.copy(
                version = VERSION,
                moisCourant = techniciens.firstOrNull { it.agence == brute.agenceCourante }?.mois,
                techniciens = techniciens,
                valides = valides,
            )
        }

        fun depuis(
            agenceCourante: String,
            moisCourant: Mois?,
            agences: List<Agence>,
            techniciens: List<Technicien>,
            valides: Set<String>,
            clotures: Set<String>,
        ) = Sauvegarde(
            version = VERSION,
            agenceCourante = agenceCourante,
            moisCourant = moisCourant?.cle,
            agences = agences.map { AgenceDto(it.cle, it.nom) },
            techniciens = techniciens.map(TechnicienDto::depuis),
            valides = valides.sorted(),
            clotures = clotures.sorted(),
        )
    }
}
