/*
 * Holds composable lambdas created once as object fields, so a screen can pass the same instances
 * as a back-navigation icon and as button content. The label lambdas are RowScope extensions, so
 * they can only be placed in a Row-based content slot.
 */
package com.obtano.viewer.assembly

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAssemblyViewerScreenKt {
    /**
     * Plain composable with no RowScope receiver, so it fits an icon slot; its content description
     * is what accessibility services announce.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, contentDescription = "Volver")
    }

    val splitLabel: @Composable RowScope.() -> Unit = {
        Text("Separar", maxLines = 1)
    }

    val placeLabel: @Composable RowScope.() -> Unit = {
        Text("Colocar", maxLines = 1)
    }

    /**
     * The icon comes before the text, and a start padding separates them; nextLabel mirrors this
     * with the text first, end padding, then the icon. Both icons pass a null description because
     * the adjacent text already names the action.
     */
    val previousLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            "Anterior",
            modifier = Modifier.padding(start = 4.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    val nextLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Siguiente",
            modifier = Modifier.padding(end = 4.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
        Icon(
            Icons.Rounded.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}
