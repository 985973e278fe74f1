package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.util.h
import java.util.Locale

/* --- Panneau d'un groupe --- */
@Composable
private fun PanneauGroupe(
    g: Activite.Groupe, j: Journee, cloture: Boolean, modifier: Modifier,
    onChange: (Journee) -> Unit
) {
    val p = palette()
    val activites = Activite.entries.filter { it.groupe == g }
    val sousTotal = activites.sumOf { j[it] }
    Panneau(modifier) {
        // The subtotal appears in the title only when it is above zero.
        TitrePanneau(g.libelle, if (sousTotal > 0) "${h(sousTotal)} h" else null)
        for (a in activites) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(RoundedCornerShape(3.dp)).background(p.de(a)))
                Text(
                    a.libelle, modifier = Modifier.weight(1f), fontSize = 14.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    color = if (a == Activite.MAJ_75 || a == Activite.MAJ_100) p.discret else p.encre
                )
                // Each edit passes a new Journee built by avec. Once the day is closed (cloture),
                // the field is disabled.
                Stepper(j[a], actif = !cloture, onChange = { onChange(j.avec(a, it)) })
            }
        }
    }
}

/* --- Stepper --- */
@Composable
private fun Stepper(valeur: Double, actif: Boolean = true, onChange: (Double) -> Unit) {
    // Champ central en saisie directe, validé sur « OK » du clavier ou à la perte du focus.
    var texte by remember(valeur) { mutableStateOf(if (valeur == 0.0) "" else "%.2f".format(Locale.FRANCE, valeur)) }
    // Runs on keyboard "OK" and on focus loss, so a value typed then left without "OK" is still
    // submitted.
    fun valider() {
        // Text is shown with a French comma, so the comma is swapped for a dot before parsing,
        // e.g. "1,50" becomes 1.5.
        val v = texte.replace(',', '.').toDoubleOrNull()
        // An unparsable or empty entry calls nothing and restores the last value: "" for 0.0,
        // otherwise two decimals, e.g. 1.5 shows as "1,50".
        if (v != null) onChange(v) else texte = if (valeur == 0.0) "" else "%.2f".format(Locale.FRANCE, valeur)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            value = texte,
            enabled = actif,
            singleLine = true,
            keyboardActions = KeyboardActions(onDone = { valider() }),
            modifier = Modifier.onFocusChanged { if (!it.isFocused) valider() },
            onValueChange = { texte = it }
        )
    }
}
