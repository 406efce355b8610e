/*
 * The viewer's screens and navigation. ViewerApp keeps the current screen, the open library record
 * with its summary and the loaded assembly in Compose state, and switches between the project
 * library, the project dashboard, the sheet plan screen (with its full-screen workshop mode), the
 * assembly viewer and the 3D viewer. All file work goes through the callbacks MainActivity passes
 * in; the screen shown for a project is saved back to the library so it reopens where it was left.
 */
package com.obtano.viewer

import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtano.viewer.ComposableSingletonsMainActivityKt.backButtonText
import com.obtano.viewer.ComposableSingletonsMainActivityKt.backIcon
import com.obtano.viewer.ComposableSingletonsMainActivityKt.backToProjectsIcon
import com.obtano.viewer.ComposableSingletonsMainActivityKt.buildIcon
import com.obtano.viewer.ComposableSingletonsMainActivityKt.centeredBuildIcon
import com.obtano.viewer.ComposableSingletonsMainActivityKt.exitTallerContent
import com.obtano.viewer.ComposableSingletonsMainActivityKt.fitButtonText
import com.obtano.viewer.ComposableSingletonsMainActivityKt.nextButtonText
import com.obtano.viewer.ComposableSingletonsMainActivityKt.previousButtonText
import com.obtano.viewer.ComposableSingletonsMainActivityKt.tallerButtonContent
import com.obtano.viewer.assembly.AssemblyLoadResult
import com.obtano.viewer.assembly.AssemblyViewerScreen
import com.obtano.viewer.gvas.GvasOpenResult
import com.obtano.viewer.gvas.GvasProjectSummary
import com.obtano.viewer.gvas.PolygonCm
import com.obtano.viewer.gvas.SheetPlan
import com.obtano.viewer.gvas.SheetPlanResult
import com.obtano.viewer.library.LibraryProject
import com.obtano.viewer.library.ProjectImportResult
import com.obtano.viewer.library.ProjectLibrary
import com.obtano.viewer.library.ProjectLibraryScreen
import com.obtano.viewer.model.ModelViewerScreen
import com.obtano.viewer.pdf.SheetPdfExportResult
import com.obtano.viewer.pdf.SheetPdfExporter
import com.obtano.viewer.ui.GoblinAboutMenu
import com.obtano.viewer.ui.GoblinAutoUpdatePrompt
import com.obtano.viewer.ui.GoblinTokens
import com.obtano.viewer.ui.goblinBackgroundBrush
import kotlin.math.min

/**
 * Each value is one screen of the viewer. Only Sheet carries data: a 1-based sheet number, which
 * may be out of range here because the Sheet branch clamps it before use.
 */
private sealed interface Screen {
    data object Library : Screen
    data object Dashboard : Screen
    data class Sheet(val index: Int) : Screen
    data object Assembly : Screen
    data object Model : Screen
}

/**
 * All four flags default to true, so WorkshopState() turns every window option on when workshop
 * mode starts. The flags go to onWindowStateChanged in the order they are declared.
 */
private data class WorkshopState(
    val keepScreenOn: Boolean = true,
    val maxBrightness: Boolean = true,
    val lockOrientation: Boolean = true,
    val immersive: Boolean = true,
)

/** Zoom and pan applied on top of the fitted sheet; scale 1 and no offset is the fitted view. */
private class SheetViewTransform {
    /**
     * Multiplies the fitted scale. Gestures keep it between 0.5 and 20.
     */
    var scale by mutableFloatStateOf(1f)
    /**
     * A pixel offset added after the centred, scaled origin, so it moves the whole sheet on
     * screen.
     */
    var offset by mutableStateOf(Offset.Zero)
    /**
     * Called by the fit button. A new instance is also created per sheet index, so every sheet
     * opens fitted.
     */
    fun reset() {
        scale = 1f
        offset = Offset.Zero
    }
}

@Composable
internal fun ViewerApp(
    projectLibrary: ProjectLibrary,
    libraryRevision: Int,
    incomingUri: Uri?,
    onIncomingConsumed: () -> Unit,
    onImportUri: (Uri, (ProjectImportResult, GvasOpenResult?) -> Unit) -> Unit,
    onOpenRecord: (LibraryProject, (GvasOpenResult) -> Unit) -> Unit,
    onReadSheetPlan: (Uri, GvasProjectSummary, Int, (SheetPlanResult) -> Unit) -> Unit,
    onExportSheetPdf: (Uri, GvasProjectSummary, Uri, (SheetPdfExportResult) -> Unit) -> Unit,
    onLoadAssembly: (Uri, GvasProjectSummary, (AssemblyLoadResult) -> Unit) -> Unit,
    onWindowStateChanged: (Boolean, Boolean, Boolean, Boolean) -> Unit,
) {
    // The last saved screen name decides where a project reopens: "sheet", "assembly" or the
    // dashboard.
    var screen by remember { mutableStateOf<Screen>(Screen.Library) }
    var record by remember { mutableStateOf<LibraryProject?>(null) }
    var summary by remember { mutableStateOf<GvasProjectSummary?>(null) }
    var assembly by remember { mutableStateOf<AssemblyLoadResult?>(null) }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Bumped to invalidate the remembered library list, so projectLibrary.list() is read again
    // after an import, a delete or a return to the library.
    var refreshTick by remember { mutableIntStateOf(0) }
    // Makes the last-active reopen happen only on the first effect run. Later runs, such as the
    // one after incomingUri is cleared, do not open a project on their own.
    var launchHandled by remember { mutableStateOf(false) }

    // Clearing assembly makes the Assembly and Model branch load the new project's assembly
    // instead of showing the previous one.
    fun show(project: LibraryProject, projectSummary: GvasProjectSummary, target: Screen) {
        record = project
        summary = projectSummary
        assembly = null
        errorMessage = null
        screen = target
    }

    // Clearing record and summary is enough to make the branch below show the library, even though
    // the other screens stay in the Screen type.
    fun goLibrary() {
        screen = Screen.Library
        record = null
        summary = null
        assembly = null
        refreshTick++
    }

    // Only a failed load is dropped, so going back into Assembly or Model retries it. A successful
    // load stays and is reused without reading the file again.
    fun goDashboard() {
        if (assembly is AssemblyLoadResult.Error) assembly = null
        screen = Screen.Dashboard
    }

    // projectLibrary.saveState returns the updated record or null. A non-null result replaces
    // record, so lastSheet and lastAssemblyStep read later reflect what was just saved.
    fun saveState(id: String, name: String, sheet: Int? = null, step: Int? = null) {
        // An effect that runs after another project was shown saves nothing and keeps that project.
        if (record?.id != id) return
        projectLibrary.saveState(id, name, sheet = sheet, assemblyStep = step)?.let { record = it }
    }

    // markOpened falls back to the passed project when it returns null. A lastScreen of "sheet"
    // reopens at lastSheet, "assembly" reopens the assembly screen, and any other value, including
    // "dashboard", reopens the dashboard. The 3D viewer never saves its screen name, so a project
    // left there reopens on the dashboard.
    fun openRecord(project: LibraryProject) {
        busy = true
        errorMessage = null
        onOpenRecord(project) { result ->
            busy = false
            when (result) {
                is GvasOpenResult.Success -> show(
                    projectLibrary.markOpened(project.id) ?: project,
                    result.summary,
                    when (project.lastScreen) {
                        "sheet" -> Screen.Sheet(project.lastSheet)
                        "assembly" -> Screen.Assembly
                        else -> Screen.Dashboard
                    },
                )
                is GvasOpenResult.Error -> errorMessage = "${result.title}: ${result.detail}"
            }
        }
    }

    // goLibrary runs first, so any open project is closed before the import starts. refreshTick is
    // bumped in the callback whatever the outcome, so a new record appears in the list even when
    // opening it fails.
    fun importUri(uri: Uri) {
        goLibrary()
        busy = true
        errorMessage = null
        onImportUri(uri) { result, reload ->
            busy = false
            refreshTick++
            when (result) {
                is ProjectImportResult.Error -> errorMessage = "${result.title}: ${result.detail}"
                is ProjectImportResult.Success -> when (reload) {
                    is GvasOpenResult.Success -> show(result.record, reload.summary, Screen.Dashboard)
                    is GvasOpenResult.Error -> errorMessage = "${reload.title}: ${reload.detail}"
                    // The import succeeded without an open result. The library stays on screen
                    // with the new record in its list.
                    null -> Unit
                }
            }
        }
    }

    // A cancelled picker delivers null, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::importUri)
    }

    // Runs on first composition and again each time incomingUri changes. The host is told the URI
    // is consumed before the import begins.
    LaunchedEffect(incomingUri) {
        incomingUri?.let {
            onIncomingConsumed()
            importUri(it)
        }
        // A launch with a file imports that file and skips reopening the last active project. A
        // plain launch reopens lastActive(). When incomingUri later changes back to null,
        // launchHandled is already true, so nothing more happens.
        if (!launchHandled) {
            launchHandled = true
            if (incomingUri == null) projectLibrary.lastActive()?.let(::openRecord)
        }
    }

    // Not enabled on the library, so back is not intercepted there. The dashboard goes back to the
    // library and every other screen goes back to the dashboard. While workshop mode is on,
    // SheetScreen's own handler leaves the mode instead.
    BackHandler(enabled = screen != Screen.Library) {
        if (screen == Screen.Dashboard) goLibrary() else goDashboard()
    }

    // Local copies let the null checks below smart-cast record and summary.
    val project = record
    val projectSummary = summary
    Box(Modifier.fillMaxSize()) {
        val current = screen
        // The library is also shown when a non-Library screen is set but record or summary is
        // missing.
        if (current == Screen.Library || project == null || projectSummary == null) {
            // Re-read when the host's libraryRevision or the local refreshTick changes.
            val projects = remember(libraryRevision, refreshTick) { projectLibrary.list() }
            ProjectLibraryScreen(
                projects = projects,
                busy = busy,
                errorMessage = errorMessage,
                onImport = { picker.launch(arrayOf("*/*")) },
                onOpenProject = ::openRecord,
                onDeleteProject = {
                    projectLibrary.remove(it.id)
                    refreshTick++
                },
            )
        } else when (current) {
            is Screen.Sheet -> {
                // A null or zero sheetPlanCount counts as one sheet. Example: with 3 sheets,
                // Sheet(5) shows sheet 3 and Sheet(0) shows sheet 1.
                val total = (projectSummary.sheetPlanCount ?: 1).coerceAtLeast(1)
                val index = current.index.coerceIn(1, total)
                // Keyed on the clamped index, so every page turn saves the sheet number the user
                // is looking at.
                LaunchedEffect(project.id, index) { saveState(project.id, "sheet", sheet = index) }
                SheetScreen(
                    project, projectSummary, index, total, onReadSheetPlan, onWindowStateChanged,
                    onIndexChange = { screen = Screen.Sheet(it) },
                    onBack = ::goDashboard,
                )
            }
            // Assembly and Model share one branch and one assembly state, so moving between them
            // through the dashboard loads the file once.
            Screen.Assembly, Screen.Model -> {
                // The branch is composed fresh on each entry from the dashboard, so this effect
                // runs on every visit. A result that arrives after another project was shown is
                // dropped by the record id check.
                LaunchedEffect(project.id) {
                    // Reads the live screen state, so only the assembly screen saves itself. The
                    // 3D viewer saves nothing.
                    if (screen == Screen.Assembly) saveState(project.id, "assembly")
                    if (assembly == null) {
                        onLoadAssembly(project.uri, projectSummary) { if (record?.id == project.id) assembly = it }
                    }
                }
                when (val loaded = assembly) {
                    // The loading message has no detail, so MessageCard draws its title in the
                    // normal text colour.
                    null -> MessageScreen(project.projectName, "Cargando montaje…", null, ::goDashboard)
                    is AssemblyLoadResult.Error ->
                        MessageScreen(project.projectName, loaded.title, loaded.detail, ::goDashboard)
                    is AssemblyLoadResult.Success -> if (current == Screen.Assembly) {
                        // The step list resumes at the saved step, and each change saves it. A
                        // sheet opened from here returns to the dashboard, not to the assembly,
                        // because the sheet screen's back goes to goDashboard.
                        AssemblyViewerScreen(
                            project = loaded.project,
                            initialStepIndex = project.lastAssemblyStep,
                            onStepChanged = { saveState(project.id, "assembly", step = it) },
                            onBack = ::goDashboard,
                            onOpenSheet = { screen = Screen.Sheet(it) },
                        )
                    } else {
                        ModelViewerScreen(project = loaded.project, onBack = ::goDashboard)
                    }
                }
            }
            else -> {
                // Reached for Screen.Dashboard, because Library is handled above. Saving
                // "dashboard" makes the project reopen here.
                LaunchedEffect(project.id) { saveState(project.id, "dashboard") }
                DashboardScreen(
                    project, projectSummary, onExportSheetPdf,
                    onBackToLibrary = ::goLibrary,
                    onSheets = { screen = Screen.Sheet(project.lastSheet) },
                    onAssembly = { screen = Screen.Assembly },
                    onModel = { screen = Screen.Model },
                )
            }
        }
        // Composed last in the Box, so it draws above whichever screen is shown.
        GoblinAutoUpdatePrompt()
    }
}

@Composable
private fun DashboardScreen(
    record: LibraryProject,
    summary: GvasProjectSummary,
    onExportSheetPdf: (Uri, GvasProjectSummary, Uri, (SheetPdfExportResult) -> Unit) -> Unit,
    onBackToLibrary: () -> Unit,
    onSheets: () -> Unit,
    onAssembly: () -> Unit,
    onModel: () -> Unit,
) {
    // Keyed on the record id, so one project's export status is not shown for another.
    var exportMessage by remember(record.id) { mutableStateOf<String?>(null) }
    // The system save dialog returns null when cancelled, and then nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { destination ->
        if (destination != null) {
            // Shown until the export callback replaces it with a page count or an error.
            exportMessage = "Exportando PDF…"
            onExportSheetPdf(record.uri, summary, destination) { result ->
                exportMessage = when (result) {
                    is SheetPdfExportResult.Success -> "PDF exportado: ${result.pageCount} planchas"
                    is SheetPdfExportResult.Error -> "${result.title}: ${result.detail}"
                }
            }
        }
    }
    val d = summary.dimensionsCm
    // "—" alone only when all three axes are missing. Otherwise each missing axis shows "—" in its
    // place, e.g. x and z present give "<x> × — × <z> cm".
    val dimensions = if (d.x == null && d.y == null && d.z == null) "—" else
        listOf(d.x, d.y, d.z).joinToString(" × ") { it?.cm() ?: "—" } + " cm"

    Column(
        Modifier.screenFrame().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TopBar(record.projectName) { IconButton(onClick = onBackToLibrary, content = backToProjectsIcon) }
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = GoblinTokens.Surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(summary.projectName, color = GoblinTokens.TextPrimary, style = MaterialTheme.typography.headlineSmall)
                InfoLine("Modelo", summary.modelName)
                InfoLine("Dimensiones", dimensions)
                // A null thickness reaches InfoLine as null and shows "—".
                InfoLine("Grosor", summary.thicknessCm?.let { "${it.cm()} cm" })
                InfoLine("Capas", summary.layerCount)
                InfoLine("Planchas", summary.sheetPlanCount)
                InfoLine("Piezas", summary.pieceCount)
                InfoLine("Pasos de montaje", summary.assemblyStepCount)
                summary.warnings.forEach {
                    Text("⚠ $it", color = GoblinTokens.Orange, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        exportMessage?.let { Text(it, color = GoblinTokens.TextSecondary, style = MaterialTheme.typography.bodyMedium) }
        WideButton("PLANCHAS", GoblinTokens.Blue, onSheets)
        // The save dialog suggests the project name with a .pdf extension.
        WideButton("EXPORTAR PDF", GoblinTokens.SurfaceSoft) { exportLauncher.launch("${record.projectName}.pdf") }
        WideButton("MONTAJE", GoblinTokens.Green, onAssembly)
        WideButton("VISOR 3D", GoblinTokens.Cyan, onModel)
    }
}

@Composable
private fun SheetScreen(
    record: LibraryProject,
    summary: GvasProjectSummary,
    index: Int,
    total: Int,
    onReadSheetPlan: (Uri, GvasProjectSummary, Int, (SheetPlanResult) -> Unit) -> Unit,
    onWindowStateChanged: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    onIndexChange: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Reset to null (the loading text) when the record or index changes. A late reply for the
    // previous index writes to the discarded state, so it is never shown.
    var result by remember(record.id, index) { mutableStateOf<SheetPlanResult?>(null) }
    LaunchedEffect(record.id, index) { onReadSheetPlan(record.uri, summary, index) { result = it } }
    // A fresh transform per index means each sheet opens fitted.
    val view = remember(index) { SheetViewTransform() }
    var workshop by remember { mutableStateOf<WorkshopState?>(null) }
    var controlsOpen by remember { mutableStateOf(false) }

    // Null means leaving workshop mode. It is sent as all four flags false, so the host undoes
    // every window change.
    fun applyWorkshop(state: WorkshopState?) {
        workshop = state
        val w = state ?: WorkshopState(false, false, false, false)
        onWindowStateChanged(w.keepScreenOn, w.maxBrightness, w.lockOrientation, w.immersive)
    }
    // If this screen leaves composition while workshop mode is on, the window flags are turned off
    // so they do not outlive the sheet screen.
    DisposableEffect(Unit) {
        onDispose { if (workshop != null) onWindowStateChanged(false, false, false, false) }
    }
    BackHandler(enabled = workshop != null) { applyWorkshop(null) }

    val ws = workshop
    // Workshop mode draws the sheet full screen, with the controls pinned to the top-end corner
    // below the status bar.
    if (ws != null) {
        Box(Modifier.fillMaxSize().background(GoblinTokens.InkDeep)) {
            SheetArea(result, view, Modifier.fillMaxSize())
            val corner = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp)
            if (!controlsOpen) {
                Button(
                    onClick = { controlsOpen = true },
                    modifier = corner,
                    colors = ButtonDefaults.buttonColors(containerColor = GoblinTokens.SurfaceRaised),
                    content = buildIcon,
                )
            } else {
                Card(
                    corner.widthIn(max = 340.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = GoblinTokens.Surface.copy(alpha = 0.95f)),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        IconButton(onClick = { controlsOpen = false }, content = centeredBuildIcon)
                        // Each switch applies a copy with one flag changed, and all four flags are
                        // sent again to the host.
                        SwitchRow("Pantalla siempre encendida", ws.keepScreenOn) { applyWorkshop(ws.copy(keepScreenOn = it)) }
                        SwitchRow("Brillo máximo", ws.maxBrightness) { applyWorkshop(ws.copy(maxBrightness = it)) }
                        SwitchRow("Bloquear orientación", ws.lockOrientation) { applyWorkshop(ws.copy(lockOrientation = it)) }
                        SwitchRow("Ocultar barras del sistema", ws.immersive) { applyWorkshop(ws.copy(immersive = it)) }
                        Button(
                            onClick = { applyWorkshop(null) },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = GoblinTokens.SurfaceSoft),
                            content = exitTallerContent,
                        )
                    }
                }
            }
        }
    } else {
        Column(Modifier.screenFrame()) {
            TopBar("Plancha $index / $total") { TextButton(onClick = onBack, content = backButtonText) }
            SheetArea(result, view, Modifier.weight(1f).fillMaxWidth())
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Page buttons stop at 1 and total. Changing screen to the new Sheet triggers the
                // index save in ViewerApp.
                OutlinedButton({ onIndexChange(index - 1) }, Modifier.weight(1f), enabled = index > 1, content = previousButtonText)
                OutlinedButton({ onIndexChange(index + 1) }, Modifier.weight(1f), enabled = index < total, content = nextButtonText)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(view::reset, Modifier.weight(1f), content = fitButtonText)
                // Workshop mode starts with its panel collapsed and all four window options on.
                Button(
                    onClick = {
                        controlsOpen = false
                        applyWorkshop(WorkshopState())
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = GoblinTokens.SurfaceRaised),
                    content = tallerButtonContent,
                )
            }
        }
    }
}

@Composable
private fun SheetArea(result: SheetPlanResult?, view: SheetViewTransform, modifier: Modifier) {
    // Clipping keeps a zoomed or panned sheet from drawing over the buttons around it.
    Box(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        when (result) {
            null -> Text("Cargando plancha…", color = GoblinTokens.TextSecondary)
            is SheetPlanResult.Error -> MessageCard(result.title, result.detail)
            is SheetPlanResult.Success -> SheetCanvas(result.plan, view, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun SheetCanvas(plan: SheetPlan, view: SheetViewTransform, modifier: Modifier) {
    // Paths are built once per plan, in sheet centimetres with y flipped, and the canvas transform
    // scales them to pixels.
    val paths = remember(plan) { plan.pieces.map { it.geometry.toFlippedPath(plan.sheetHeightCm) } }
    // Uses SheetPdfExporter's label layout. Pieces for which it returns null get no label.
    val labels = remember(plan) { plan.pieces.mapNotNull { with(SheetPdfExporter) { it.buildPieceLabelLayout() } } }
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GoblinTokens.Orange.toArgb()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    val w = plan.sheetWidthCm.toFloat()
    val h = plan.sheetHeightCm.toFloat()
    Canvas(
        modifier.pointerInput(view) {
            detectTransformGestures { centroid, pan, zoom, _ ->
                val scale = (view.scale * zoom).coerceIn(0.5f, 20f)
                // Zooms about the gesture centroid, so the content under the fingers stays put,
                // then adds the pan. Example: scale 1, offset 0, centroid (100,100), zoom 2 gives
                // offset (-100,-100) plus pan.
                view.offset = centroid - (centroid - view.offset) * (scale / view.scale) + pan
                view.scale = scale
            }
        }
    ) {
        // A sheet without a positive size draws nothing, which also avoids dividing by zero below.
        if (w <= 0f || h <= 0f) return@Canvas
        // Fits the whole sheet with a 6% margin. Example: a 1000×800 px canvas and a 250×125 cm
        // sheet give min(4, 6.4) × 0.94 = 3.76 px per cm.
        val fit = min(size.width / w, size.height / h) * 0.94f
        // Pixels per centimetre after zoom.
        val k = fit * view.scale
        // The centring offset is scaled with the zoom, then the pan is added. In the example
        // above, at scale 1 the origin is (30, 165).
        val origin = Offset((size.width - w * fit) / 2f, (size.height - h * fit) / 2f) * view.scale + view.offset
        // Inside this block one drawing unit is one sheet centimetre.
        withTransform({
            translate(origin.x, origin.y)
            scale(k, k, Offset.Zero)
        }) {
            drawRect(GoblinTokens.SurfaceSoft, size = Size(w, h))
            // Stroke widths are divided by k so the outline stays 2 dp on screen at any zoom.
            drawRect(GoblinTokens.Cyan, size = Size(w, h), style = Stroke(2.dp.toPx() / k))
            paths.forEach {
                drawPath(it, GoblinTokens.Blue.copy(alpha = 0.22f))
                drawPath(it, GoblinTokens.TextPrimary, style = Stroke(1.2.dp.toPx() / k))
            }
        }
        // Labels are drawn in pixels outside the transform. Text size and position are scaled by k
        // by hand, and y is flipped against the sheet height like the paths.
        drawIntoCanvas { canvas ->
            labels.forEach { label ->
                textPaint.textSize = label.textSizeCm * k
                val x = origin.x + label.anchor.x.toFloat() * k
                val y = origin.y + (h - label.anchor.y.toFloat()) * k
                // Moving the baseline by half of ascent plus descent centres the text vertically
                // on its anchor.
                canvas.nativeCanvas.drawText(label.text, x, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
            }
        }
    }
}

@Composable
private fun TopBar(title: String, navigation: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        navigation()
        Text(
            title, Modifier.weight(1f).padding(horizontal = 8.dp), color = GoblinTokens.TextPrimary,
            style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        GoblinAboutMenu()
    }
}

@Composable
private fun MessageScreen(projectName: String, title: String, detail: String?, onBack: () -> Unit) {
    Column(Modifier.screenFrame()) {
        TopBar(projectName) { IconButton(onClick = onBack, content = backIcon) }
        MessageCard(title, detail)
    }
}

@Composable
private fun MessageCard(title: String, detail: String?) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = GoblinTokens.Surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A message with detail is treated as an error and gets the error colour. A message
            // without detail, like the loading text, uses the normal colour.
            val titleColor = if (detail != null) GoblinTokens.Error else GoblinTokens.TextPrimary
            Text(title, color = titleColor, style = MaterialTheme.typography.titleMedium)
            detail?.let { Text(it, color = GoblinTokens.TextSecondary, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
private fun InfoLine(label: String, value: Any?) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = GoblinTokens.TextSecondary, style = MaterialTheme.typography.bodyMedium)
        Text(value?.toString() ?: "—", color = GoblinTokens.TextPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = GoblinTokens.TextPrimary, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun WideButton(text: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = if (color.luminance() > 0.5f) GoblinTokens.InkDeep else GoblinTokens.TextPrimary,
        ),
    ) {
        Text(text, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * One decimal place, formatted with the default locale, so the decimal separator follows the
 * device language.
 */
private fun Double.cm(): String = "%.1f".format(this)

private fun Modifier.screenFrame(): Modifier =
    fillMaxSize().background(goblinBackgroundBrush).statusBarsPadding().navigationBarsPadding().padding(horizontal = 16.dp)

/** Plan coordinates have y pointing up, so y is flipped against the sheet height. */
private fun PolygonCm.toFlippedPath(sheetHeightCm: Double): Path = Path().apply {
    // Even-odd filling makes inner rings appear as holes whatever their winding direction.
    fillType = PathFillType.EvenOdd
    // Empty rings are skipped and each ring is closed. The flip maps y = 0 to the sheet height,
    // e.g. on a 125 cm sheet, y 0 becomes 125 and y 125 becomes 0.
    rings.filter { it.isNotEmpty() }.forEach { ring ->
        moveTo(ring[0].x.toFloat(), (sheetHeightCm - ring[0].y).toFloat())
        ring.drop(1).forEach { lineTo(it.x.toFloat(), (sheetHeightCm - it.y).toFloat()) }
        close()
    }
}
