package com.quaneza.welvonex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FicheJour(state: PointageState, techId: String, index: Int, large: Boolean) {
    val p = LocalPalette.current
    val tech = state.technicien(techId) ?: return
    // index must lie within journees, or this throws.
    val j = tech.journees[index]
    val fiche = state.fiche(tech)

    // référence jour normal : premier jour avec des heures normales, sinon 7h
    val typeRef = tech.journees.firstOrNull { it.normales > 0 }
    // The day's own normal hours win; otherwise the first day with normal hours; otherwise 7.0.
    // E.g. 0, 0, 8 gives 8.0 for the first day.
    val journeeType = if (j.normales > 0) j.normales else (typeRef?.normales ?: 7.0)
    val cloture = state.estCloture(tech)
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
            // The arrows can leave the shown group; the row then redraws around the new day. The
            // bounds check keeps jourOuvert within 0..dernier.
            Bouton("‹") { if (index > 0) state.jourOuvert = index - 1 }
            for (k in debutSemaine until finSemaine) {
                val selected = k == index
                PuceJour(
                    tech.journees[k],
                    selected,
                    large,
                    Modifier.weight(1f),
                ) { state.jourOuvert = k }
            }
            Bouton("›") { if (index < dernier) state.jourOuvert = index + 1 }
        }

        // Anomalies are matched by day position, not by date.
        val alertesDuJour = fiche.anomalies.filter { it.jour == index }
        val resume: @Composable (Modifier) -> Unit = { m ->
            CarteJour(
                state,
                j,
                alertesDuJour,
                cloture,
                m,
            )
        }
        val rapide: @Composable (Modifier) -> Unit = { m ->
            Marquages(cloture, large, j, journeeType, p, state, techId, index, m)
        }
        val detail: @Composable (Modifier) -> Unit = { m ->
            HistoriqueRetards(
                j,
                cloture,
                state = state,
                techId = techId,
                index = index,
                modifier = m,
            )
        }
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
                // Weights 1 and 1.35 give the detail column about 57% of the width.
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
            // Unlike the arrows, these buttons are hidden at either end rather than doing nothing.
            if (index > 0) {
                Bouton("‹ " + tech.journees[index - 1].date.long()) { state.jourOuvert = index - 1 }
            }
            Spacer(Modifier.weight(1f))
            if (index < dernier) {
                Bouton(tech.journees[index + 1].date.long() + " ›") { state.jourOuvert = index + 1 }
            }
            Bouton("Fermer", primary = true) { state.jourOuvert = null }
        }
    }
}
