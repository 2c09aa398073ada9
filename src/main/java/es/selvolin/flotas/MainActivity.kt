/*
 * Builds the app's only screen in code and keeps it in step with FleetRuntime. onCreate lays out a
 * status header, a role picker with a name field, a linking section with QR and paste field, the
 * driver's shift buttons and one row per linked contact, then collects runtime.screen so each
 * published value goes through draw. draw rewrites the texts, shows or hides sections by role and
 * reuses contact rows keyed by contact id. Every button handler runs inside attempt. Scanning and
 * starting a shift leave the activity and come back through onActivityResult and
 * onRequestPermissionsResult, matched by the SCAN and ROUTE request codes.
 */
package es.selvolin.flotas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File

/**
 * The one screen, built in code because R has no layouts. It redraws on every FleetScreen
 * emission, and every failure ends in setError.
 */
class MainActivity : Activity() {
    /**
     * Runs on the main thread. onDestroy cancels it, which ends the screen collection and any QR
     * capture still pending from onActivityResult.
     */
    private val scope = MainScope()
    private lateinit var runtime: FleetRuntime
    /** The camera writes its photo here, through the FileProvider root of xml/qr_paths. */
    internal val scanFile by lazy { File(cacheDir, "qr/scan.jpg") }
    /**
     * Holds the last code created here or returned by accept. When it is empty, draw shows
     * runtime.response instead.
     */
    private var code = ""
    /**
     * Holds the string last put into codeText and the QR, so draw rebuilds the bitmap only when
     * the text changes.
     */
    private var shownCode = ""
    /**
     * Set from the "messages" extra. The next draw uses it once to scroll the contacts into view.
     */
    private var showMessages = false
    /**
     * Maps contact id to its row, in insertion order, so draw can compare the keys with the
     * contacts' order. Reusing a row keeps any half-typed message in its field.
     */
    private val rows = mutableMapOf<String, ContactRow>()

    private lateinit var scroll: ScrollView
    private lateinit var header: TextView
    private lateinit var modeText: TextView
    private lateinit var connectionsText: TextView
    private lateinit var noteText: TextView
    private lateinit var errorText: TextView
    private lateinit var roles: RadioGroup
    private lateinit var nameField: EditText
    private lateinit var link: LinearLayout
    private lateinit var qr: ImageView
    private lateinit var codeText: TextView
    private lateinit var pasteField: EditText
    private lateinit var driver: LinearLayout
    private lateinit var contactsView: LinearLayout

    /**
     * Holds only the views draw refreshes. The message field and buttons are wired once in
     * contactRow.
     */
    private class ContactRow(val view: LinearLayout, val name: TextView, val state: TextView, val messages: TextView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runtime = FleetRuntime.get(this)
        val root = column()
        header = root.text(); modeText = root.text(); connectionsText = root.text(); noteText = root.text()
        errorText = root.text().apply { setTextColor(Color.rgb(176, 0, 32)) }
        root.text("Perfil")
        roles = RadioGroup(this).apply {
            // Ids are ordinal + 1 because RadioGroup reports -1 when nothing is checked. draw and
            // profile map back with the same + 1.
            Role.entries.forEach { role -> addView(RadioButton(this@MainActivity).apply { id = role.ordinal + 1; text = role.label }) }
        }
        root.addView(roles)
        nameField = root.field("Nombre")
        root.button("Guardar") { profile() }
        link = column().also(root::addView)
        link.text("Vincular otro móvil")
        link.button("Crear código") { attempt("No se pudo crear el código.") { show(runtime.invitation()) } }
        link.button("Escanear QR", MainActivityLinkScan(this))
        /**
         * With adjustViewBounds, maxHeight caps the QR at 720 px and keeps its square shape.
         */
        qr = ImageView(this).apply { adjustViewBounds = true; maxHeight = 720 }.also(link::addView)
        /**
         * Selectable, so the code can also be copied by hand instead of scanned.
         */
        codeText = link.text().apply { setTextIsSelectable(true) }
        pasteField = link.field("Pega aquí el código")
        link.button("Vincular") { accept(pasteField.text.toString()) }
        driver = column().also(root::addView)
        driver.button("Iniciar servicio", MainActivityRouteService(this))
        driver.button("Descanso") { attempt("No se pudo cambiar el estado.") { runtime.stop(Mode.REST) } }
        driver.button("Finalizar") { attempt("No se pudo cambiar el estado.") { runtime.stop(Mode.OFF) } }
        contactsView = column().also(root::addView)
        scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)
        /**
         * Only covers a fresh launch. onNewIntent handles the extra when the activity already
         * exists.
         */
        showMessages = intent.getBooleanExtra("messages", false)
        /**
         * Every value the runtime publishes is drawn on the main thread until scope is cancelled.
         */
        scope.launch { runtime.screen.collect { draw(it) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Redraws at once with the current value, because no new emission may come to trigger the
        // scroll.
        if (intent.getBooleanExtra("messages", false)) { showMessages = true; draw(runtime.screen.value) }
    }

    /**
     * Tells the runtime whether the screen is on show between onStart and onStop.
     */
    override fun onStart() { super.onStart(); runtime.visible(true) }

    override fun onStop() { runtime.visible(false); super.onStop() }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun draw(screen: FleetScreen) {
        header.text = screen.role?.let { "${it.label} · ${screen.name}" } ?: "Elige tu función y tu nombre."
        modeText.text = screen.mode.label
        connectionsText.text = "Conexiones: ${screen.connections}"
        noteText.text = screen.note
        // Fills the picker and name from the saved profile only while nothing is checked, so later
        // redraws never overwrite a choice the user has not yet saved.
        if (screen.role != null && roles.checkedRadioButtonId == -1) { roles.check(screen.role.ordinal + 1); nameField.setText(screen.name) }
        // Linking needs a saved role.
        link.visibility = if (screen.role == null) View.GONE else View.VISIBLE
        driver.visibility = if (screen.role == Role.DRIVER) View.VISIBLE else View.GONE
        // Example: after a pasted invite, accept returns a reply and code holds it. If accept
        // returns null, code becomes "" and runtime.response is shown.
        val shown = code.ifEmpty { runtime.response }
        if (shown != shownCode) {
            shownCode = shown; codeText.text = shown
            qr.setImageBitmap(if (shown.isEmpty()) null else QrImage.display(shown))
        }
        val ids = screen.contacts.map { it.contact.id }
        // Any added, removed or reordered contact drops rows for contacts that are gone and
        // detaches every row. The loop below then re-attaches them in screen order. For rows [a,
        // b] and contacts [b], only b is kept and re-added.
        if (ids != rows.keys.toList()) { rows.keys.retainAll(ids.toSet()); contactsView.removeAllViews() }
        screen.contacts.forEach { item ->
            val row = rows.getOrPut(item.contact.id) { contactRow(item.contact) }
            // Skips rows that are already attached when the id list was unchanged, so they are not
            // added twice.
            if (row.view.parent == null) contactsView.addView(row.view)
            row.name.text = item.contact.name
            // Only Tráfico sees modes and fixes, e.g. "En servicio · 40.41680, -3.70380 (±8 m)". A
            // contact with no mode reads "Sin datos".
            row.state.text = if (screen.role != Role.DISPATCH) "" else (item.mode?.label ?: "Sin datos") +
                (item.point?.let { " · %.5f, %.5f (±%.0f m)".format(it.lat, it.lon, it.accuracy) } ?: "")
            // Outgoing lines show whether the other phone has acknowledged them; incoming lines
            // are prefixed with the contact's name.
            row.messages.text = item.messages.joinToString("\n") {
                if (it.outgoing) "Tú: ${it.text}" + (if (it.received) " ✓ recibido" else " · enviando") else "${item.contact.name}: ${it.text}"
            }
        }
        // The scroll is posted so it runs after layout has given contactsView its top. The flag is
        // cleared first, so it scrolls once per request.
        if (showMessages) { showMessages = false; scroll.post { scroll.scrollTo(0, contactsView.top) } }
    }

    private fun contactRow(contact: MobileContact): ContactRow {
        val view = column()
        val row = ContactRow(view, view.text().apply { textSize = 18f }, view.text(), view.text())
        val field = view.field("Mensaje")
        // The field is cleared only after message returns without throwing, so a failed send keeps
        // the typed text.
        view.button("Enviar") { attempt("No se pudo enviar el mensaje.") { runtime.message(contact, field.text.toString()); field.setText("") } }
        view.button("Desvincular") { attempt("No se pudo desvincular.") { runtime.unlink(contact) } }
        return row
    }

    /**
     * Any failure other than a plain IllegalArgumentException from runtime.profile is shown as the
     * role-change refusal.
     */
    private fun profile() = attempt("Desvincula los móviles antes de cambiar de función.") {
        val role = Role.entries.firstOrNull { it.ordinal + 1 == roles.checkedRadioButtonId }
            ?: throw IllegalArgumentException("Elige Conductor o Tráfico.")
        runtime.profile(role, nameField.text.toString())
    }

    /** Links with a pasted or scanned code, and shows the reply code when one is returned. */
    fun accept(raw: String) = attempt("El código no es válido.") {
        // A null reply becomes "", which clears code so draw falls back to runtime.response.
        show(runtime.accept(raw) ?: "")
        // Reached only when accept did not throw, so a rejected code stays in the field.
        pasteField.setText("")
    }

    private fun show(value: String) { code = value; draw(runtime.screen.value) }

    fun setError(message: String) { errorText.text = message }

    fun scan() = attempt("No hay cámara disponible.") {
        // The qr folder under cacheDir may not exist yet.
        scanFile.parentFile?.mkdirs()
        // The authority must match the FileProvider declared as "$packageName.files", or
        // getUriForFile throws and attempt shows the camera fallback.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", scanFile)
        // The grant flags let the camera app write the photo to the URI. The result returns under
        // SCAN.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION), SCAN)
    }

    /** Asks for the permissions that are missing, then starts the shift. */
    fun service() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never ask
        // for it.
        val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            (if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // When something is missing, begin waits for the dialog's answer in
        // onRequestPermissionsResult.
        if (missing.isEmpty()) begin() else requestPermissions(missing.toTypedArray(), ROUTE)
    }

    private fun begin() = attempt("No se pudo iniciar el servicio.") { runtime.begin(this) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // begin runs once the dialog returns, whichever grants came back.
        if (requestCode == ROUTE) begin()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed capture does nothing. On success, reading the photo runs in scope.
        if (requestCode == SCAN && resultCode == RESULT_OK) scope.launch { captureQr() }
    }

    /** Clears the last error, runs the job and shows its refusal, or the fallback text. */
    private fun attempt(fallback: String, job: () -> Unit) {
        setError("")
        try { job() } catch (e: Exception) {
            // The exact-class check excludes subclasses such as NumberFormatException. "Failed
            // requirement." is the default message of Kotlin's require, so require(false) shows
            // the fallback.
            setError(e.message?.takeIf { e.javaClass == IllegalArgumentException::class.java && it != "Failed requirement." } ?: fallback)
        }
    }

    /**
     * Padding is in pixels. Each helper below adds its new view to the receiver and returns it.
     */
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
    private fun LinearLayout.text(value: String = "") = TextView(this@MainActivity).apply { text = value; textSize = 16f }.also(::addView)
    private fun LinearLayout.field(hint: String) = EditText(this@MainActivity).apply { this.hint = hint }.also(::addView)
    private fun LinearLayout.button(label: String, click: () -> Unit) =
        Button(this@MainActivity).apply { text = label; setOnClickListener { click() } }.also(::addView)

    /**
     * Request codes that route results back to scan and service.
     */
    private companion object { const val SCAN = 7; const val ROUTE = 8 }
}
