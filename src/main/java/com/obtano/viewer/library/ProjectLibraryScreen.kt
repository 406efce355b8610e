/*
 * Shows the user's saved projects as a searchable two-column grid, with a branded header, an
 * optional error line and a button to import new work. The caller owns all data and actions: it
 * passes in the project list, a busy flag and an error message, and receives import, open and
 * delete requests through the three callbacks. The only state kept here is the search text; it
 * filters the incoming list before the grid draws one ProjectCard per remaining project. The
 * private card composables only lay out content and forward clicks to the callbacks they are
 * given.
 */
package com.obtano.viewer.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ViewInAr
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtano.viewer.ui.GoblinAboutMenu
import com.obtano.viewer.ui.GoblinBrandHeader
import com.obtano.viewer.ui.GoblinTokens
import com.obtano.viewer.ui.goblinBackgroundBrush

@Composable
fun ProjectLibraryScreen(
    projects: List<LibraryProject>,
    busy: Boolean,
    errorMessage: String?,
    onImport: () -> Unit,
    onOpenProject: (LibraryProject) -> Unit,
    onDeleteProject: (LibraryProject) -> Unit
) {
    // Held with remember, so the query survives recompositions of this screen and starts empty
    // each time the screen enters composition.
    var searchQuery by remember { mutableStateOf("") }
    // Case-insensitive match on the project name or, if present, the model name
    val visibleProjects = remember(projects, searchQuery) {
        // A blank or whitespace-only query skips filtering and returns the caller's list
        // unchanged, so typing only spaces still shows every project.
        if (searchQuery.isBlank()) {
            projects
        } else {
            // A project whose modelName is null can match only on projectName, because the
            // null-safe call yields null and null == true is false.
            projects.filter { project ->
                project.projectName.contains(searchQuery, ignoreCase = true) ||
                    project.modelName?.contains(searchQuery, ignoreCase = true) == true
            }
        }
    }
    // Created outside the grid branch, so the scroll position persists when the grid recomposes
    // with a new filtered list.
    val gridState = rememberLazyGridState()

    // The transparent container lets the Column's gradient show through, and the Scaffold padding
    // is applied after the status bar inset so content clears both.
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = onImport,
                containerColor = GoblinTokens.Blue,
                contentColor = Color.White,
                modifier = Modifier.navigationBarsPadding()
            ) { Icon(Icons.Rounded.Add, contentDescription = "Importar proyecto") }
        },
        containerColor = Color.Transparent
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(goblinBackgroundBrush)
                .statusBarsPadding()
                .padding(padding)
                .padding(horizontal = 18.dp)
        ) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the header all width the About menu does not use, pushing the
                // menu to the row's end.
                GoblinBrandHeader(modifier = Modifier.weight(1f), compact = true)
                GoblinAboutMenu()
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = "Mis proyectos",
                color = GoblinTokens.TextPrimary,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = "Tus esculturas, planchas y montaje siempre disponibles.",
                color = GoblinTokens.TextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(14.dp))
            // Each keystroke writes searchQuery, which changes a key of the remembered filter
            // above and recomputes visibleProjects.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Buscar") },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
            Spacer(Modifier.height(12.dp))
            InstitutionalDevelopmentCard()
            // The error line and its spacer appear only for a non-null message, so no gap is left
            // when there is no error.
            if (errorMessage != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = errorMessage,
                    color = GoblinTokens.Error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(16.dp))
            // The empty card is shown only when there are no projects at all and nothing is loading
            if (projects.isEmpty() && !busy) {
                // Because this test uses the unfiltered list, a search that matches nothing still
                // shows the grid, just with no cards.
                EmptyLibraryCard(onImport = onImport)
            } else {
                // Two fixed columns split the width evenly; the 110dp bottom padding adds
                // scrollable space after the last row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items are keyed by id, so each card keeps its identity when filtering
                    // reorders the list; ids must be unique, because a lazy grid does not accept a
                    // repeated key.
                    items(visibleProjects, key = { it.id }) { project ->
                        ProjectCard(
                            project = project,
                            onClick = { onOpenProject(project) },
                            onDelete = { onDeleteProject(project) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InstitutionalDevelopmentCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = GoblinTokens.Surface.copy(alpha = 0.88f))
    ) { Text("Proyecto en desarrollo 🇨🇴", Modifier.padding(14.dp), color = GoblinTokens.Cyan, fontWeight = FontWeight.Bold) }
}

@Composable
private fun EmptyLibraryCard(onImport: () -> Unit) {
    // Tapping anywhere on this card calls onImport, the same action as the floating button.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onImport),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = GoblinTokens.Surface.copy(alpha = 0.9f))
    ) { Text("Importa tu primer proyecto .gvas", Modifier.padding(22.dp), color = GoblinTokens.TextSecondary) }
}

@Composable
private fun ProjectCard(
    project: LibraryProject,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The card opens the project on click, while the delete button inside handles its own press,
    // so tapping it calls onDelete rather than onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = GoblinTokens.Surface.copy(alpha = 0.96f))
    ) {
        Column {
            // A Box stacks its children in order: the gradient is the backdrop, the thumbnail is
            // drawn over it, and the badge and delete button sit on top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(128.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(GoblinTokens.SurfaceRaised, GoblinTokens.InkDeep)
                        )
                    )
            ) {
                // The preview mesh path is passed straight through and the thumbnail fills the
                // whole 128dp area.
                ProjectModelThumbnail(
                    meshPath = project.previewMeshPath,
                    modifier = Modifier.fillMaxSize()
                )
                // The first padding offsets the badge 10dp from the corner, and the one after the
                // background spaces the content inside it; a 999dp corner radius exceeds half the
                // badge height, so the ends round into a capsule.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(10.dp)
                        .background(
                            GoblinTokens.Cyan.copy(alpha = 0.14f),
                            RoundedCornerShape(999.dp)
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.ViewInAr,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = GoblinTokens.Cyan
                        )
                        Text(
                            text = "3D",
                            color = GoblinTokens.Cyan,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.align(Alignment.TopEnd)
                ) { Icon(Icons.Rounded.Delete, contentDescription = "Eliminar proyecto", tint = GoblinTokens.TextSecondary) }
            }
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The name may wrap to two lines before it is cut with an ellipsis; the other
                // lines stay to one line each.
                Text(
                    text = project.projectName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // When modelName is null the fixed label "Proyecto Goblin" is shown instead.
                Text(
                    text = project.modelName ?: "Proyecto Goblin",
                    color = GoblinTokens.TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only non-null counts are joined: sheetPlanCount 3 and pieceCount 12 give "3
                // planchas · 12 piezas", sheetPlanCount 3 alone gives "3 planchas", and with both
                // null the empty result falls back to "GVAS v" plus formatVersion.
                Text(
                    text = listOfNotNull(
                        project.sheetPlanCount?.let { "$it planchas" },
                        project.pieceCount?.let { "$it piezas" }
                    )
                        .joinToString(" · ")
                        .ifBlank { "GVAS v${project.formatVersion}" },
                    color = GoblinTokens.TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1
                )
                // When lastScreen matches neither branch, no resume line is drawn and the card
                // shows three text lines.
                when {
                    // The assembly line needs both the "assembly" screen and a known piece count;
                    // lastAssemblyStep is shown plus one, so stored step 0 reads "paso 1".
                    project.lastScreen == "assembly" && project.pieceCount != null -> {
                        Text(
                            text = "Continuar · paso ${project.lastAssemblyStep + 1}",
                            color = GoblinTokens.Green,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Unlike the assembly step, lastSheet is printed as stored, with no offset
                    // added.
                    project.lastScreen == "sheet" -> {
                        Text(
                            text = "Continuar · plancha ${project.lastSheet}",
                            color = GoblinTokens.Cyan,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
