package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Journee

/**
 * Tuile d'activité : pastille de couleur, titre et sous-titre.
 * Une tuile active est teintée et bordée de sa couleur.
 */
@Composable
private fun Tuile(
    titre: String, sousTitre: String, couleur: Color?, actif: Boolean, utilisable: Boolean,
    modifier: Modifier, onClick: () -> Unit
) {
    val p = localPalette.current
    val forme = RoundedCornerShape(16.dp)
    val (surv, survole) = survol()
    // With no colour, the chip, the active tint and the border all fall back to the palette's
    // muted colour.
    val teinte = couleur ?: p.discret
    Column(
        modifier
            .clip(forme)
            .background(
                when {
                    // Active wins over hover, so a selected tile keeps its own colour at 18%
                    // opacity even when the pointer is over it.
                    actif -> teinte.copy(alpha = 0.18f)
                    // The hover highlight is shown only when the tile can be clicked, matching the
                    // enabled flag passed to clickable.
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
        Text(
            titre,
            color = if (utilisable) p.encre else p.discret,
            fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // On an active tile the subtitle is replaced by the confirmation text, drawn in the tile
        // colour.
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
    val p = localPalette.current
    // Activities appear in the declaration order of the enum entries.
    val activites = Activite.entries.filter { it.groupe == g }
    // Les majorations ne comptent pas dans le sous-total.
    val sousTotal = activites
        .filter { it != Activite.MAJ_75 && it != Activite.MAJ_100 }
        .sumOf { j[it] }
    Panneau(modifier) {
        // The subtotal computed here is passed on, so the majorations stay excluded from it.
        PanneauGroupe(g, sousTotal, activites, p, j, cloture, onChange)
    }
}
