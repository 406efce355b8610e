/*
 * Small brand pieces shared by the screens: the background gradient, the brand header with the
 * mark and name, and a status pill.
 */
package com.obtano.viewer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtano.viewer.R

/**
 * Top-to-bottom gradient from GoblinTokens.Ink to GoblinTokens.InkDeep; as a top-level val it is
 * built once and the same Brush is reused wherever it is applied.
 */
val goblinBackgroundBrush: Brush = Brush.verticalGradient(listOf(GoblinTokens.Ink, GoblinTokens.InkDeep))

@Composable
fun GoblinBrandHeader(modifier: Modifier = Modifier, compact: Boolean = false) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With a null contentDescription, accessibility services skip the mark; the name text
        // beside it is what they read.
        Image(
            painter = painterResource(R.drawable.goblin_brand_mark),
            contentDescription = null,
            modifier = Modifier.size(if (compact) 36.dp else 56.dp),
        )
        Column {
            Text(
                "Goblin Viewer",
                color = GoblinTokens.TextPrimary,
                fontWeight = FontWeight.ExtraBold,
                style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
            )
            if (!compact) {
                Text("Planchas, montaje y visor 3D", color = GoblinTokens.TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Both the text and its background come from the one color, the background at 14% alpha, so a
 * caller picks a single tint and gets a matching pill.
 */
@Composable
fun GoblinStatusPill(text: String, color: Color) {
    // A 999 dp corner radius is more than half of any pill's height, and RoundedCornerShape clamps
    // it to that half, so the ends are fully round whatever the text length.
    Text(
        text = text,
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
