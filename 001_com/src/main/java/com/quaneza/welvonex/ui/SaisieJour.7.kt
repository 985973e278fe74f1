package com.quaneza.welvonex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.util.h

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
    Panneau(m) {
        ficheJourPanneauContenu(cloture, large, j, journeeType, p, state, techId, index)
    }
}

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
        { jj: Journee -> ficheJourMaj(state, techId, index, jj) }
    }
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
    Column(m, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Etiquette("Détail des heures")
        val n = if (large) 2 else 1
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

/**
 * No bounds check is done here. From index 0 the target is -1, and dernier is passed along so
 * ficheJourAller gets the last index.
 */
private fun ficheJourPrecedent(index: Int, state: PointageState, dernier: Int) =
    ficheJourAller(state, dernier, index - 1)

private fun ficheJourSuivant(index: Int, state: PointageState, dernier: Int) =
    ficheJourAller(state, dernier, index + 1)

@Composable
private fun resumeJourSegments(
    segments: List<Triple<String, Color, Double>>,
    p: Palette,
    scope: FlowRowScope,
) {
    with(scope) {
        // Inside the lambda, h is the hours value. h(h) still calls the imported h, because a
        // Double cannot be invoked. An empty segment list draws no chip.
        segments.forEach { (l, c, h) ->
            Pastille(
                "$l ${h(h)} h",
                p.Creux, p.Encre, c,
            )
        }
    }
}
