/*
 * Reusable Compose building blocks: a frosted-glass surface modifier, the window background,
 * panels, titles, avatars, a progress ring and bar, pills, buttons and a fixed-column grid.
 * LocalFlou carries an optional HazeState. When it is set, FondFenetre registers the background as
 * the Haze source, and Panneau passes the same state to verre so panels blur what is painted
 * behind them. When it is null, the same shapes draw only the gradient and border. Colours come
 * from LocalPalette.current and fonts from Typo.
 */
package com.quaneza.welvonex.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.hazeSource
import kotlin.math.max

// ================================================================
//  Briques réutilisables : verre, panneaux, avatar, jauge, boutons…
// ================================================================

val Arrondi = RoundedCornerShape(20.dp)

/** Flou de fenêtre (Haze). Avec null, les composants retombent
 *  sur le verre translucide, même forme, même géométrie. */
val LocalFlou: ProvidableCompositionLocal<HazeState?> = staticCompositionLocalOf { null }

/**
 * Blur style shared by every verre surface that receives a HazeState: a 28dp radius with a light
 * noise overlay.
 */
private val StyleFlou = HazeBlurStyle {
    blurRadius(28.dp)
    noiseFactor(0.04f)
}

/** Surface en verre dépoli : flou de ce qui se trouve derrière,
 *  dégradé + liseré de reflet. */
fun Modifier.verre(
    p: Palette,
    forme: Shape = Arrondi,
    flou: HazeState? = null,
): Modifier =
    clip(forme)
        .then(if (flou != null) Modifier.hazeBlur(HazeInput.Sources(flou), StyleFlou) else Modifier)
        .background(Brush.verticalGradient(listOf(p.vitreHaut, p.vitreBas)))
        .border(1.dp, Brush.verticalGradient(listOf(p.refletHaut, p.refletBas)), forme)

/**
 * Paints the flat window colour and coloured halos. When LocalFlou is set, it is also the content
 * that blurred panels sample.
 */
@Composable
fun FondFenetre(modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val flou = LocalFlou.current        // source de Haze : ce que les panneaux floutent
    Canvas(modifier.background(p.fond).then(if (flou != null) Modifier.hazeSource(flou) else Modifier)) {
        // The radius scales with the longer side. For example, at 1200x800 px, r is 1200, so the
        // first halo has radius 408 px and is centred at (72, 16).
        val r = max(size.width, size.height)
        val centres = listOf(
            Offset(size.width * 0.06f, size.height * 0.02f) to 0.34f,
            Offset(size.width * 0.95f, size.height * 0.10f) to 0.28f,
            Offset(size.width * 0.78f, size.height * 1.02f) to 0.36f,
            Offset(size.width * 0.22f, size.height * 0.90f) to 0.22f,
        )
        // Each palette halo picks a centre and radius fraction by index modulo 4, so a fifth
        // colour would reuse the first position. Its gradient runs from the full colour at the
        // centre to 55% of that colour's alpha at the rim.
        p.halos.forEachIndexed { i, c ->
            val (centre, frac) = centres[i % centres.size]
            // The circle radius equals the gradient radius, so each halo fades all the way to its
            // edge instead of ending in a hard disc.
            drawCircle(
                Brush.radialGradient(listOf(c, c.copy(alpha = c.alpha * 0.55f)),
                    center = centre, radius = r * frac),
                radius = r * frac, center = centre)
        }
    }
}

/** Conteneur « carte de verre » des panneaux. */
@Composable
fun Panneau(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalPalette.current
    // Reading LocalFlou here means every panel blurs when a provider supplies a state, with no
    // argument at the call site.
    val flou = LocalFlou.current
    // Padding is applied after verre, so the inner spacing stays inside the glass. Children are
    // separated by 10dp.
    Column(
        modifier = modifier
            .verre(p, flou = flou)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun TitrePanneau(titre: String, aside: String? = null) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight of 1f lets the title take the remaining width, which pushes the optional
        // aside text to the right edge.
        Text(titre, style = Typo.sousTitre, color = p.encre, modifier = Modifier.weight(1f))
        if (aside != null) Text(aside, color = p.discret, fontSize = 12.5.sp)
    }
}

@Composable
fun Etiquette(texte: String, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The label is upper-cased before display, so callers can pass ordinary text.
    Text(
        texte.uppercase(), style = Typo.etiquette, color = p.discret, modifier = modifier)
}

// ----------------------------------------------------------------

private val COULEURS_AVATAR = listOf(
    0xFF0A8597L, 0xFF3D6BD4L, 0xFF8857D2L, 0xFF23A57DL,
    0xFFE8962EL, 0xFFD9535FL, 0xFFB88A24L, 0xFF4FA9C2L,
    0xFF5E6AD2L, 0xFFC2577FL,
).map { Color(it) }

/**
 * Builds two letters: the first letter of the second word, then the first letter of the first
 * word.
 */
fun initiales(nom: String): String {
    // Dots are removed and the name is split on spaces, and blank pieces from repeated spaces are
    // dropped. For example, "J. Martin" becomes the words J and Martin, giving "MJ".
    val mots = nom.replace(".", "").split(' ').filter { it.isNotBlank() }
    // With a single word there is no second word, so only one letter is returned. For example,
    // "Durand" gives "D", and an empty name gives an empty string.
    val initialePrenom = mots.getOrNull(1)?.firstOrNull()?.toString() ?: ""
    val initialeNom = mots.firstOrNull()?.firstOrNull() ?: ""
    return (initialePrenom + initialeNom).uppercase()
}

@Composable
fun Avatar(nom: String, taille: Dp = 44.dp) {
    // The colour index is the sum of the character codes modulo 10, so a given name always gets
    // the same colour. For example, "Al" is 65 + 108 = 173, giving index 3. An empty name sums to
    // 0 and takes the first colour.
    val couleur = COULEURS_AVATAR[(nom.sumOf { it.code }) % COULEURS_AVATAR.size]
    Box(
        Modifier.size(taille)
            .clip(RoundedCornerShape(taille * 0.32f))
            .background(couleur),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 36% of the avatar size, so the default 44dp gives about 15.8sp.
        Text(initiales(nom), color = Color.White,
             fontSize = (taille.value * 0.36f).sp, fontWeight = FontWeight.ExtraBold)
    }
}

// ----------------------------------------------------------------

@Composable
fun Anneau(progression: Float, couleur: Color, taille: Dp = 52.dp, libelle: String) {
    val p = LocalPalette.current
    // The target is clamped to 0..1 and animated over 800 ms from the previously shown value.
    val part by animateFloatAsState(progression.coerceIn(0f, 1f), tween(800))
    Box(Modifier.size(taille), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(taille)) {
            // Both arcs are inset by half the stroke so the stroke stays inside the canvas. At
            // 52dp with a 6dp stroke, the arc box is 46dp wide and offset by 3dp.
            val epaisseur = 6.dp.toPx()
            drawArc(p.creux, 0f, 360f, false,
                topLeft = Offset(epaisseur / 2, epaisseur / 2),
                size = Size(size.width - epaisseur, size.height - epaisseur),
                style = Stroke(epaisseur))
            // The arc starts at -90°, the top, and sweeps clockwise by 360 × part. For example,
            // 0.25 draws 90°, from the top to the right.
            drawArc(couleur, -90f, 360f * part, false,
                topLeft = Offset(epaisseur / 2, epaisseur / 2),
                size = Size(size.width - epaisseur, size.height - epaisseur),
                style = Stroke(epaisseur, cap = StrokeCap.Round))
        }
        // The label is centred by the Box over the ring.
        Text(libelle, color = p.encre, fontSize = 11.sp,
             fontWeight = FontWeight.Bold, fontFamily = Typo.chiffres)
    }
}

// ----------------------------------------------------------------

/** Pastille ronde colorée. */
@Composable
fun Pastille(
    texte: String, fond: Color,
    encre: Color,
    point: Color? = null,
    modifier: Modifier = Modifier,
) {
    // The pill is clipped, then coloured, then padded, so the padding sits inside the coloured
    // shape.
    Row(
        modifier.clip(CircleShape).background(fond)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional 7dp dot is drawn before the text.
        if (point != null) Box(Modifier.size(7.dp).clip(CircleShape).background(point))
        Text(texte, color = encre, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PastilleStatut(s: Statut, suffixe: String = "") {
    val p = LocalPalette.current
    // The when is used as a value, so it has to cover every Statut value. VALIDE and PRET share
    // the same colours.
    val (fond, encre) = when (s) {
        Statut.VALIDE, Statut.PRET -> p.okDoux to p.ok
        Statut.A_COMPLETER -> p.alerteDoux to p.alerte
        Statut.A_CORRIGER -> p.critiqueDoux to p.critique
    }
    // The suffix is appended with no separator, so callers include any space themselves.
    Pastille(s.libelle + suffixe, fond, encre)
}

/** Jauge de progression animée. */
@Composable
fun Jauge(valeur: Float, couleur: Color, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The value is clamped to 0..1 and animated over 700 ms.
    val part by animateFloatAsState(valeur.coerceIn(0f, 1f), tween(700))
    Box(modifier.fillMaxWidth().height(14.dp)
        .clip(RoundedCornerShape(8.dp)).background(p.creux)) {
        // The fill takes that fraction of the track width. For example, 0.5 fills half of it.
        Box(Modifier.fillMaxHeight().fillMaxWidth(part)
            .clip(RoundedCornerShape(8.dp)).background(couleur))
    }
}

// ----------------------------------------------------------------

/** État de survol du pointeur, pour donner vie aux éléments cliquables. */
@Composable
fun survol(): Pair<Modifier, Boolean> {
    // remember keeps the same interaction source across recompositions, so the hover flag is not
    // reset.
    val source = remember { MutableInteractionSource() }
    val survole by source.collectIsHoveredAsState()
    // The caller has to apply the returned modifier to the element. Without it, nothing feeds the
    // source and the flag stays false.
    return Modifier.hoverable(source) to survole
}

/** Bouton : « verre » neutre, pilule colorée pour l'action principale. */
@Composable
fun Bouton(
    texte: String, principal: Boolean = false,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val forme = CircleShape
    val (surv, survole) = survol()
    // The primary button is a solid accent pill that drops to 88% alpha on hover. Otherwise the
    // button uses verre with no HazeState, so it never blurs, and gets a creux overlay on hover.
    Box(
        modifier
            .then(if (principal) Modifier.clip(forme)
                .background(if (survole) p.accent.copy(alpha = 0.88f) else p.accent)
            else Modifier.verre(p, forme))
            .then(if (!principal && survole) Modifier.background(p.creux) else Modifier)
            .then(surv)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(texte, color = if (principal) p.surAccent else p.encre,
             fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Nombre affiché dans la police des chiffres. */
@Composable
fun Chiffre(texte: String, taille: Int = 15, couleur: Color = LocalPalette.current.encre,
            gras: Boolean = true) =
    Text(texte, style = TextStyle(color = couleur, fontSize = taille.sp,
         fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal,
         fontFamily = Typo.chiffres))

/** Grille à colonnes fixes : chaque colonne fait 1/N de la largeur,
 *  écarts déduits. Cellules de hauteur homogène. */
@Composable
fun GrilleFixe(
    colonnes: Int,
    elements: List<@Composable (Modifier) -> Unit>,
    modifier: Modifier = Modifier,
    ecart: Dp = 10.dp,
) {
    // BoxWithConstraints provides the available maxWidth used to size the columns.
    BoxWithConstraints(modifier.fillMaxWidth()) {
    // Any column count below 1 is raised to 1, which avoids dividing by zero.
    val n = colonnes.coerceAtLeast(1)
    // The gaps are subtracted and the result is truncated to whole dp. For example, 400dp, 3
    // columns and a 10dp gap give (400 − 20) / 3 = 126.67, so each column is 126dp.
    val largeurCol = ((maxWidth - ecart * (n - 1)) / n).value.toInt().dp
    // With maxItemsInEachRow set to n, the FlowRow wraps after n cells.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(ecart),
        verticalArrangement = Arrangement.spacedBy(ecart),
        maxItemsInEachRow = n,
    ) {
        // Each element receives the width and fillMaxRowHeight modifier, so cells in a row match
        // the tallest one. This works only if the element applies that modifier.
        elements.forEach { contenu ->
            contenu(Modifier.width(largeurCol).fillMaxRowHeight())
        }
    }
}
}
