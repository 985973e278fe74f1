package com.quaneza.welvonex.importer

import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Agence
import com.quaneza.welvonex.model.CompteursConges
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.model.Repartition
import com.quaneza.welvonex.model.RepartitionImportee
import com.quaneza.welvonex.model.Technicien

/**
 * Convertit un classeur de pointage mensuel en résultat d'import : une
 * agence, tirée du libellé de région (cellule C1), le mois du classeur et
 * un technicien par feuille de pointage.
 */
object ImportPointage {

    /** Nombre de semaines sur une feuille. */
    const val SEMAINES = 5
    /**
     * Each week takes PAS_SEMAINE rows: seven day rows from LIGNE_DEBUT + 8 × week, then one
     * totals row. Week 0 uses rows 4 to 10 with totals on row 11, and week 4 uses rows 36 to 42
     * with totals on row 43.
     */
    const val LIGNE_ENTETES = 3
    const val LIGNE_DEBUT = 4
    const val PAS_SEMAINE = 8
    const val LIGNE_TOTAL_MOIS = 57

    /** Lettres accentuées ramenées à leur lettre de base par [normalise]. */
    private val ACCENTS = mapOf(
        'é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e', 'à' to 'a', 'â' to 'a',
        'ä' to 'a', 'î' to 'i', 'ï' to 'i', 'ô' to 'o', 'ö' to 'o', 'ù' to 'u',
        'û' to 'u', 'ü' to 'u', 'ç' to 'c',
    )

    fun importer(octets: ByteArray): ResultatImport = importer(Classeur.lire(octets))

    fun importer(classeur: Classeur): ResultatImport {
        val avertissements = mutableListOf<String>()
        val techniciens = mutableListOf<Technicien>()
        var agenceBrute: String? = null
        // The month is resolved before any sheet is read, so a workbook with no usable date fails
        // as a whole.
        val mois = moisDuClasseur(classeur)
            ?: throw FormatInvalide("Impossible de déterminer le mois du classeur")

        for (feuille in classeur.feuilles) {
            val estPointage = normalise(feuille.texte("A1")).contains("region")
            if (!estPointage) {
                avertissements += "Feuille « ${feuille.nom} » ignorée : ce n'est pas une feuille de pointage"
                continue
            }
            // A sheet with a missing column becomes a warning and is skipped, while the other
            // sheets are still imported.
            val disposition = try {
                disposition(feuille)
            } catch (e: FormatInvalide) {
                // une feuille hors-sujet ne bloque pas les autres de l'import
                avertissements += e.message.orEmpty()
                continue
            }
            // C1 porte la région ; toutes les feuilles sont importées dans l'agence de la première
            val region = feuille.texte("C1")?.trim().orEmpty().ifEmpty { "Sans agence" }
            if (agenceBrute == null) {
                agenceBrute = region
            } else if (Agence.cleDe(region) != Agence.cleDe(agenceBrute)) {
                avertissements +=
                    "Feuille « ${feuille.nom} » rattachée à $region, importée dans $agenceBrute"
            }
            // Every technician gets the key of the first sheet's agency, even when its own C1
            // differs.
            techniciens += technicien(feuille, disposition, Agence.cleDe(agenceBrute), mois)
        }

        if (techniciens.isEmpty()) {
            throw FormatInvalide("Aucune feuille de pointage trouvée dans ce classeur")
        }
        val brut = agenceBrute ?: "Sans agence"
        return ResultatImport(
            agence = Agence(Agence.cleDe(brut), Agence.nomLisible(brut)),
            mois = mois,
            techniciens = techniciens,
            avertissements = avertissements,
        )
    }

    /**
     * Mois du classeur : pour chaque feuille de pointage, la première date
     * plausible de la ligne 1, à défaut le mois majoritaire des dates de la
     * colonne B. On retient le mois le plus fréquent entre les feuilles.
     */
    fun moisDuClasseur(classeur: Classeur): Mois? {
        return classeur.feuilles
            .filter { normalise(it.texte("A1")).contains("region") }
            .mapNotNull { feuille ->
                (0 until 40)
                    .firstNotNullOfOrNull { col ->
                        feuille.nombreOuNull("${colonne(col)}1")
                            ?.takeIf { it in 36526.0..73051.0 }   // 2000 à 2100
                            ?.let { Mois.de(DateJour.depuisExcel(it)) }
                    }
                    ?: Mois.majoritaire(
                        (0 until 35).mapNotNull { k ->
                            feuille.nombreOuNull("B${LIGNE_DEBUT + (k / 7) * PAS_SEMAINE + k % 7}")
                                ?.let(DateJour::depuisExcel)
                        },
                    )
            }
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
    }

    /** Colonnes de la feuille, repérées par leur libellé plutôt que par leur rang. */
    fun disposition(f: Classeur.Feuille): Disposition {
        val activites = Activite.entries
            .mapNotNull { a -> a.entete?.let { e -> cherche(f, LIGNE_ENTETES, e)?.let { a to colonne(it) } } }
            .toMap()
            .toMutableMap()
        if (Activite.PRESENCE !in activites)
            throw FormatInvalide("Feuille « ${f.nom} » : colonne « Heures de présence » introuvable")
        val apayer = exige(f, LIGNE_ENTETES, "heuresapayer")
        val hn = exige(f, LIGNE_ENTETES, "heurenormale")          // cagnotte HN, puis HS 25
        val taux = exige(f, LIGNE_ENTETES, "tauxnormal") // payées HN, 25 et 50, puis majorations 75 et 100
        // These two columns come from their position after "tauxnormal", and they replace whatever
        // the header search found for them.
        activites[Activite.MAJ_75] = colonne(taux + 3)
        activites[Activite.MAJ_100] = colonne(taux + 4)

        // heures majorées, puis la colonne suivante
        val majorees = exige(f, LIGNE_ENTETES, "heuresmajorees")

        // identité : l'étiquette « Nom : » en ligne 1, le nom dans la première cellule non vide qui suit
        val nomCol = cherche(f, 1, "nom")
            ?: throw FormatInvalide("Feuille « ${f.nom} » : cellule « Nom : » introuvable")
        // If the five cells after the label are all blank, the name cell falls back to two columns
        // past the label.
        val nom = ((nomCol + 1) until (nomCol + 6))
            .firstOrNull { f.texte("${colonne(it)}1")?.isNotBlank() == true }
            ?: (nomCol + 2)

        // soldes du mois : libellés en ligne 50 (et 51 pour « mois »), valeurs en ligne 57
        val solde = exige(f, 50, "soldem1")
        return Disposition(
            "${colonne(nom)}1",
            activites,
            colonne(apayer),
            colonne(apayer + 1),
            colonne(exige(f, LIGNE_ENTETES, "travaileffectif")),
            colonne(majorees),
            colonne(majorees + 1),
            colonne(hn),
            colonne(hn + 1),
            colonne(taux),
            colonne(taux + 1),
            colonne(taux + 2),
            "${colonne(solde)}$LIGNE_TOTAL_MOIS",
            "${colonne(exige(f, 50, "heuresapayer", solde))}$LIGNE_TOTAL_MOIS",
            "${colonne(exige(f, 50, "soldefindemois", solde))}$LIGNE_TOTAL_MOIS",
            "${colonne(exige(f, 51, "mois"))}$LIGNE_TOTAL_MOIS",
            cherche(f, 62, "rtt")?.let(::colonne),
        )
    }

    private fun technicien(
        feuille: Classeur.Feuille,
        d: Disposition,
        agence: String,
        mois: Mois,
    ): Technicien {
        val journees = mutableListOf<Journee>()
        val repartitions = mutableListOf<RepartitionImportee?>()
        // une date absente en colonne B reprend le jour qui suit la précédente
        var derniere: DateJour? = null
        for (semaine in 0 until SEMAINES) {
            for (k in 0 until 7) {
                val ligne = LIGNE_DEBUT + semaine * PAS_SEMAINE + k
                // The first day must carry a date, or the sheet fails. Later gaps take the day
                // after the previous date.
                val date = feuille.nombreOuNull("B$ligne")?.let(DateJour::depuisExcel)
                    ?: derniere?.plus(1)
                    ?: throw FormatInvalide("Feuille « ${feuille.nom} » : pas de date en B$ligne")
                derniere = date
                val heures = d.activites.mapNotNull { (activite, col) ->
                    feuille.nombre("$col$ligne").takeIf { it != 0.0 }?.let { activite to it }
                }.toMap()
                journees += Journee(date, feuille.nombre("C$ligne"), heures)
            }
            val t = LIGNE_DEBUT + semaine * PAS_SEMAINE + 7  // ligne « totaux » de la semaine
            val repartition = Repartition(
                cagnotteHN = feuille.nombre("${d.cagnotteHN}$t"),
                cagnotteHS25 = feuille.nombre("${d.cagnotteHS25}$t"),
                payeesHN = feuille.nombre("${d.payeesHN}$t"),
                payeesHS25 = feuille.nombre("${d.payeesHS25}$t"),
                payeesHS50 = feuille.nombre("${d.payeesHS50}$t"),
            )
            // An empty split is stored as null, so the list always holds one entry per week and
            // the index matches the week.
            repartitions += if (repartition.estVide) null else RepartitionImportee(
                heuresMajorees = feuille.nombre("${d.heuresMajorees}$t"),
                repartition = repartition,
            )
        }

        // Leave counters are read only when C62 normalises to "cp". rttAcquis sits one column to the
        // right of the rtt column.
        val conges = if (normalise(feuille.texte("C62")) == "cp") CompteursConges(
            cpReprise = feuille.nombre("C64"),
            rttAvant = d.rtt?.let { feuille.nombre("${it}64") } ?: 0.0,
            rttAcquis = d.rtt?.let { feuille.nombre("${colonne(index(it) + 1)}64") } ?: 0.0,
        ) else null

        return Technicien(
            feuille = feuille.nom,
            // nom écrit sur la feuille, null si la cellule est vide
            nom = feuille.texte(d.nom)?.trim()?.takeIf { it.isNotEmpty() },
            agence = agence,
            mois = mois,
            soldeRecupPrecedent = feuille.nombre(d.soldePrecedent),
            journees = journees,
            repartitionsImportees = repartitions,
            conges = conges,
        )
    }

    // ---------- utilitaires de colonne ----------

    fun colonne(i: Int): String {
        val sb = StringBuilder()
        // This converts a 0-based index to a letter column: i = 27 gives n = 28, then 'B', n = 1,
        // then 'A', and reversed this is "AB".
        var n = i + 1
        while (n > 0) {
            val r = (n - 1) % 26
            sb.append(('A' + r))
            n = (n - 1) / 26
        }
        return sb.reverse().toString()
    }

    /**
     * This is the inverse of colonne and expects upper-case letters: "AB" gives 1 × 26 + 2 − 1 =
     * 27.
     */
    fun index(col: String): Int = col.fold(0) { acc, c -> acc * 26 + (c - 'A' + 1) } - 1

    /** Forme de comparaison d'un libellé : minuscules sans accents, lettres et chiffres seulement. */
    fun normalise(s: String?): String = (s ?: "").lowercase()
        .map { ACCENTS[it] ?: it }
        .filter { it in 'a'..'z' || it in '0'..'9' }
        .joinToString("")

    private fun cherche(feuille: Classeur.Feuille, ligne: Int, cle: String, depuis: Int = 0): Int? =
        (depuis until 60).firstOrNull { normalise(feuille.texte("${colonne(it)}$ligne")) == cle }

    private fun exige(feuille: Classeur.Feuille, ligne: Int, cle: String, depuis: Int = 0): Int =
        cherche(feuille, ligne, cle, depuis)
            ?: throw FormatInvalide("Feuille « ${feuille.nom} » : colonne « $cle » introuvable ligne $ligne")
}
