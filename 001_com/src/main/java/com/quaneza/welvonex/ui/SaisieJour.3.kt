package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.calcul.Anomalie
import com.quaneza.welvonex.calcul.MoteurPointage
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.util.h

@Composable
private fun ResumeJour(state: PointageState, j: Journee, alertes: List<Anomalie>, cloture: Boolean, modifier: Modifier) {
    val p = LocalPalette.current
    val total = state.moteur.heuresComptees(j)
    val segments = segmentsJour(j, p)
    Panneau(modifier, pad = 20.dp) {
        Column {
            Text("TOTAL RENSEIGNÉ", color = p.discret, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Text(h(total), color = p.encre, fontSize = 36.sp, fontWeight = FontWeight.Bold, fontFamily = Typo.chiffres)

            Spacer(Modifier.height(14.dp))
            // No segments covers two cases: a day entered with zero hours, and a day never
            // entered. The message tells them apart.
            if (segments.isEmpty()) {
                Text(if (j.estSaisie) "aucune heure travaillée" else "jour pas encore saisi",
                    color = p.discret, fontSize = 12.sp)
            } else {
                BarreRepartition(segments, p)
                Spacer(Modifier.height(10.dp))
                segments.forEach { l ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                        Box(Modifier.size(9.dp).clip(RoundedCornerShape(3.dp)).background(l.couleur))
                        Spacer(Modifier.width(9.dp))
                        Text(l.libelle, color = p.encre, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(h(l.heures), color = p.encre, fontSize = 13.sp,
                            fontFamily = Typo.chiffres, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            if (alertes.isEmpty()) {
                Text("Aucune anomalie.", color = p.discret, fontSize = 12.sp)
            } else {
                alertes.forEach { a ->
                    Box(Modifier
                        .padding(bottom = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(p.alerte)
                    ) {
                        // Critical anomalies are labelled as errors, others as points to check.
                        Text(
                            (if (a.critique) "Erreur : " else "Vérifier : ") + MessagesFR.message(a),
                            color = p.alerteTexte,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            // The dialog flag is remembered in this composition only; it opens the confirmation
            // and never clears data by itself.
            var raz by remember { mutableStateOf(false) }
            AppButton(
                "Réinitialiser ce jour",
                onClick = { raz = true },
                unFilled = true,
                enabled = j.estSaisie && !cloture,
            )
            if (raz) {
                AlertDialog(
                    onDismissRequest = { raz = false },
                    title = { Text("Réinitialiser ce jour ?") },
                    text = { Text("Toutes les heures de ce jour seront effacées. Action irréversible.") },
                    confirmButton = {
                        TextButton(onClick = { state.raz(j.date); raz = false })
                            { Text("Réinitialiser") }
                    },
                    dismissButton = { TextButton(onClick = { raz = false }) { Text("Annuler") } },
                )
            }
        }
    }
}

@Composable
private fun PuceJour(j: Journee, selection: Boolean, large: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val p = LocalPalette.current
    val forme = RoundedCornerShape(16.dp)
    val (surv, survole) = survol()
    // Une journée sélectionnée prend la couleur d'accent ; sinon, survolée, l'accent doux.
    val fond = when {
        selection -> p.accent
        survole -> p.accentDoux
        else -> p.creux
    }
    // Clipping comes before the background and the click handler, so both the fill and the press
    // feedback stay inside the rounded corners.
    val modif = modifier.clip(forme).background(fond).then(surv).clickable(onClick = onClick)
    Column(
        modif.padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val encre = if (selection) p.surAccent else p.encre
        // JOURS_COURTS is indexed by jourSemaine, which must stay within its bounds. The wide chip
        // shows that short name plus the day number; the narrow one shows only the number, e.g.
        // "14".
        val jour = if (large) DateJour.JOURS_COURTS[j.date.jourSemaine] + " " + j.date.jour
                   else j.date.jour.toString()
        // On the accent background the day label uses surAccent at 85% opacity, so it reads as
        // secondary to the hours below.
        Text(jour, color = if (selection) p.surAccent.copy(alpha = 0.85f) else p.discret,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // A day not yet entered shows a dash rather than a zero, so it stays distinct from a day
        // entered with no hours.
        val heures = if (j.estSaisie)
            // This total adds only the categories in MoteurPointage.HEURES_A_PAYER, while the
            // summary total comes from heuresComptees.
            h(MoteurPointage.HEURES_A_PAYER.sumOf { j.get(it) }) else "—"
        Text(heures, color = encre, fontSize = if (large) 17.sp else 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = Typo.chiffres)
    }
}
