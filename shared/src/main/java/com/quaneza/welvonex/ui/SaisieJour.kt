/*
 * Builds the Compose screens for viewing and editing one technician's day: a popup card wraps a
 * scrollable day sheet that shows a summary, quick-fill tiles and per-group hour steppers. Every
 * edit builds a new Journee with vide and avec and passes it to PointageState.modifierJournee with
 * the technician id and day index. Nothing here keeps its own copy of the day beyond short-lived
 * text and dialog flags. Navigation works only by writing state.jourOuvert: chips, arrows and
 * neighbour buttons set it to another index, and the close controls set it to null. When the month
 * is closed (estCloture), the tiles and steppers are disabled and the reset button is hidden.
 */
package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.calcul.Anomalie
import com.quaneza.welvonex.calcul.MoteurPointage
import com.quaneza.welvonex.calcul.Niveau
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.util.h
import com.quaneza.welvonex.util.parseHeures
import kotlin.math.max

/**
 * Lays out the sheet for day index of the technician and draws nothing if techId is unknown. index
 * is read straight from tech.journees, so it must be a valid position there.
 */
@Composable
fun FicheJour(state: PointageState, techId: String, index: Int, large: Boolean) {
    val p = LocalPalette.current
    val tech = state.technicien(techId) ?: return
    val j = tech.journees[index]
    val fiche = state.fiche(tech)

    // référence jour normal : premier jour avec des heures normales, sinon 7h
    val typeRef = tech.journees.firstOrNull { it.normales > 0 }
    // The technician's day-type rule applies only when this day has no normales of its own. For
    // example, a weekend day with 0 in a month whose first worked day has 7.5 gives 7.5, while a
    // day with 6 keeps 6.
    val journeeType = if (j.normales > 0) j.normales else (typeRef?.normales ?: 7.0)
    val cloture = state.estCloture(tech)
    // Last valid index, used as the upper bound by every navigation control below.
    val dernier = tech.journees.lastIndex

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // ── Navigation jours : le groupe de 7 jours contenant le jour ouvert, borné aux jours du tech ──
        val debutSemaine = (index / 7) * 7
        val finSemaine = minOf(debutSemaine + 7, tech.journees.size)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrows step one day and can cross into the next block, which then redraws around
            // the new index. At the first or last day they do nothing (see ficheJourAller).
            Bouton("‹") { ficheJourPrecedent(index, state, dernier) }
            for (k in debutSemaine until finSemaine) {
                val selected = k == index
                // Chips share the row width equally through weight; the chip for the current index
                // is drawn as selected, and tapping any chip opens that day.
                PuceJour(
                    tech.journees[k],
                    selected,
                    large,
                    Modifier.weight(1f),
                ) { state.jourOuvert = k }
            }
            Bouton("›") { ficheJourSuivant(index, state, dernier) }
        }

        val alertesDuJour = fiche.anomalies.filter { it.jour == index }
        // Each slot is a lambda taking a Modifier, so the same content can be placed in either
        // layout below with different sizing.
        val resume: @Composable (Modifier) -> Unit = { m ->
            ResumeJour(
                state,
                techId,
                index,
                j,
                alertesDuJour,
                cloture,
                m,
            )
        }
        val rapide: @Composable (Modifier) -> Unit = { m ->
            ficheJourPanneau(cloture, large, j, journeeType, p, state, techId, index, m)
        }
        val detail: @Composable (Modifier) -> Unit = { m ->
            ficheJourDetail(
                large,
                j,
                cloture,
                state = state,
                techId = techId,
                index = index,
                m = m,
            )
        }
        // In the wide layout the detail gets weight 1.35 against 1 for the left column, about 57%
        // of the row (1.35 / 2.35).
        if (large) {
            // deux colonnes : résumé et marquages à gauche, détail à droite
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    resume(Modifier.fillMaxWidth())
                    rapide(Modifier.fillMaxWidth())
                }
                detail(Modifier.weight(1.35f))
            }
        } else {
            // une seule colonne empilée
            resume(Modifier.fillMaxWidth())
            rapide(Modifier.fillMaxWidth())
            detail(Modifier.fillMaxWidth())
        }

        // ── Navigation ──
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Neighbour buttons appear only when that day exists and are labelled with its long
            // date, so the first day shows no left button and the last shows no right one.
            if (index > 0) {
                Bouton("‹ " + tech.journees[index - 1].date.long()) { state.jourOuvert = index - 1 }
            }
            Spacer(Modifier.weight(1f))
            if (index < dernier) {
                Bouton(tech.journees[index + 1].date.long() + " ›") { state.jourOuvert = index + 1 }
            }
            // Clearing jourOuvert closes the sheet.
            Bouton("Fermer", principal = true) { state.jourOuvert = null }
        }
    }
}

// The popup card that shows one technician's day sheet. It draws the header, the close
// control and the day details, and closes the popup on Escape or on the close control.
@Composable
fun PopupJour(state: PointageState, techId: String, index: Int, large: Boolean, hauteurMax: Dp) {
    // Like FicheJour, draws nothing when the technician is not found.
    val palette = LocalPalette.current
    val tech = state.technicien(techId) ?: return
    val fiche = state.fiche(tech)
    val focusRequester = remember { FocusRequester() }
    // Requests focus once when the popup enters the composition, so Escape reaches
    // onPreviewKeyEvent without a prior click. runCatching drops the exception requestFocus raises
    // if the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Corners are rounded only in the wide layout; the narrow layout fills the screen with square
    // corners.
    val forme = RoundedCornerShape(if (large) 28.dp else 0.dp)
    // Modifier order matters here: the shadow is drawn before clip so it is not cut off, and
    // focusRequester precedes focusable so the request targets this node.
    Column(
        Modifier
            .let {
                // The 56 dp removed from hauteurMax is the 28 dp padding above and below, so card
                // plus padding fits it: hauteurMax 800 dp caps the card at 744 dp.
                if (large) it.padding(28.dp).widthIn(max = 1200.dp).fillMaxWidth().heightIn(max = hauteurMax - 56.dp)
                else it.fillMaxSize()
            }
            .shadow(40.dp, forme, ambientColor = Color.Black.copy(alpha = .35f), spotColor = Color.Black.copy(alpha = .35f))
            .clip(forme)
            .background(palette.fond)
            .border(1.dp, palette.refletHaut.copy(alpha = .5f), forme)
            // Swallows clicks so they don't reach what lies behind the popup.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { state.jourOuvert = null; true } else false
            }
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(palette.surface.copy(alpha = .7f))
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Avatar and name come from the computed fiche rather than from the technician record.
            Avatar(fiche.nom, 38.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    fiche.nom,
                    color = palette.encre,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Etiquette("Fiche du jour · ${tech.mois.libelle}")
            }
            // The pair is a modifier to attach to the control and a flag that switches its colours
            // while it is true.
            val (surv, survole) = survol()
            // A 36 dp round close control that takes the critical tint while its flag is set;
            // clicking it clears jourOuvert like Escape does.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (survole) palette.critiqueDoux else palette.creux)
                    .then(surv)
                    .clickable { state.jourOuvert = null },
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = if (survole) palette.critique else palette.encre, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // A 1 dp rule separating the fixed header from the scrolling body.
        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.trait))
        // The body takes the remaining height and scrolls on its own, so the header stays visible;
        // in the wide layout this happens inside the height cap set above.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            FicheJour(state, techId, index, large)
        }
    }
}

/**
 * Summary panel of one day: status pill, date, counted hours against planned hours, stacked bar,
 * per-activity chips, the day's alerts and the reset action.
 */
@Composable
private fun ResumeJour(
    state: PointageState, techId: String, index: Int,
    j: Journee, alertes: List<Anomalie>, cloture: Boolean, modifier: Modifier,
) {
    val p = LocalPalette.current
    // The big figure comes from the engine's heuresComptees, while the bar and chips come from
    // segmentsJour, so the two are computed separately.
    val total = state.moteur.heuresComptees(j)
    val segments = segmentsJour(j, p)
    Panneau(modifier, padding = 20.dp) {
        // Titre
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Etiquette("Journée", Modifier.weight(1f))
            // The first matching case wins: a closed month shows "Mois clôturé" even for an
            // entered day, and an entered Saturday shows "✓ Saisie" rather than "Week-end".
            when {
                cloture -> Pastille("Mois clôturé", p.okDoux, p.ok)
                j.estSaisie -> Pastille("✓ Saisie", p.okDoux, p.ok)
                j.date.estWeekEnd -> Pastille("Week-end", p.creux, p.discret)
                else -> Pastille("À saisir", p.alerteDoux, p.alerte)
            }
        }
        // Capitalises only the first letter of the long date.
        Text(j.date.long().replaceFirstChar { it.uppercaseChar() }, color = p.encre, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp)

        // Cumul
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(h(total), color = p.encre, fontSize = 46.sp, fontWeight = FontWeight.Bold, fontFamily = Typo.chiffres, letterSpacing = (-1.5).sp)
            Text("h comptées · prévu ${h(j.normales)} h", color = p.discret, fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 10.dp))
        }
        val somme = segments.sumOf { it.third }
        // The bar is scaled to whichever is larger, the hours entered or the planned hours. With
        // normales 7 and segments summing 5, each segment takes its hours over 7 and a 2/7 gap
        // remains. With 9 hours the scale is 9 and the bar is full. The 0.01 floor keeps the
        // division defined when both are 0.
        val echelle = max(somme, max(j.normales, 0.01))

        // Barre empilée
        Row(
            Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp)).background(p.creux)
        ) {
            // Every weight is positive because segmentsJour keeps only activities with hours above
            // 0.
            segments.forEach { (_, c, heures) -> Box(Modifier.weight((heures / echelle).toFloat()).fillMaxHeight().background(c)) }
            val reste = 1.0 - somme / echelle
            // Compose rejects a weight of zero or less, so the gap is added only when it is
            // visibly positive; when the hours reach or pass the planned hours, reste is 0 or
            // negative and nothing is added.
            if (reste > 0.001) Spacer(Modifier.weight(reste.toFloat()))
        }
        // No segments covers two cases: a day whose hours are not counted (route only), and a day never
        // entered. The message tells them apart.
        if (segments.isEmpty()) {
            Text(if (j.estSaisie) "aucune heure travaillée" else "jour pas encore saisi",
                color = p.discret, fontSize = 12.sp)
        } else FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Draws one chip per segment inside the FlowRow's scope, wrapping to new lines as
            // needed.
            resumeJourSegments(segments, p, this)
        }

        // Alertes
        if (alertes.isEmpty()) {
            Text("Aucune anomalie.", color = p.discret, fontSize = 12.sp)
        } else {
            // Each alert row is tinted with its level colour at 12% opacity over a rounded box.
            alertes.forEach { a ->
                val deco = p.de(a.niveau)
                Box(Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(deco.copy(alpha = 0.12f))
                ) {
                    // Only Niveau.CRITIQUE is prefixed "Erreur"; every other level reads
                    // "Vérifier", followed by the type title and the detail.
                    Text(
                        (if (a.niveau == Niveau.CRITIQUE) "Erreur : " else "Vérifier : ") + a.type.titre + " — " + a.detail,
                        color = deco,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
        }

        // The dialog flag is remembered in this composition only; it opens the confirmation
        // and never clears data by itself. The button shows only on an entered day of an open month.
        var raz by remember { mutableStateOf(false) }
        if (j.estSaisie && !cloture) Bouton("Réinitialiser ce jour") { raz = true }
        if (raz) {
            // Confirming replaces the whole day with j.vide() through modifierJournee and closes
            // the dialog. Dismissing or cancelling only closes it.
            AlertDialog(
                onDismissRequest = { raz = false },
                title = { Text("Réinitialiser ce jour ?") },
                text = { Text("Toutes les heures de ce jour seront effacées. Action irréversible.") },
                confirmButton = {
                    TextButton(onClick = { state.modifierJournee(techId, index, j.vide()); raz = false })
                        { Text("Réinitialiser") }
                },
                dismissButton = { TextButton(onClick = { raz = false }) { Text("Annuler") } },
            )
        }
    }
}

/** Parts de la journée : une par activité comptée (libellé court, couleur, heures), dans l'ordre des heures à payer. */
private fun segmentsJour(j: Journee, p: Palette): List<Triple<String, Color, Double>> =
    MoteurPointage.HEURES_A_PAYER.filter { j[it] > 0 }.map { Triple(it.court, p.de(it), j[it]) }

/**
 * Compact chip for one day in the navigation strip, showing its day label and its paid hours.
 */
@Composable
private fun PuceJour(j: Journee, selection: Boolean, large: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val p = LocalPalette.current
    val forme = RoundedCornerShape(16.dp)
    val (surv, survole) = survol()
    // Une journée sélectionnée prend la couleur d'accent ; sinon, survolée, l'accent doux.
    val fond = when {
        // Selection wins over hover, so hovering the open day keeps the accent colour.
        selection -> p.accent
        survole -> p.accentDoux
        else -> p.creux
    }
    // clip comes before background and clickable so both the fill and the click feedback follow
    // the rounded shape.
    val modif = modifier.clip(forme).background(fond).then(surv).clickable(onClick = onClick)
    Column(
        modif.padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val encre = if (selection) p.surAccent else p.encre
        // jourSemaine is used as an index into DateJour.JOURS_COURTS, giving the short weekday
        // name and the day number in the wide layout and only the number otherwise.
        val jour = if (large) DateJour.JOURS_COURTS[j.date.jourSemaine] + " " + j.date.jour
                   else j.date.jour.toString()
        Text(jour, color = if (selection) p.surAccent.copy(alpha = 0.85f) else p.discret,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        val heures = if (j.estSaisie)
            // An entered day shows the sum of every HEURES_A_PAYER activity, which is 0 for an
            // entered day without paid hours; a day not yet entered shows "—".
            h(MoteurPointage.HEURES_A_PAYER.sumOf { j[it] }) else "—"
        Text(heures, color = encre, fontSize = if (large) 17.sp else 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = Typo.chiffres)
    }
}

/**
 * Tuile d'activité : pastille de couleur, titre et sous-titre.
 * Une tuile active est teintée et bordée de sa couleur.
 */
@Composable
private fun Tuile(
    titre: String, sousTitre: String, couleur: Color?, actif: Boolean, utilisable: Boolean,
    modifier: Modifier, onClick: () -> Unit
) {
    // Shared tile used by the quick-entry grid; it does not change the day itself and only reports
    // clicks through onClick.
    val p = LocalPalette.current
    val forme = RoundedCornerShape(16.dp)
    val (surv, survole) = survol()
    // A null colour falls back to the muted ink, as for the "Effacer" tile.
    val teinte = couleur ?: p.discret
    Column(
        modifier
            .clip(forme)
            .background(
                when {
                    // Active wins over hover, and hover tints only a usable tile, so disabled
                    // tiles never react to the pointer.
                    actif -> teinte.copy(alpha = 0.18f)
                    survole && utilisable -> p.accentDoux
                    else -> p.creux
                }
            )
            .border(if (actif) 2.dp else 1.dp, if (actif) teinte else p.trait, forme)
            .then(surv)
            .clickable(enabled = utilisable, onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier
                .size(22.dp, 6.dp)
                .clip(CircleShape)
                .background(teinte)
        )
        // The title is dimmed when the tile cannot be used.
        Text(
            titre,
            color = if (utilisable) p.encre else p.discret,
            fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // An active tile replaces its subtitle with "✓ appliqué" in its own colour.
        Text(
            if (actif) "✓ appliqué" else sousTitre,
            color = if (actif) teinte else p.discret,
            fontSize = 12.sp, maxLines = 1
        )
    }
}

/** Panneau d'un groupe d'activités, avec son sous-total. */
@Composable
private fun PanneauGroupe(
    g: Activite.Groupe,
    j: Journee,
    cloture: Boolean,
    modifier: Modifier,
    onChange: (Journee) -> Unit
) {
    // Collects this group's activities in enum order and computes the subtotal shown in the panel
    // title.
    val p = LocalPalette.current
    val activites = Activite.entries.filter { it.groupe == g }
    // Les majorations ne comptent pas dans le sous-total.
    val sousTotal = activites
        .filter { it != Activite.MAJ_75 && it != Activite.MAJ_100 }
        .sumOf { j[it] }
    Panneau(modifier) {
        // Calls the overload below, which takes the precomputed subtotal and activity list.
        PanneauGroupe(g, sousTotal, activites, p, j, cloture, onChange)
    }
}

/* --- Panneau d'un groupe --- */
// Contenu du panneau : le titre avec le sous-total reçu, puis une ligne par activité.
@Composable
private fun PanneauGroupe(
    g: Activite.Groupe, sousTotal: Double, activites: List<Activite>, p: Palette, j: Journee, cloture: Boolean,
    onChange: (Journee) -> Unit
) {
    // The subtotal badge is hidden while the group totals 0 hours.
    TitrePanneau(g.libelle, if (sousTotal > 0) "${h(sousTotal)} h" else null)
    for (a in activites) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 9 dp square in the activity's palette colour, matching the bar segments and chips
            // of the summary.
            Box(Modifier.size(9.dp).clip(RoundedCornerShape(3.dp)).background(p.de(a)))
            // Majorations are drawn in the muted colour, in line with their exclusion from the
            // subtotal.
            Text(
                a.libelle, modifier = Modifier.weight(1f), fontSize = 14.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = if (a == Activite.MAJ_75 || a == Activite.MAJ_100) p.discret else p.encre
            )
            // Each change replaces only this activity's value with avec and passes the whole new
            // day up. The stepper is disabled in a closed month.
            Stepper(j[a], actif = !cloture, onChange = { onChange(j.avec(a, it)) })
        }
    }
}

/* --- Stepper --- */
// Numeric input row: a minus button, an editable value field and a plus button,
// stepping by a quarter unit.
@Composable
private fun Stepper(valeur: Double, actif: Boolean = true, onChange: (Double) -> Unit) {
    // The buttons change the value at once, while the text field commits only on validation; both
    // report through onChange and never store the value themselves.
    val p = LocalPalette.current
    val forme = RoundedCornerShape(10.dp)
    // Le champ n'applique pas `valeur` à chaque frappe : l'application est différée
    // à la validation (perte du focus / Entrée), via `valider`.
    var texte by remember { mutableStateOf("") }
    // Tracks focus both to block the resync effect while typing and to detect the focus loss that
    // commits the text.
    var focused by remember { mutableStateOf(false) }

    // Texte illisible : on réaffiche la valeur courante ; sinon on ne notifie que si elle change.
    fun valider() {
        // Parses the text, for example "8h30" giving 8.5.
        val v = parseHeures(texte)
        if (v != null) {
            // Skips onChange when the parsed value equals the current one, for example typing "8"
            // over 8.0.
            if (v != valeur) onChange(v)
        } else {
            // Puts the text back to the current value, or to empty when that value is 0, so the
            // field never keeps text it could not read.
            texte = if (valeur == 0.0) "" else h(valeur)
        }
    }

    // Resynchro depuis l'extérieur, uniquement quand l'utilisateur ne tape pas.
    LaunchedEffect(valeur, focused) {
        // Example: clicking plus while the field is not focused turns 7.5 into 7.75 and the text
        // follows. While the user is typing, outside changes wait until focus leaves.
        if (!focused) texte = if (valeur == 0.0) "" else h(valeur)
    }

    Row(
        modifier = Modifier
            .clip(forme)
            .border(1.dp, p.trait, forme),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Steps down from the current value, not from uncommitted text, with a floor of 0: 8 gives
        // 7.75 and 0.1 gives 0.0.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(p.creux)
                .clickable(enabled = actif) { onChange((valeur - 0.25).coerceAtLeast(0.0)) },
            contentAlignment = Alignment.Center
        ) {
            Text("−", fontSize = 17.sp, color = p.encre, fontWeight = FontWeight.SemiBold)
        }
        Box(
            modifier = Modifier.width(56.dp).height(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The grey "0" is drawn underneath the field while the text is empty, because Box
            // stacks its children.
            if (texte.isEmpty()) {
                Text("0", fontSize = 14.sp, color = p.discret, fontFamily = Typo.chiffres)
            }
            // Typed text is committed only when focus leaves or Done is pressed, so each keystroke
            // does not reach onChange. A comma is read as the decimal point ("1,5" gives 1.5).
            // "8h30" gives 8.5, empty text gives 0, and text that does not parse keeps the value.
            BasicTextField(
                value = texte,
                onValueChange = { texte = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged {
                        // Validates only on a real focus loss (focused, then not); the first focus event,
                        // which reports unfocused, does nothing. It runs before `focused` is cleared so
                        // the effect above resyncs the text afterwards.
                        if (focused && !it.isFocused) valider()
                        focused = it.isFocused
                    },
                enabled = actif,
                textStyle = TextStyle(
                    color = p.encre,
                    fontSize = 14.sp,
                    fontFamily = Typo.chiffres,
                    textAlign = TextAlign.Center
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { valider() }),
                singleLine = true,
                cursorBrush = SolidColor(p.accent)
            )
        }
        // Same step with a ceiling of 20: 19.9 gives 20.0. When actif is false, both buttons and the
        // field ignore input.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(p.creux)
                .clickable(enabled = actif) { onChange((valeur + 0.25).coerceAtMost(20.0)) },
            contentAlignment = Alignment.Center
        ) {
            Text("+", fontSize = 17.sp, color = p.encre, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Saisie rapide d'une journée par un clic. */
@Composable
private fun ColumnScope.ficheJourPanneauContenu(
    cloture: Boolean,
    large: Boolean,
    j: Journee,
    journeeType: Double,
    p: Palette,
    state: PointageState,
    techId: String,
    index: Int,
) {
    // Every tile writes through this single path to the shared state.
    fun maj(nouvelle: Journee) {
        state.modifierJournee(techId, index, nouvelle)
    }
    // In a closed month the subtitle reads "lecture seule" and every tile below is unusable.
    TitrePanneau("Saisie rapide", if (cloture) "lecture seule" else "un clic remplit la journée")
    // Tiles are stored as lambdas taking a Modifier so GrilleFixe can size and place them.
    val tuiles = buildList<@Composable (Modifier) -> Unit> {
        // "Journée type" is an empty day holding only PRESENCE at journeeType. It is active only
        // when the day equals it exactly, so a 7 h presence plus any other hours is not active.
        val travail = j.vide().avec(Activite.PRESENCE, journeeType)
        add { m ->
            Tuile(
                titre = "Journée type", sousTitre = "${h(journeeType)} h", couleur = p.travail,
                actif = j == travail, utilisable = !cloture, modifier = m, onClick = { maj(travail) },
            )
        }
        // Each of these five tiles fills the whole journeeType with a single activity and clears
        // the rest of the day.
        for (a in listOf(Activite.RECUP, Activite.CP, Activite.RTT, Activite.FERIE, Activite.MALADIE)) {
            val cible = j.vide().avec(a, journeeType)
            add { m ->
                Tuile(
                    titre = a.court, sousTitre = "${h(journeeType)} h", couleur = p.de(a),
                    actif = j == cible, utilisable = !cloture, modifier = m, onClick = { maj(cible) },
                )
            }
        }
        // "Effacer" is never shown as active and can be used only on an entered day of an open
        // month.
        add { m ->
            Tuile(
                titre = "Effacer", sousTitre = "vider le jour", couleur = null, actif = false,
                utilisable = !cloture && j.estSaisie, modifier = m, onClick = { maj(j.vide()) },
            )
        }
    }
    // The grid always holds seven tiles: two rows of 4 and 3 in the wide layout, and three rows of
    // 3, 3 and 1 in the narrow one.
    GrilleFixe(colonnes = if (large) 4 else 3, elements = tuiles, Modifier, 8.dp)
}

// Panneau principal de la fiche du jour.
@Composable
private fun ficheJourPanneau(
    cloture: Boolean,
    large: Boolean,
    j: Journee,
    journeeType: Double,
    p: Palette,
    state: PointageState,
    techId: String,
    index: Int,
    m: Modifier,
) {
    // Wraps the quick-entry content in the standard panel, sized by the modifier from the caller's
    // layout.
    Panneau(m) {
        ficheJourPanneauContenu(cloture, large, j, journeeType, p, state, techId, index)
    }
}

/**
 * Binds one activity group's panel to the shared state for this technician and day.
 */
@Composable
private fun FicheJourGroupePanneau(
    g: Activite.Groupe,
    j: Journee,
    cloture: Boolean,
    state: PointageState,
    techId: String,
    index: Int,
    mm: Modifier,
) {
    // Rappel mémorisé tant que l'état, le technicien et l'index restent les mêmes.
    val onChange = remember(state, techId, index) {
        { jj: Journee -> state.modifierJournee(techId, index, jj) }
    }
    // The remembered callback gives the panel the same lambda across recompositions while its keys
    // stay unchanged.
    PanneauGroupe(g, j, cloture, mm, onChange)
}

// ---------------------------------------------------------------------------
// Détail des heures — un panneau par groupe d'activité, 1 colonne en
// affichage étroit, 2 colonnes en affichage large.
// ---------------------------------------------------------------------------

@Composable
private fun ficheJourDetail(
    large: Boolean,
    j: Journee,
    cloture: Boolean,
    state: PointageState,
    techId: String,
    index: Int,
    m: Modifier,
) {
    // Column holding the "Détail des heures" label above the grid of group panels.
    Column(m, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Etiquette("Détail des heures")
        // Two columns in the wide layout, one in the narrow layout.
        val n = if (large) 2 else 1
        // One panel per Activite.Groupe entry, in enum order, each with its own steppers and
        // subtotal.
        GrilleFixe(
            n,
            Activite.Groupe.entries.map { g ->
                @Composable { mm: Modifier ->
                    FicheJourGroupePanneau(g, j, cloture, state, techId, index, mm)
                }
            },
        )
    }
}

/** Ouvre le jour [cible] s'il existe : hors de 0..dernier, le jour ouvert ne change pas. */
private fun ficheJourAller(state: PointageState, dernier: Int, cible: Int) {
    if (cible in 0..dernier) state.jourOuvert = cible
}

/**
 * At the first day index - 1 is -1, so nothing changes.
 */
private fun ficheJourPrecedent(index: Int, state: PointageState, dernier: Int) =
    ficheJourAller(state, dernier, index - 1)

/**
 * At the last day index + 1 is past dernier, so nothing changes.
 */
private fun ficheJourSuivant(index: Int, state: PointageState, dernier: Int) =
    ficheJourAller(state, dernier, index + 1)

@Composable
private fun resumeJourSegments(
    segments: List<Triple<String, Color, Double>>,
    p: Palette,
    scope: FlowRowScope,
) {
    // Runs inside the FlowRow's scope so each chip is placed as a child of that row. Each chip
    // shows the short label and hours on the muted background, with the segment's own colour as
    // the last argument.
    with(scope) {
        // An empty segment list draws no chip.
        segments.forEach { (l, c, heures) ->
            Pastille(
                "$l ${h(heures)} h",
                p.creux, p.encre, c,
            )
        }
    }
}
