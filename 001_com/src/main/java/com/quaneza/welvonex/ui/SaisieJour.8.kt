package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.calcul.Anomalie
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.util.h
import kotlin.math.max

@Composable
private fun ColumnScope.ResumeJourPanneau(
    j: Journee,
    p: Palette,
    segments: List<Triple<String, Color, Double>>,
    alertes: List<Anomalie>,
    cloture: Boolean,
    total: Double
) {
    // Titre
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Weight 1 pushes the badge to the right edge.
        Etiquette("Journée", Modifier.weight(1f))
        // Order decides priority: a closed month wins over an entered day, and weekend shows only
        // when nothing is entered.
        when {
            cloture -> Pastille("Mois clôturé", p.okDoux, p.ok)
            j.estSaisie -> Pastille("✓ Saisie", p.okDoux, p.ok)
            j.date.estWeekEnd -> Pastille("Week-end", p.creux, p.discret)
            else -> Pastille("À saisir", p.alerteDoux, p.alerte)
        }
    }
    // Only the first letter is capitalised.
    Text(j.date.long_().replaceFirstChar { it.uppercaseChar() }, color = p.encre, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp)

    // Cumul
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(h(total), color = p.encre, fontSize = 46.sp, fontWeight = FontWeight.Bold, fontFamily = Typo.chiffres, letterSpacing = (-1.5).sp)
        Text("h comptées · prévu ${h(j.normales)} h", color = p.discret, fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 10.dp))
    }
    val somme = segments.sumOf { it.third }
    // Scale is the larger of the entered sum and the planned hours, floored at 0.01 so the
    // division never hits zero. Example: planned 7, segments 3 + 2: scale 7, bar fills 5/7. With 9
    // entered, scale 9 and the bar is full.
    val echelle = max(somme, max(j.normales, 0.01))

    // Barre empilée
    Row(
        Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp)).background(p.creux)
    ) {
        segments.forEach { (_, c, heures) -> Box(Modifier.weight((heures / echelle).toFloat()).fillMaxHeight().background(c)) }
        // Unfilled share of the bar. It is 2/7 in the example above and 0 when entries exceed the
        // plan.
        val reste = 1.0 - somme / echelle
        // Compose weights must be positive, so a negligible or zero remainder gets no spacer.
        if (reste > 0.001) Spacer(Modifier.weight(reste.toFloat()))
    }
    if (segments.isEmpty()) Text("Rien de saisi pour l'instant.", color = p.discret, fontSize = 13.sp)
    else FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        segments.forEach { (label, c, heures) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(c.copy(alpha = 0.10f)).padding(horizontal = 8.dp, vertical = 4.dp)) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(c))
                Text(label, color = p.encre, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                Text(h(heures), color = c, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Alertes
    alertes.forEach { a ->
        val deco = p.de(a.niveau)
        LigneAlerte(a.type.titre, a.detail, deco, Modifier.fillMaxWidth()) {}
    }

}
