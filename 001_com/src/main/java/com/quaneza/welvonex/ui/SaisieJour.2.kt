package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.model.Technicien

// The popup card that shows one technician's day sheet. It draws the header, the close
// control and the day details, and closes the popup on Escape or on the close control.
@Composable
fun PopupJour(state: PointageState, techId: String, index: Int, large: Boolean, hauteurMax: Dp) {
    val palette = LocalPalette.current
    // An unknown techId draws nothing, so no empty card is shown.
    val tech = state.technicien(techId) ?: return
    val fiche = state.fiche(tech)
    val focusRequester = remember { FocusRequester() }
    // Runs once when the popup first appears. The focus is what lets the Escape handler receive
    // keys, and runCatching stops a failed request from throwing if the requester is not attached
    // yet.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // The full-screen form has square corners because it fills the screen.
    val forme = RoundedCornerShape(if (large) 28.dp else 0.dp)
    Column(
        Modifier
            .let {
                // The 56.dp is the 28.dp top and bottom padding, so the padded card stays within
                // hauteurMax. For example, 800.dp gives a card of at most 744.dp.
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
                if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { state.setJourOuvert(null); true } else false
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
            // The hover flag switches both the background and the glyph to the critique colours.
            val (sBouton, survol) = survol()
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (survol) palette.critiqueDoux else palette.creux)
                    .then(sBouton)
                    .clickable { state.setJourOuvert(null) },
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = if (survol) palette.critique else palette.encre, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.trait))
        // weight(1f) gives the body the height left below the header, so only the day details
        // scroll and the header stays in place. The padding is applied after verticalScroll, so it
        // scrolls with the content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // The large flag is passed on so the day details can match the popup's layout.
            FicheJour(state, techId, index, large)
        }
    }
}
