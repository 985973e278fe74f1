package com.quaneza.welvonex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.quaneza.welvonex.calcul.Controles
import com.quaneza.welvonex.calcul.Historique
import com.quaneza.welvonex.calcul.MoteurPointage
import com.quaneza.welvonex.calcul.Niveau
import com.quaneza.welvonex.importer.ImportPointage
import com.quaneza.welvonex.importer.ResultatImport
import com.quaneza.welvonex.model.Agence
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.model.Technicien
import com.quaneza.welvonex.persistance.Sauvegarde
import com.quaneza.welvonex.persistance.Stockage
import com.quaneza.welvonex.persistance.StockageMemoire

/**
 * État partagé de l'application. Porte le stockage, le moteur de calcul et la
 * liste des agences. L'historique n'est pas une donnée stockée : il se reconstitue
 * à la demande par [historique].
 */
class PointageState(
    val stockage: Stockage = StockageMemoire(),
    val moteur: MoteurPointage = MoteurPointage(),
) {
    /** Agences connues de l'application. Alimentées à l'import et au chargement,
     * complétées à chaque nouveau classeur. */
    val agences: SnapshotStateList<Agence> = mutableStateListOf<Agence>().apply { addAll(AGENCES_PAR_DEFAUT) }

    /** Tous les techniciens de toutes les agences et tous les mois. */
    val techniciens: SnapshotStateList<Technicien> = mutableStateListOf<Technicien>()

    /** Techniciens dont le mois a été validé. */
    private val valides: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()

    /**
     * Mois de techniciens clôturés, par clé "agence/mois".
     * Un mois clôturé n'accepte plus aucune saisie.
     */
    private val clotures: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()

    /**
     * The initial value is the first default agency, before any load or import.
     */
    var agenceCourante by mutableStateOf(AGENCES_PAR_DEFAUT.first().cle)
    /** Mois affiché pour l'agence courante. Null = dernier mois disponible. */
    var moisChoisi by mutableStateOf<Mois?>(null)
    var ecran by mutableStateOf<Ecran>(Ecran.Equipe)

    /** Jour ouvert dans la fiche affichée. */
    var jourOuvert by mutableStateOf<Int?>(null)

    var message by mutableStateOf<String?>(null)

    /** Effet "tampon" de validation : compteur + texte affiché au tampon. */
    var tampon by mutableStateOf(0)
    var texteTampon by mutableStateOf("VALIDÉ")

    /** État de la sauvegarde. */
    var etatSauvegarde by mutableStateOf<EtatSauvegarde>(EtatSauvegarde.AJour)

    /** Import arrêté au constat d'un mois déjà saisi : en attente de confirmation. */
    var importEnAttente by mutableStateOf<ImportEnAttente?>(null)

    /** Proposition de création du mois suivant, éditable dans le dialogue. */
    var nouveauMoisPropose by mutableStateOf<NouveauMoisPropose?>(null)

    /**
     * Dernier état écrit sur le stockage ou chargé depuis celui-ci.
     * Null tant que rien n'a été chargé ni écrit.
     */
    var derniereEcrite: Sauvegarde? = null
        private set

    /** Capture chaque composante muable en un instantané sauvegardable. */
    fun instantane(): Sauvegarde = Sauvegarde.depuis(
        agenceCourante = agenceCourante,
        moisCourant = moisChoisi,
        agences = agences.toList(),
        techniciens = techniciens.toList(),
        valides = valides.keys.toSet(),
        clotures = clotures.keys.toSet(),
    )

    /**
     * Restaure l'état depuis le stockage. Filet de sécurité : si la sauvegarde
     * principale est illisible, on tente la copie de secours ; si les
     * deux le sont, on repart à vide sans inventer de données, tout en gardant le
     * texte d'origine côté stockage pour ne rien détruire.
     */
    fun charger() {
        val brut = try {
            stockage.lire()
        } catch (e: Exception) {
            etatSauvegarde = EtatSauvegarde.Erreur("Lecture impossible : ${e.message}")
            return
        }
        if (brut == null) return
        // The unreadable text is set aside before the backup is read, so it is kept even when the
        // backup turns out to be unreadable too.
        if (appliquer(brut)) return
        stockage.conserverIllisible(brut)
        val secours = stockage.lireSecours()
        message = if (secours != null && appliquer(secours)) {
            "La dernière sauvegarde était illisible : copie précédente restaurée"
        } else {
            "Sauvegarde illisible : elle a été mise de côté, l'application repart à vide"
        }
    }

    /** Applique un JSON de sauvegarde. Retourne false s'il est illisible. */
    private fun appliquer(texte: String): Boolean {
        return try {
            // Decoding comes before any clear, so text that cannot be decoded returns false and
            // leaves the current state as it was.
            val s = Sauvegarde.decoder(texte)
            agences.clear()
            // An empty agency list falls back to the defaults, so agences.first() below always has
            // an element.
            agences.addAll(s.agencesModele().ifEmpty { AGENCES_PAR_DEFAUT })
            techniciens.clear()
            techniciens.addAll(s.techniciensModele())
            valides.clear()
            s.valides.forEach { valides[it] = true }
            clotures.clear()
            s.clotures.forEach { clotures[it] = true }
            // A saved agency key that no longer matches a known agency falls back to the first
            // agency.
            agenceCourante = s.agenceCourante.takeIf { c -> agences.any { it.cle == c } }
                ?: agences.first().cle
            moisChoisi = s.moisCourantModele()
            // Une sauvegarde de version antérieure à 2 n'est pas marquée comme écrite.
            derniereEcrite = if (Sauvegarde.versionDe(texte) < Sauvegarde.VERSION) null else instantane()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Écrit l'état sur le stockage, en transmettant les erreurs à l'utilisateur. */
    fun sauvegarder(s: Sauvegarde = instantane()) {
        etatSauvegarde = EtatSauvegarde.EnCours
        etatSauvegarde = try {
            stockage.ecrire(Sauvegarde.encoder(s))
            // derniereEcrite changes only after a successful write; on failure it keeps the
            // previous state.
            derniereEcrite = s
            EtatSauvegarde.AJour
        } catch (e: Exception) {
            val erreur = EtatSauvegarde.Erreur(e.message ?: "erreur inconnue")
            message = "Échec de l'enregistrement : ${erreur.message}"
            erreur
        }
    }

    /** Mois disponibles pour une agence, du plus ancien au plus récent. */
    fun moisDe(agence: String): List<Mois> =
        techniciens.filter { it.agence == agence }.map { it.mois }.distinct().sorted()

    /** Mois effectivement affiché. Retombe sur le dernier mois si le choix n'existe plus. */
    val moisCourant: Mois?
        get() {
            val disponibles = moisDe(agenceCourante)
            // A chosen month that no longer exists for the current agency falls back to the most
            // recent one. With no month at all, the result is null.
            return moisChoisi?.takeIf { it in disponibles } ?: disponibles.lastOrNull()
        }

    fun choisirAgence(agence: String) {
        agenceCourante = agence
        // Une agence n'a pas forcément les mêmes mois : on repart à son dernier.
        moisChoisi = null
        ecran = Ecran.Equipe
    }

    fun choisirMois(m: Mois) {
        moisChoisi = m
        ecran = Ecran.Equipe
    }

    /**
     * For example, agency "lyon" gives "lyon/" followed by mois.cle. Closures are stored per
     * agency and month, not per technician.
     */
    private fun clePeriode(agence: String, mois: Mois) = "$agence/${mois.cle}"

    /** Le mois est-il clôturé ? */
    fun estCloture(agence: String, mois: Mois): Boolean =
        clotures[clePeriode(agence, mois)] == true

    fun estCloture(t: Technicien): Boolean = estCloture(t.agence, t.mois)

    /** Clôture le mois : plus aucune saisie n'y est possible. Déclenche le tampon. */
    fun cloturer(agence: String, mois: Mois) {
        clotures[clePeriode(agence, mois)] = true
        // Same order as for the validation: text first, then the counter.
        texteTampon = "CLÔTURÉ"
        tampon++
        message = "${mois.libelle.replaceFirstChar { it.uppercaseChar() }} clôturé"
    }

    /** Réouvre un mois clôturé pour le corriger. */
    fun rouvrir(agence: String, mois: Mois) {
        // Reopening does not restore validations. Those stay as they were.
        clotures.remove(clePeriode(agence, mois))
        message = "${mois.libelle.replaceFirstChar { it.uppercaseChar() }} rouvert : " +
            "les soldes du mois suivant suivront les modifications"
    }

    /** Ouvre le dialogue de création du mois qui suit le dernier classé. */
    fun proposerNouveauMois(agence: String = agenceCourante) {
        val dernier = moisDe(agence).lastOrNull()
        if (dernier == null) {
            message = "Importez d'abord un classeur pour cette agence"
            return
        }
        val precedents = techniciensDe(agence, dernier)
        nouveauMoisPropose = NouveauMoisPropose(
            agence = agence,
            mois = dernier.suivant(),
            debut = Historique.debutPropose(precedents),
            semaines = ImportPointage.SEMAINES,
            techniciens = precedents.size,
            // Début minimal : sept jours après le début de la dernière semaine
            // saisie, toutes fiches confondues ; à défaut, après le premier début.
            minimum = precedents
                .flatMap { t -> t.semaines.filter { s -> s.any { j -> j.estSaisie } }.map { s -> s.first().date } }
                .maxOrNull()?.plus(7)
                ?: precedents.minOf { t -> t.debut }.plus(7),
        )
    }

    /** Crée le mois proposé à partir des fiches du mois précédent. */
    fun creerNouveauMois(p: NouveauMoisPropose) {
        // The dialog closes before creation, so it is also closed when creation fails.
        nouveauMoisPropose = null
        val precedent = p.mois.precedent()
        val source = techniciensDe(p.agence, precedent)
        // On failure, the method returns before any list is touched.
        val (nouveaux, raccourcis) = try {
            Historique.nouveauMois(source, p.mois, p.debut, p.semaines)
        } catch (e: Exception) {
            message = "Création impossible : ${e.message}"
            return
        }
        // Les fiches raccourcies du mois précédent remplacent leurs anciennes versions.
        raccourcis.forEach { r ->
            val index = techniciens.indexOfFirst { it.id == r.id }
            // A shortened sheet whose id is no longer in the list is dropped and not added.
            if (index >= 0) techniciens[index] = r
        }
        techniciens.addAll(nouveaux)
        agenceCourante = p.agence
        moisChoisi = p.mois
        ecran = Ecran.Equipe
        message = "${p.mois.libelle.replaceFirstChar { it.uppercaseChar() }} créé : " +
            "${nouveaux.size} techniciens, soldes repris ${precedent.deLibelle}"
    }

    /** Techniciens d'une agence pour un mois donné. */
    fun techniciensDe(agence: String, mois: Mois?): List<Technicien> =
        if (mois == null) emptyList()
        else techniciens.filter { it.agence == agence && it.mois == mois }

    /**
     * Returns the first match; ids are assumed to be unique across all agencies and months.
     */
    fun technicien(id: String): Technicien? = techniciens.firstOrNull { it.id == id }

    fun estValide(id: String): Boolean = valides[id] == true

    /** Vue historique reconstituée sur l'ensemble des données chargées. */
    fun historique(): Historique = Historique(moteur, techniciens.toList())

    /** Construit la fiche d'un technicien pour l'état courant. */
    fun fiche(t: Technicien, h: Historique = historique()): Fiche {
        val effectif = h.effectif(t)
        val bilan = h.bilan(t)
        val anomalies = Controles.anomalies(effectif, bilan, moteur.regles) + h.anomaliesReport(t)

        val statut = when {
            // Validation takes priority. A validated sheet shows VALIDE even if it still has
            // critical anomalies.
            estValide(t.id) -> Statut.VALIDE
            anomalies.any { it.niveau == Niveau.CRITIQUE } -> Statut.A_CORRIGER
            anomalies.isNotEmpty() -> Statut.A_COMPLETER
            else -> Statut.PRET
        }

        return Fiche(
            tech = t,
            nom = Controles.identite(t).nom,
            bilan = bilan,
            anomalies = anomalies,
            statut = statut,
        )
    }

    /** Importe un classeur dans l'agence qu'il désigne, puis bascule dessus. */
    fun importer(nomFichier: String, octets: ByteArray) {
        val resultat = try {
            ImportPointage.importer(octets)
        } catch (e: Exception) {
            message = "Import impossible : ${e.message ?: "fichier illisible"}"
            return
        }

        // Remplacer silencieusement un mois existant détruirait des heures
        // saisies : l'import s'arrête et attend la confirmation.
        val existants = techniciensDe(resultat.agence.cle, resultat.mois)
        // Confirmation is asked for only when the agency already has technicians for that month.
        // An empty month is imported directly.
        if (existants.isEmpty()) {
            appliquerImport(nomFichier, resultat)
        } else {
            importEnAttente = ImportEnAttente(
                nomFichier = nomFichier,
                resultat = resultat,
                remplaces = existants.size,
                valides = existants.count { estValide(it.id) },
                cloture = estCloture(resultat.agence.cle, resultat.mois),
            )
        }
    }

    /** Confirme le remplacement du mois déjà saisi. */
    fun confirmerImport() {
        // Without a pending import, nothing happens.
        val attente = importEnAttente ?: return
        importEnAttente = null
        appliquerImport(attente.nomFichier, attente.resultat)
    }

    fun annulerImport() {
        importEnAttente = null
        message = "Import annulé : les données actuelles sont conservées"
    }

    private fun appliquerImport(nomFichier: String, r: ResultatImport) {
        // Ajoute l'agence du classeur si elle est encore inconnue.
        if (agences.none { it.cle == r.agence.cle }) agences.add(0, r.agence)

        // Remplace le mois : les fiches importées font foi.
        val aRemplacer = techniciens.filter { it.agence == r.agence.cle && it.mois == r.mois }
        // The replaced sheets lose their validation and the month loses its closure. The imported
        // sheets therefore start out neither validated nor closed.
        aRemplacer.forEach { valides.remove(it.id) }
        clotures.remove(clePeriode(r.agence.cle, r.mois))
        techniciens.removeAll(aRemplacer)
        techniciens.addAll(r.techniciens)

        agenceCourante = r.agence.cle
        moisChoisi = r.mois
        ecran = Ecran.Equipe
        message = buildString {
            append("${r.mois.libelle.replaceFirstChar { it.uppercaseChar() }} : ")
            append("${r.techniciens.size} techniciens importés depuis $nomFichier")
            if (r.avertissements.isNotEmpty()) append(" (${r.avertissements.size} feuille(s) ignorée(s))")
        }
    }

    /** Ouvre la fiche d'un technicien, éventuellement sur un [jour] donné. */
    fun ouvrir(techId: String, jour: Int? = null) {
        // An unknown id still opens the sheet screen, but it leaves the agency and the month
        // unchanged.
        ecran = Ecran.Fiche(techId)
        // Aligner l'écran sur le mois du technicien ouvert.
        technicien(techId)?.let { moisChoisi = it.mois; agenceCourante = it.agence }
        jourOuvert = jour
    }

    /**
     * Remplace une journée. Le changement se répercute sur la ligne du technicien,
     * ce qui fait tout recalculer.
     */
    fun modifierJournee(techId: String, index: Int, j: Journee) {
        val i = techniciens.indexOfFirst { it.id == techId }
        // index must be within journees, or the read throws. An identical day changes nothing and
        // shows no closure message.
        if (i >= 0 && techniciens[i].journees[index] != j) {
            // The closure is checked only when there is a real change to refuse.
            if (estCloture(techniciens[i])) {
                message = "Ce mois est clôturé : rouvrez-le pour le modifier"
                return
            }
            techniciens[i] = techniciens[i].avecJournee(index, j)
            valides.remove(techId) // une modification invalide le mois
        }
    }

    /** Valide un mois, ou l'invalide si déjà validé. Déclenche le tampon. */
    fun basculerValidation(techId: String) {
        // An unknown id is ignored without a message.
        val t = technicien(techId) ?: return
        // In a closed month, the validation can be neither given nor removed.
        if (estCloture(t)) {
            message = "Ce mois est clôturé : rouvrez-le pour le modifier"
            return
        }
        if (estValide(techId)) {
            valides.remove(techId)
            message = "Mois rouvert"
        } else {
            valides[techId] = true
            // The text is set before the counter changes, so whatever reacts to tampon reads the
            // matching text.
            texteTampon = "VALIDÉ"
            tampon++
        }
    }

    companion object {
        /** Les trois agences connues, modèle par défaut avant tout import. */
        val AGENCES_PAR_DEFAUT = listOf(
            Agence("saint-romain", "Saint Romain"),
            Agence("lyon", "Lyon"),
            Agence("marseille", "Marseille"),
        )
    }
}
