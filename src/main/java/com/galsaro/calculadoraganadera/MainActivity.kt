/*
 * A livestock breeding calculator screen that adds a species' gestation days to a mating date to
 * estimate birth, or subtracts days of gestation from a palpation date to estimate service. Both
 * date buttons pass through a daily free-use gate backed by SharedPreferences "RutedPrefs", which
 * also stores a premium flag and its activation time; entering the matching security code sets the
 * flag for 365 days. On creation the screen also checks a remote text file for a newer version
 * code, and it can swap the calculator for a WebView store page until back is pressed.
 */
package com.galsaro.calculadoraganadera

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var tvResultadoParto: TextView
    private lateinit var tvResultadoServicio: TextView
    private lateinit var etDiasGestacion: EditText
    private lateinit var etDiasPalpacion: EditText
    private lateinit var tvDeviceId: TextView
    private lateinit var layoutCalculadora: View
    private lateinit var contenedorWeb: View
    private lateinit var webViewSoftware: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnActivarPremium: Button

    /**
     * Compared against the first comma-separated field of the remote version file; only a strictly
     * greater number triggers the update dialog.
     */
    val CURRENT_VERSION_CODE = 112 
    /**
     * A JVM system property can override the base host used for the version file, the APK and the
     * store page.
     */
    private val SERVIDOR = System.getProperty("servidor") ?: "https://agrocalc.example"
    private val VERSION_URL = "$SERVIDOR/app/version_calculadora_ganadera.txt"
    val APK_URL = "$SERVIDOR/app/calculadora_ganadera.apk"
    private val MAX_USOS_GRATIS = 3 

    private val calendario = Calendar.getInstance()
    /**
     * Kept so onDestroy can cancel the update check, which runs in a scope not tied to the
     * activity lifecycle.
     */
    private var comprobacionActualizacion: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvResultadoParto = findViewById(R.id.tvResultadoParto)
        tvResultadoServicio = findViewById(R.id.tvResultadoServicio)
        etDiasGestacion = findViewById(R.id.etDiasGestacion)
        etDiasPalpacion = findViewById(R.id.etDiasPalpacion)
        tvDeviceId = findViewById(R.id.tvDeviceId)
        
        layoutCalculadora = findViewById(R.id.layoutCalculadora)
        contenedorWeb = findViewById(R.id.contenedorWeb)
        webViewSoftware = findViewById(R.id.webViewSoftware)
        progressBar = findViewById(R.id.progressBar)
        btnActivarPremium = findViewById(R.id.btnActivarPremium)

        // Identificación del dispositivo
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "ID_DESCONOCIDO"

        // Actualizar interfaz según estado Premium
        actualizarInterfazPremium(deviceId.uppercase())

        val spinnerEspecies = findViewById<Spinner>(R.id.spinnerEspecies)
        val listaEspecies = arrayOf("Vaca (280 d)", "Búfala (310 d)", "Yegua (340 d)", "Cerda (114 d)", "Oveja/Cabra (150 d)")
        spinnerEspecies.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listaEspecies)

        // The spinner fires this once on setup with position 0, so the field starts at 280 days;
        // positions follow the order of listaEspecies.
        spinnerEspecies.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val dias = when(position) {
                    1 -> "310"
                    2 -> "340"
                    3 -> "114"
                    4 -> "150"
                    else -> "280"
                }
                etDiasGestacion.setText(dias)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // ENLACES DE BOTONES CON SEGURIDAD PREMIUM
        findViewById<Button>(R.id.btnSeleccionarFecha).setOnClickListener {
            // The gate decides first; the picker opens only if a use is allowed, and the chosen
            // date is then passed to the calculation.
            ejecutarConProteccionPremium { mostrarDatePicker { calcularParto(it) } }
        }

        findViewById<Button>(R.id.btnFechaPalpacion).setOnClickListener {
            ejecutarConProteccionPremium { mostrarDatePicker { calcularServicio(it) } }
        }

        findViewById<Button>(R.id.btnAbrirSoftware).setOnClickListener {
            abrirTiendaWeb()
        }

        // Botón de activación Premium
        btnActivarPremium.setOnClickListener {
            mostrarDialogoPremium(deviceId.uppercase())
        }

        checkUpdates()
    }

    /**
     * Only toggles the activation button and the label; the plain device ID is shown only to
     * non-premium users so they can request a code.
     */
    private fun actualizarInterfazPremium(deviceId: String) {
        val prefs = getSharedPreferences("RutedPrefs", Context.MODE_PRIVATE)
        val esPremium = prefs.getBoolean("es_premium", false)

        if (esPremium) {
            btnActivarPremium.visibility = View.GONE
            tvDeviceId.text = "⭐ VERSIÓN PREMIUM ACTIVA"
            tvDeviceId.setTextColor(resources.getColor(android.R.color.holo_orange_dark))
        } else {
            btnActivarPremium.visibility = View.VISIBLE
            tvDeviceId.text = "ID DISPOSITIVO: $deviceId"
        }
    }

    private fun ejecutarConProteccionPremium(accion: () -> Unit) {
        val prefs = getSharedPreferences("RutedPrefs", Context.MODE_PRIVATE)
        val esPremium = prefs.getBoolean("es_premium", false)
        val fechaActivacion = prefs.getLong("fecha_activacion", 0L)
        
        val fechaActual = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val fechaUltimoUso = prefs.getString("fecha_ultimo_uso", "")

        // RECARGA DIARIA SILENCIOSA: Si el día cambió, se resetea el contador sin avisar
        if (fechaActual != fechaUltimoUso) {
            prefs.edit().putInt("contador_usos", 0).putString("fecha_ultimo_uso", fechaActual).apply()
        }

        var usos = prefs.getInt("contador_usos", 0)

        val unAnioEnMilis = 365L * 24 * 60 * 60 * 1000
        // Premium lasts 365 days of wall-clock milliseconds from activation; an activation time of
        // 0 with the flag set counts as expired.
        val suscripcionCaducada = esPremium && (System.currentTimeMillis() - fechaActivacion > unAnioEnMilis)

        if (esPremium && !suscripcionCaducada) {
            accion()
            return
        }

        // On the call that detects expiry the flag is cleared but the action is refused and the
        // limit dialog shown whatever the counter says; later calls fall back to the normal free
        // quota.
        if (suscripcionCaducada) {
            prefs.edit().putBoolean("es_premium", false).apply()
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).uppercase()
            actualizarInterfazPremium(deviceId)
            Toast.makeText(this, "Su suscripción anual ha vencido.", Toast.LENGTH_LONG).show()
        }

        // The counter is incremented before running the action, so with 3 allowed uses the toast
        // reads 1, 2, 3 and the fourth call of the day opens the dialog.
        if (usos < MAX_USOS_GRATIS && !suscripcionCaducada) {
            prefs.edit().putInt("contador_usos", usos + 1).apply()
            Toast.makeText(this, "Uso gratuito diario ${usos + 1} de $MAX_USOS_GRATIS", Toast.LENGTH_SHORT).show()
            accion()
        } else {
            // Usos gratuitos agotados: se ofrece activar Premium
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "ID"
            AlertDialog.Builder(this)
                .setTitle("🚀 Límite diario alcanzado")
                .setMessage("Has agotado tus 3 cálculos gratuitos de hoy.\n\nVuelve mañana para obtener 3 más o pásate a Premium ahora para cálculos ilimitados.")
                .setPositiveButton("ACTIVAR PREMIUM") { _, _ ->
                    mostrarDialogoPremium(deviceId.uppercase())
                }
                .setNegativeButton("CERRAR", null)
                .show()
        }
    }

    // --- DIÁLOGO PREMIUM CON ID INTEGRADO ---
    private fun mostrarDialogoPremium(deviceId: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Activar Suscripción Premium")

        // The dialog body is built in code: a code input above the uppercased device ID the user
        // must send.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val inputCodigo = EditText(this).apply {
            hint = "Ingresa el código de seguridad"
        }
        layout.addView(inputCodigo)

        val tvId = TextView(this).apply {
            text = "\nID para enviar a AGROCALC:\n$deviceId"
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        layout.addView(tvId)

        builder.setView(layout)

        builder.setPositiveButton("ACTUALIZAR PREMIUM") { _, _ ->
            val codigoIngresado = inputCodigo.text.toString().trim().uppercase()
            val anioActual = Calendar.getInstance().get(Calendar.YEAR)
            val base = 8367 
            
            val suma = anioActual + base
            // The expected code is "RTD", the full ID, its first two characters, then the current
            // year plus base. For an ID "AB12" it is "RTDAB12AB" followed by that sum, so a code
            // stops matching when the calendar year changes.
            val codigoCorrecto = "RTD$deviceId" + deviceId.take(2) + suma
            val codigoMaestro = "MASTER_CODE_PLACEHOLDER"

            // On success the activation time is reset, and recreate() reruns onCreate so the label
            // and button reflect the new state.
            if (codigoIngresado == codigoCorrecto || codigoIngresado == codigoMaestro) {
                getSharedPreferences("RutedPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("es_premium", true)
                    .putLong("fecha_activacion", System.currentTimeMillis())
                    .apply()
                
                Toast.makeText(this, "¡Premium activado con éxito!", Toast.LENGTH_LONG).show()
                recreate()
            } else {
                Toast.makeText(this, "Código de seguridad incorrecto", Toast.LENGTH_SHORT).show()
            }
        }

        builder.setNeutralButton("WHATSAPP") { _, _ ->
            val mensaje = "Hola AGROCALC, quiero activar la versión Premium. Mi ID es: $deviceId"
            val numero = "15550100000"
            // The message is URI-encoded so spaces and the colon survive as the text query
            // parameter.
            val url = "https://api.whatsapp.com/send?phone=$numero&text=${Uri.encode(mensaje)}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        builder.setNegativeButton("CANCELAR", null)
        builder.show()
    }

    private fun checkUpdates() {
        comprobacionActualizacion = CoroutineScope(Dispatchers.IO).launch {
            try {
                // The timestamp query parameter makes each request URL unique so cached copies of
                // the version file are not reused.
                val url = URL("$VERSION_URL?t=${System.currentTimeMillis()}")
                val conexion = url.openConnection() as HttpURLConnection
                conexion.setRequestProperty("User-Agent", "Mozilla/5.0")
                // Only the connect timeout is set; reading the body uses the default read timeout.
                conexion.connectTimeout = 10000
                val res = try {
                    // Expected body is "code,name"; split always yields at least one element, so
                    // the isNotEmpty check never fails.
                    conexion.inputStream.bufferedReader().use { it.readText() }.split(",")
                } finally {
                    conexion.disconnect()
                }
                withContext(Dispatchers.Main) {
                    if (res.isNotEmpty()) {
                        // A non-numeric first field throws here, inside the outer try, so a
                        // malformed file is silently ignored like a network error.
                        val codigoVersion = res[0].trim().toInt()
                        val nombreVersion = if(res.size >= 2) res[1].trim() else "Nueva"
                        if (codigoVersion > CURRENT_VERSION_CODE) {
                            AlertDialog.Builder(this@MainActivity).setTitle("🚀 ¡Actualización Disponible!")
                                .setMessage("Versión $nombreVersion lista para descargar.")
                                .setCancelable(false)
                                .setPositiveButton("ACTUALIZAR") { _, _ ->
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL)))
                                }.show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Sin conexión o respuesta inválida: se omite la comprobación
            }
        }
    }

    /**
     * Hides the calculator and loads the store page; the WebView client and settings are
     * reassigned on every open.
     */
    private fun abrirTiendaWeb() {
        layoutCalculadora.visibility = View.GONE
        contenedorWeb.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        webViewSoftware.settings.javaScriptEnabled = true
        webViewSoftware.settings.domStorageEnabled = true
        webViewSoftware.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Hides the spinner once the page finishes loading; it is shown again each time
                // the store is opened.
                progressBar.visibility = View.GONE
            }
        }
        webViewSoftware.loadUrl("$SERVIDOR/tienda/")
    }

    private fun mostrarDatePicker(callback: (Calendar) -> Unit) {
        // Month is zero-based both from the dialog and in Calendar.set, so it passes through
        // unchanged; the new Calendar keeps the current time of day.
        val dp = DatePickerDialog(this, { _, a, m, d -> 
            val f = Calendar.getInstance()
            f.set(a, m, d)
            callback(f) 
        },
        calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH))
        dp.show()
    }

    private fun calcularParto(f: Calendar) {
        // An empty or non-numeric field falls back to the cow's 280 days.
        val dias = etDiasGestacion.text.toString().toIntOrNull() ?: 280 
        // Adding to DAY_OF_YEAR rolls over months and years; e.g. 10/01 plus 114 days gives 04/05
        // in a non-leap year.
        f.add(Calendar.DAY_OF_YEAR, dias)
        tvResultadoParto.text = "PARTO ESTIMADO: ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(f.time)}"
    }

    private fun calcularServicio(f: Calendar) {
        // An empty field means zero days back, so the estimate equals the palpation date itself.
        val diasAtras = etDiasPalpacion.text.toString().toIntOrNull() ?: 0
        f.add(Calendar.DAY_OF_YEAR, -diasAtras) 
        tvResultadoServicio.text = "SERVICIO ESTIMADO: ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(f.time)}"
    }

    override fun onBackPressed() {
        // Back from the store returns to the calculator without leaving the activity; the WebView
        // keeps its loaded page.
        if (contenedorWeb.visibility == View.VISIBLE) {
            contenedorWeb.visibility = View.GONE
            layoutCalculadora.visibility = View.VISIBLE
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        comprobacionActualizacion?.cancel()
        super.onDestroy()
    }
}
