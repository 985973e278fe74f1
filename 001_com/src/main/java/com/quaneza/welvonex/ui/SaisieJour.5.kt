package com.quaneza.welvonex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.welvonex.util.h
import kotlin.ranges.coerceAtLeast

// Numeric input row: a minus button, an editable value field and a plus button,
// stepping by a quarter unit.
@Composable
private fun Stepper(valeur: Double, actif: Boolean = true, onChange: (Double) -> Unit) {
    val p = LocalPalette.current
    val forme = RoundedCornerShape(10.dp)
    // Text being edited; reset whenever the value changes from outside.
    var texte by remember(valeur) { mutableStateOf(if (valeur == 0.0) "" else valeur.h()) }

    // The clip comes before the border so the square button backgrounds are cut to the rounded
    // corners.
    Row(
        modifier = Modifier
            .clip(forme)
            .border(1.dp, p.trait, forme),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Stepping down stops at zero: 0.1 gives 0.0, not -0.15.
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
            // Zero is held as empty text, so this grey "0" is drawn under the field as a
            // placeholder until something is typed.
            if (texte.isEmpty()) {
                Text("0", fontSize = 14.sp, color = p.discret, fontFamily = Typo.chiffres)
            }
            // Typed text is committed only when focus leaves or Done is pressed, so each keystroke
            // does not reach onChange. A comma is read as the decimal point ("1,5" gives 1.5).
            // Text that does not parse, including empty text, keeps the current value.
            BasicTextField(
                value = texte,
                onValueChange = { texte = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { f ->
                        if (!f.isFocused) onChange(texte.replace(',', '.').toDoubleOrNull() ?: valeur)
                    },
                enabled = actif,
                textStyle = TextStyle(
                    color = p.encre,
                    fontSize = 14.sp,
                    fontFamily = Typo.chiffres,
                    textAlign = TextAlign.Center
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    onChange(texte.replace(',', '.').toDoubleOrNull() ?: valeur)
                }),
                singleLine = true,
                cursorBrush = SolidColor(p.accent)
            )
        }
        // There is no upper bound: 1.5 steps to 1.75. When actif is false, both buttons and the
        // field ignore input.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(p.creux)
                .clickable(enabled = actif) { onChange(valeur + 0.25) },
            contentAlignment = Alignment.Center
        ) {
            Text("+", fontSize = 17.sp, color = p.encre, fontWeight = FontWeight.SemiBold)
        }
    }
}
