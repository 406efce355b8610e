/*
 * Hosts the Compose viewer, turns incoming VIEW and SEND intents into a pending document URI, and
 * runs all file work (opening, importing, sheet plans, PDF export, assembly loading) on one
 * background thread. Results go back to the UI through runOnUiThread. Two observable state holders
 * are shared with ViewerApp: the pending incoming URI and a library revision counter.
 * projectLibrary must be assigned in onCreate before the UI or any background task reads it.
 * onDestroy restores default window settings and stops the executor.
 */
package com.obtano.viewer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obtano.viewer.assembly.AssemblyLoadResult
import com.obtano.viewer.assembly.AssemblyReader
import com.obtano.viewer.gvas.GvasOpenResult
import com.obtano.viewer.gvas.GvasProjectSummary
import com.obtano.viewer.gvas.GvasReader
import com.obtano.viewer.gvas.SheetPlanReader
import com.obtano.viewer.gvas.SheetPlanResult
import com.obtano.viewer.library.LibraryProject
import com.obtano.viewer.library.ProjectImportResult
import com.obtano.viewer.library.ProjectLibrary
import com.obtano.viewer.pdf.SheetPdfExportResult
import com.obtano.viewer.pdf.SheetPdfExporter
import com.obtano.viewer.ui.GoblinTokens
import com.obtano.viewer.ui.GoblinViewerTheme
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    /**
     * Single worker thread, so submitted tasks run one at a time in submission order and never
     * overlap on the same file or library.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Assigned first thing in onCreate, before setContent and the demo task read it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var projectLibrary: ProjectLibrary
    /**
     * URI taken from the most recent launching or new intent. Null means nothing is pending;
     * ViewerApp resets it through onIncomingConsumed after handling it.
     */
    private val incomingUriState = mutableStateOf<Uri?>(null)
    /**
     * Bumped when the library changes outside the UI (demo seeding). ViewerApp receives the
     * current value as libraryRevision, so each increment triggers recomposition.
     */
    private val libraryRevisionState = mutableStateOf(0)

    companion object {
        private const val INTENT_DIAG_TAG = "GV-INTENT"
    }

    /**
     * Lists only the flags named below, joined by pipes. For example, NEW_TASK plus GRANT_READ
     * gives "NEW_TASK|GRANT_READ". Zero, or only unlisted bits, gives "none".
     */
    private fun decodeIntentFlags(flags: Int): String {
        val parts = mutableListOf<String>()
        if ((flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0) parts.add("NEW_TASK")
        if ((flags and Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) parts.add("CLEAR_TOP")
        if ((flags and Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) parts.add("SINGLE_TOP")
        if ((flags and Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0) parts.add("NEW_DOCUMENT")
        if ((flags and Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0) parts.add("MULTIPLE_TASK")
        if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) parts.add("GRANT_READ")
        if ((flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) parts.add("GRANT_WRITE")
        if ((flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) parts.add("GRANT_PERSISTABLE")
        if ((flags and Intent.FLAG_GRANT_PREFIX_URI_PERMISSION) != 0) parts.add("GRANT_PREFIX")
        return if (parts.isEmpty()) "none" else parts.joinToString("|")
    }

    /**
     * Writes one diagnostic line per event under GV-INTENT. source defaults to the activity's
     * current intent; onNewIntent passes the new intent explicitly.
     */
    private fun logTaskIntentEvent(event: String, source: Intent? = intent) {
        val flags = source?.flags ?: 0
        // runCatching turns any exception from reading the referrer into null, so logging always
        // finishes.
        val referrer = runCatching { this@MainActivity.referrer }.getOrNull()
        // Sorted so the same category set always logs in the same order.
        val categories = source?.categories?.sorted()?.joinToString(",") ?: "-"
        val clipCount = source?.clipData?.itemCount ?: 0
        Log.i(
            INTENT_DIAG_TAG,
            buildString {
                append("event=").append(event)
                append(" instance=").append(Integer.toHexString(System.identityHashCode(this@MainActivity)))
                append(" taskId=").append(taskId)
                append(" isTaskRoot=").append(isTaskRoot)
                append(" action=").append(source?.action ?: "-")
                append(" type=").append(source?.type ?: "-")
                append(" dataScheme=").append(source?.data?.scheme ?: "-")
                append(" dataAuthority=").append(source?.data?.authority ?: "-")
                // toUInt prints a set high bit as unsigned hex, giving 80000000 where a signed
                // conversion would give -80000000.
                append(" flags=0x").append(flags.toUInt().toString(16))
                append(" flagsDecoded=").append(decodeIntentFlags(flags))
                append(" categories=").append(categories)
                append(" clipItems=").append(clipCount)
                append(" referrerScheme=").append(referrer?.scheme ?: "-")
                append(" referrerHost=").append(referrer?.host ?: "-")
                append(" callingPackage=").append(callingPackage ?: "-")
                append(" callingActivity=").append(callingActivity?.flattenToShortString() ?: "-")
            },
        )
    }

    /**
     * Picks a single URI, trying sources in a fixed priority per action. VIEW prefers data, SEND
     * and SEND_MULTIPLE prefer EXTRA_STREAM, and all fall back to the first clip item. Any other
     * action, such as a launcher start, yields null, so nothing is imported. Extra streams or clip
     * items beyond the first are ignored.
     */
    private fun extractIncomingUri(source: Intent?): Uri? {
        source ?: return null
        return when (source.action) {
            Intent.ACTION_VIEW -> source.data ?: source.firstClipUri()
            Intent.ACTION_SEND -> source.singleStreamUri() ?: source.data ?: source.firstClipUri()
            Intent.ACTION_SEND_MULTIPLE -> source.firstStreamUri() ?: source.data ?: source.firstClipUri()
            else -> null
        }
    }

    /**
     * Null when there is no clip data or it has no items.
     */
    private fun Intent.firstClipUri(): Uri? =
        clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri

    /**
     * On API 33 and later the typed overload is used. Older versions read an untyped Parcelable
     * and safe-cast it, so a non-Uri extra yields null instead of throwing.
     */
    @Suppress("DEPRECATION")
    private fun Intent.singleStreamUri(): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }

    /**
     * Returns only the first stream; null when the extra is absent or the list is empty.
     */
    @Suppress("DEPRECATION")
    private fun Intent.firstStreamUri(): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.firstOrNull()
        } else {
            getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()
        }

    /**
     * keepScreenOn gates every other option. For example, (false, true, true, true) clears the
     * screen flag, removes the brightness override, unlocks orientation and shows the system bars.
     * onDestroy calls this with all false to undo any earlier settings.
     */
    @Suppress("DEPRECATION")
    private fun applyWorkshopWindowState(
        keepScreenOn: Boolean,
        maxBrightness: Boolean,
        lockOrientation: Boolean,
        immersiveWorkshop: Boolean,
    ) {
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The attributes object is assigned back to the window because editing its fields alone
        // does not make the window apply the new brightness.
        window.attributes = window.attributes.apply {
            screenBrightness = if (keepScreenOn && maxBrightness) {
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            } else {
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }
        requestedOrientation = if (keepScreenOn && lockOrientation) {
            // LOCKED keeps whatever orientation the screen is in right now, rather than forcing
            // portrait or landscape.
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // API 30 and later use the insets controller, where a swipe shows the bars only briefly.
        // Older versions use the systemUiVisibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                if (keepScreenOn && immersiveWorkshop) {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    show(WindowInsets.Type.systemBars())
                }
            }
        } else {
            window.decorView.systemUiVisibility =
                if (keepScreenOn && immersiveWorkshop) {
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                } else {
                    // Replaces the whole flag set, clearing every immersive and fullscreen flag
                    // set earlier.
                    View.SYSTEM_UI_FLAG_VISIBLE
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logTaskIntentEvent("onCreate")
        // The library is created before setContent because ViewerApp and every callback below use
        // it.
        projectLibrary = ProjectLibrary(this)
        incomingUriState.value = extractIncomingUri(intent)

        setContent {
            GoblinViewerTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = GoblinTokens.Ink,
                ) {
                    // Every remember is keyed on the activity itself, so each lambda is created
                    // once per activity instance and keeps the same identity across
                    // recompositions.
                    val clearIncoming = remember(this) { { incomingUriState.value = null } }
                    // Import path, run on the worker thread. First the file is opened and checked;
                    // only a successful open is imported into the library, and a failed open
                    // becomes an import error carrying the same title and detail. After a
                    // successful import, the stored record's URI is opened again so the UI gets a
                    // result for the library copy. Otherwise libraryReload is null. Both results
                    // reach onResult on the main thread.
                    val onImportUri = remember(this) {
                        { uri: Uri, onResult: (ProjectImportResult, GvasOpenResult?) -> Unit ->
                            ioExecutor.execute {
                                val selected = GvasReader.open(contentResolver, uri)
                                val importResult = if (selected is GvasOpenResult.Success) {
                                    projectLibrary.importProject(contentResolver, uri, selected.summary)
                                } else {
                                    ProjectImportResult.Error(
                                        title = (selected as GvasOpenResult.Error).title,
                                        detail = selected.detail,
                                    )
                                }
                                val libraryReload = (importResult as? ProjectImportResult.Success)?.record?.let { record ->
                                    GvasReader.open(contentResolver, record.uri)
                                }
                                runOnUiThread {
                                    onResult(importResult, libraryReload)
                                }
                            }
                        }
                    }
                    // Reopens a saved project from its stored URI rather than from any original
                    // location.
                    val onOpenRecord = remember(this) {
                        { record: LibraryProject, onResult: (GvasOpenResult) -> Unit ->
                            ioExecutor.execute {
                                val result = GvasReader.open(contentResolver, record.uri)
                                runOnUiThread {
                                    onResult(result)
                                }
                            }
                        }
                    }
                    // Reads the sheet plan for one item; itemIndex is passed through unchanged as
                    // requestedPlanIndex.
                    val onReadSheetPlan = remember(this) {
                        { uri: Uri, summary: GvasProjectSummary, itemIndex: Int, onResult: (SheetPlanResult) -> Unit ->
                            ioExecutor.execute {
                                val result = SheetPlanReader.read(
                                    contentResolver = contentResolver,
                                    uri = uri,
                                    summary = summary,
                                    requestedPlanIndex = itemIndex,
                                )
                                runOnUiThread {
                                    onResult(result)
                                }
                            }
                        }
                    }
                    // Renders from the source URI and its summary, and writes the PDF to
                    // destinationUri.
                    val onExportSheetPdf = remember(this) {
                        { uri: Uri, summary: GvasProjectSummary, destinationUri: Uri, onResult: (SheetPdfExportResult) -> Unit ->
                            ioExecutor.execute {
                                val result = SheetPdfExporter.export(
                                    contentResolver = contentResolver,
                                    sourceUri = uri,
                                    summary = summary,
                                    destinationUri = destinationUri,
                                )
                                runOnUiThread {
                                    onResult(result)
                                }
                            }
                        }
                    }
                    // The app cache directory is passed as cacheRoot for the assembly reader's
                    // use.
                    val onLoadAssembly = remember(this) {
                        { uri: Uri, summary: GvasProjectSummary, onResult: (AssemblyLoadResult) -> Unit ->
                            ioExecutor.execute {
                                val result = AssemblyReader.load(
                                    resolver = contentResolver,
                                    uri = uri,
                                    summary = summary,
                                    cacheRoot = cacheDir,
                                )
                                runOnUiThread {
                                    onResult(result)
                                }
                            }
                        }
                    }
                    // Forwards the UI's workshop toggles unchanged; this runs on the calling
                    // thread, not the executor.
                    val onWindowStateChanged = remember(this) {
                        { keepScreenOn: Boolean, maxBrightness: Boolean, lockOrientation: Boolean, immersiveWorkshop: Boolean ->
                            applyWorkshopWindowState(keepScreenOn, maxBrightness, lockOrientation, immersiveWorkshop)
                        }
                    }
                    ViewerApp(
                        projectLibrary = projectLibrary,
                        libraryRevision = libraryRevisionState.value,
                        incomingUri = incomingUriState.value,
                        onIncomingConsumed = clearIncoming,
                        onImportUri = onImportUri,
                        onOpenRecord = onOpenRecord,
                        onReadSheetPlan = onReadSheetPlan,
                        onExportSheetPdf = onExportSheetPdf,
                        onLoadAssembly = onLoadAssembly,
                        onWindowStateChanged = onWindowStateChanged,
                    )
                }
            }
        }

        // Queued after setContent, so demo seeding waits for any earlier queued task. The revision
        // is bumped only when ensureBundledDemo reports true, and the state write is posted to the
        // main thread.
        ioExecutor.execute {
            if (projectLibrary.ensureBundledDemo()) {
                runOnUiThread {
                    libraryRevisionState.value += 1
                }
            }
        }
    }

    /**
     * Start-side lifecycle hooks log after calling super; the pause, stop and destroy hooks log
     * before calling it.
     */
    override fun onStart() {
        super.onStart()
        logTaskIntentEvent("onStart")
    }

    override fun onResume() {
        super.onResume()
        logTaskIntentEvent("onResume")
    }

    override fun onPause() {
        logTaskIntentEvent("onPause")
        super.onPause()
    }

    override fun onStop() {
        logTaskIntentEvent("onStop")
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        logTaskIntentEvent("onRestart")
    }

    /**
     * setIntent makes later reads of intent, including logging's default source, see this intent.
     * The newly extracted URI replaces any pending one, or clears it to null for unsupported
     * actions.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        logTaskIntentEvent("onNewIntent", intent)
        setIntent(intent)
        incomingUriState.value = extractIncomingUri(intent)
    }

    override fun onDestroy() {
        logTaskIntentEvent("onDestroy")
        // Runs the all-false path of applyWorkshopWindowState, restoring the screen flag,
        // brightness, orientation and system bars.
        applyWorkshopWindowState(
            keepScreenOn = false,
            maxBrightness = false,
            lockOrientation = false,
            immersiveWorkshop = false,
        )
        // shutdownNow discards queued tasks and interrupts the running one, so callbacks for
        // discarded work never reach the UI.
        ioExecutor.shutdownNow()
        super.onDestroy()
    }
}
