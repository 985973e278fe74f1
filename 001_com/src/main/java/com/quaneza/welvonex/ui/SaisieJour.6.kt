package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.util.h
import com.quaneza.welvonex.util.parseHeures

@Composable
fun Stepper(valeur: Double, onChange: (Double) -> Unit) {
    Row(
        modifier = Modifier
            .clip(Formes.stepper)
            .border(1.dp, MaterielTheme.colorScheme.outline, Formes.stepper),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Le champ n'applique pas `valeur` à chaque frappe : l'application est différée
        // à la validation (perte du focus / Entrée), via `valider`.
        var texte by remember { mutableStateOf("") }
        var focused by remember { mutableStateOf(false) }

        // Texte illisible : on réaffiche la valeur courante ; sinon on ne notifie que si elle change.
        fun valider() {
            val v = parseHeures(texte)
            if (v != null) {
                // Notifies only when the parsed value differs, so retyping the same hours causes
                // no update.
                if (v != valeur) onChange(v)
            } else {
                // Zero is shown as an empty field, not as "0".
                texte = if (valeur == 0.0) "" else h(valeur)
            }
        }

        // Resynchro depuis l'extérieur, uniquement quand l'utilisateur ne tape pas.
        LaunchedEffect(valeur, focused) {
            // Keyed on both values: losing focus re-runs it, so the field shows the value actually
            // kept, or empty for 0.
            if (!focused) texte = if (valeur == 0.0) "" else h(valeur)
        }
        // Steps by a quarter hour with a floor of 0: 0.1 gives 0.0, never a negative.
        IconButton(onClick = { onChange((valeur - 0.25).coerceAtLeast(0.0)) }, Modifier.size(44.dp)) {
            Text("−", color = MaterielTheme.colorScheme.text, fontSize = 18.sp)
        }
        BasicTextField(
            value = texte,
            onValueChange = { texte = it },
            textStyle = TextStyle(
                color = MaterielTheme.colorScheme.text,
                fontFamily = JetBrainsMono,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { valider() }),
            cursorBrush = SolidColor(MaterielTheme.colorScheme.primary),
            modifier = Modifier.width(64.dp).padding(vertical = 10.dp).onFocusChanged {
                // Validates only on a real focus loss (focused, then not); the first focus event,
                // which reports unfocused, does nothing. It runs before `focused` is cleared so
                // the effect below resyncs the text afterwards.
                if (focused && !it.isFocused) valider()
                focused = it.isFocused
            }
        )
        // Same step with a ceiling of 20: 19.9 gives 20.0.
        IconButton(onClick = { onChange((valeur + 0.25).coerceAtMost(20.0)) }, Modifier.size(44.dp)) {
            Text("+", color = MaterielTheme.colorScheme.text, fontSize = 18.sp)
        }
    }
}

/** Saisie rapide d'une journée par un clic. */
@Composable
private fun ColumnScope.ficheJourPanneau(
    cloture: Boolean,
    large: Boolean,
    j: Journee,
    journeeType: Double,
    p: Palette,
    state: PointageState,
    techId: String,
    index: Int,
) {
    // Every tile writes through `modifierJournee` for this technician and day index.
    fun maj(nouvelle: Journee) {
        state.modifierJournee(techId, index, nouvelle)
    }
    TitrePanneau("Saisie rapide", if (cloture) "lecture seule" else "un clic remplit la journée")
    val tuiles = buildList<@Composable (Modifier) -> Unit> {
        // A tile is active only when the day equals exactly this target, so a day mixing other
        // activities lights no tile.
        val travail = j.vide().avec(Activite.PRESENCE, journeeType)
        add { m ->
            Tuile(
                titre = "Journée type", sousTitre = "${h(journeeType)} h", couleur = p.travail,
                actif = j == travail, utilisable = !cloture, modifier = m, onClick = { maj(travail) },
            )
        }
        // Seven tiles in all (journée type, these five, Effacer): two rows with 4 columns, three
        // rows with 3.
        for (a in listOf(Activite.RECUP, Activite.CP, Activite.RTT, Activite.FERIE, Activite.MALADIE)) {
            val cible = j.vide().avec(a, journeeType)
            add { m ->
                Tuile(
                    titre = a.court, sousTitre = "${h(journeeType)} h", couleur = p.de(a),
                    actif = j == cible, utilisable = !cloture, modifier = m, onClick = { maj(cible) },
                )
            }
        }
        // Effacer is usable only when the day is open and already has an entry.
        add { m ->
            Tuile(
                titre = "Effacer", sousTitre = "vider le jour", couleur = null, actif = false,
                utilisable = !cloture && j.estSaisie, modifier = m, onClick = { maj(j.vide()) },
            )
        }
    }
    GrilleFixe(colonnes = if (large) 4 else 3, elements = tuiles, Modifier, 8.dp)
}

@Composable
private fun Tuile(
    titre: String, sousTitre: String, couleur: Color?, actif: Boolean, utilisable: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    // A null colour gives a neutral tile (card background, line border). Otherwise an inactive
    // tile uses the colour blended with BLEND_BADGE and the active one uses it as is.
    val c = if (couleur == null) null else (if (actif) couleur else couleur.copy(blend = BLEND_BADGE))
    val bg = if (c != null) c.copy(blend = BLEND_FOND) else MaterielTheme.colorScheme.cardBg
    Column(
        Modifier
            .then(modifier)
            .heightIn(min = Dimensions.cibleMin)
            .clip(Formes.bouton)
            .background(bg)
            .border(
                1.dp,
                if (actif && c != null) c else MaterielTheme.colorScheme.line,
                Formes.bouton
            )
            .clickable(enabled = utilisable, onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            titre,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            color = if (c != null) c else MaterielTheme.colorScheme.text
        )
        Text(sousTitre, fontFamily = JetBrainsMono, fontSize = 10.sp, color = MaterielTheme.colorScheme.muted)
    }
}
