/*
 * Robolectric tests drive MainActivity through its views, dialogs and toasts. They check gestation
 * and palpation date arithmetic, the three-per-day free-use counter, premium activation and
 * expiry, the WhatsApp contact intent, the update check against a local HTTP server, and the
 * embedded store. Every test first runs the @Before setup, which fixes the device ID and sets the
 * servidor property, and then builds the activity through iniciar. Helpers click a view and then
 * drain the main looper, so dialogs and toasts exist before the assertions read them. Tests also
 * write and read the RutedPrefs preferences directly to set up or check state.
 */
package com.galsaro.calculadoraganadera

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Declared as a getter, so each access fetches the preferences from the current test's
     * application instead of keeping one instance across tests.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("RutedPrefs", Context.MODE_PRIVATE)

    @Before
    fun dispositivoSinServidor() {
        // Tests expect this fixed ANDROID_ID in uppercase as A1B2C3D4 in the device label, the
        // activation dialog and the WhatsApp text.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Stays in effect unless a test starts its own server, and the store test expects its URL
        // to be built from this value.
        System.setProperty("servidor", "http://127.0.0.1:9")
    }

    private fun iniciar(): MainActivity {
        // setup() runs the create, start and resume steps, and the idle call that follows runs
        // whatever startup posted to the main looper.
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return actividad
    }

    private fun pulsar(boton: View) {
        boton.performClick()
        // Without this idle call, dialogs, toasts and view changes posted by the click handler
        // would not exist yet when the test reads them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogo() = ShadowDialog.getLatestDialog()

    private fun textosDelDialogo() = textos(dialogo().window!!.decorView)

    private fun texto(actividad: MainActivity, id: Int) = actividad.findViewById<TextView>(id).text.toString()

    // Pulsa el botón y responde al calendario con la fecha dada
    private fun elegirFecha(actividad: MainActivity, boton: Int, anio: Int, mes: Int, dia: Int) {
        pulsar(actividad.findViewById(boton))
        // Only the most recent dialog is available, so this cast assumes the button opened the
        // calendar and not the limit dialog.
        val calendario = dialogo() as DatePickerDialog
        // Months are zero-based Calendar constants, and the app only reacts once the positive
        // button is pressed.
        calendario.updateDate(anio, mes, dia)
        pulsar(calendario.getButton(Dialog.BUTTON_POSITIVE))
    }

    // Atiende en 127.0.0.1 con la respuesta dada y apunta la app a él
    private fun servidor(respuesta: String, atendido: CountDownLatch = CountDownLatch(1)): HttpServer {
        // Port 0 lets the system choose a free port, which is read back when the property is set.
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        servidor.createContext("/") { intercambio ->
            intercambio.sendResponseHeaders(200, 0)
            intercambio.responseBody.use { it.write(respuesta.toByteArray()) }
            // The latch is counted down after the body is written, so a waiting test knows the
            // request was fully answered.
            atendido.countDown()
        }
        servidor.start()
        // This must run before iniciar so that the app's update request reaches this server.
        System.setProperty("servidor", "http://127.0.0.1:${servidor.address.port}")
        return servidor
    }

    /**
     * Polls because the update reply arrives off the main thread; each round drains the looper so
     * a posted dialog can appear, and the helper returns null once ms has passed.
     */
    private fun esperarDialogo(ms: Long = 5000): Dialog? {
        val fin = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            dialogo()?.let { return it }
            if (System.currentTimeMillis() > fin) return null
            Thread.sleep(50)
        }
    }

    @Test
    fun inicioMuestraElIdDelDispositivo() {
        val actividad = iniciar()
        assertEquals("ID DISPOSITIVO: A1B2C3D4", texto(actividad, R.id.tvDeviceId))
        assertEquals(View.VISIBLE, actividad.findViewById<View>(R.id.btnActivarPremium).visibility)
    }

    @Test
    fun especieEscribeSusDias() {
        val actividad = iniciar()
        actividad.findViewById<Spinner>(R.id.spinnerEspecies).setSelection(3)
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing entry 3 should fill in 114 days.
        assertEquals("114", texto(actividad, R.id.etDiasGestacion))
    }

    @Test
    fun partoEsLaFechaDeServicioMasLosDias() {
        val actividad = iniciar()
        actividad.findViewById<EditText>(R.id.etDiasGestacion).setText("114")
        elegirFecha(actividad, R.id.btnSeleccionarFecha, 2025, Calendar.NOVEMBER, 20)
        // 20 Nov 2025 plus 114 days: 10 days to 30 Nov, then 41 at the end of Dec, 72 at the end
        // of Jan, 100 at the end of Feb, and 114 on 14 Mar 2026.
        assertEquals("PARTO ESTIMADO: 14/03/2026", texto(actividad, R.id.tvResultadoParto))
        actividad.findViewById<EditText>(R.id.etDiasGestacion).setText("")
        // With the field empty, 10 Mar 2025 to 15 Dec 2025 is 280 days, which is the default this
        // asserts.
        elegirFecha(actividad, R.id.btnSeleccionarFecha, 2025, Calendar.MARCH, 10)
        assertEquals("PARTO ESTIMADO: 15/12/2025", texto(actividad, R.id.tvResultadoParto))
    }

    @Test
    fun servicioEsLaFechaDePalpacionMenosLosDias() {
        val actividad = iniciar()
        actividad.findViewById<EditText>(R.id.etDiasPalpacion).setText("45")
        elegirFecha(actividad, R.id.btnFechaPalpacion, 2025, Calendar.MARCH, 10)
        // 10 Mar 2025 minus 45 days: 10 days back reaches 28 Feb, 28 more reaches 31 Jan, and 7
        // more reaches 24 Jan.
        assertEquals("SERVICIO ESTIMADO: 24/01/2025", texto(actividad, R.id.tvResultadoServicio))
    }

    @Test
    fun tresUsosGratisAlDiaLuegoElLimiteYOtroDiaVuelveACero() {
        val actividad = iniciar()
        // Each opening of the calendar counts as one use, even though it is dismissed without
        // picking a date.
        for (n in 1..3) {
            pulsar(actividad.findViewById(R.id.btnSeleccionarFecha))
            assertEquals("Uso gratuito diario $n de 3", ShadowToast.getTextOfLatestToast())
            (dialogo() as DatePickerDialog).dismiss()
        }
        pulsar(actividad.findViewById(R.id.btnSeleccionarFecha))
        // The fourth press shows the limit dialog instead of the calendar, and its positive button
        // leads on to the activation dialog.
        assertTrue(textosDelDialogo().contains("🚀 Límite diario alcanzado"))
        pulsar((dialogo() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE))
        assertTrue(textosDelDialogo().contains("Activar Suscripción Premium"))

        // Backdating the last-use day resets the count, and since the next press uses the other
        // button, both buttons share one counter.
        prefs.edit().putString("fecha_ultimo_uso", "20000101").commit()
        pulsar(actividad.findViewById(R.id.btnFechaPalpacion))
        assertEquals("Uso gratuito diario 1 de 3", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codigoIncorrectoNoActivaPremium() {
        val actividad = iniciar()
        pulsar(actividad.findViewById(R.id.btnActivarPremium))
        assertTrue(textosDelDialogo().any { it.endsWith("A1B2C3D4") })
        // The EditText is reached inside the AlertDialog custom view as the first child of that
        // view's first child.
        val campo = (dialogo().findViewById<ViewGroup>(androidx.appcompat.R.id.custom).getChildAt(0) as ViewGroup).getChildAt(0)
        (campo as EditText).setText("123456")
        pulsar((dialogo() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE))
        assertEquals("Código de seguridad incorrecto", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("es_premium", false))
    }

    @Test
    fun premiumDeMasDeUnAnioVence() {
        prefs.edit().putBoolean("es_premium", true)
            .putLong("fecha_activacion", System.currentTimeMillis() - 366L * 24 * 60 * 60 * 1000).commit()
        val actividad = iniciar()
        pulsar(actividad.findViewById(R.id.btnSeleccionarFecha))
        assertEquals("Su suscripción anual ha vencido.", ShadowToast.getTextOfLatestToast())
        assertEquals("ID DISPOSITIVO: A1B2C3D4", texto(actividad, R.id.tvDeviceId))
        // With true as the default, this passes only if es_premium is stored as false, not merely
        // removed.
        assertFalse(prefs.getBoolean("es_premium", true))
    }

    @Test
    fun whatsappLlevaElIdDelDispositivo() {
        val actividad = iniciar()
        pulsar(actividad.findViewById(R.id.btnActivarPremium))
        // The neutral button of the activation dialog is the WhatsApp contact.
        pulsar((dialogo() as AlertDialog).getButton(Dialog.BUTTON_NEUTRAL))
        val intent = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://api.whatsapp.com/send?"))
        assertTrue(intent.data!!.getQueryParameter("text")!!.contains("A1B2C3D4"))
    }

    @Test
    fun actualizacionDisponibleAbreLaDescarga() {
        // The second comma-separated part shows up in the dialog text; 120 leads to an offer,
        // while 112 in the next test does not.
        val servidor = servidor("120,2.0")
        val actividad = iniciar()
        esperarDialogo()
        // Stopping the server here is harmless, because the download URL comes from the property
        // and not from the reply.
        servidor.stop(0)
        assertTrue(textosDelDialogo().containsAll(listOf("🚀 ¡Actualización Disponible!", "Versión 2.0 lista para descargar.")))
        pulsar((dialogo() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE))
        val intent = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(System.getProperty("servidor") + "/app/calculadora_ganadera.apk", intent.dataString)
    }

    @Test
    fun sinVersionNuevaNoHayDialogo() {
        val atendido = CountDownLatch(1)
        val servidor = servidor("112,1.1.2", atendido)
        iniciar()
        // Awaiting the latch proves the request was answered, so a missing dialog means no offer
        // rather than a reply that has not arrived yet.
        assertTrue(atendido.await(5, TimeUnit.SECONDS))
        servidor.stop(0)
        assertNull(esperarDialogo(500))
    }

    @Test
    fun tiendaSeAbreYAtrasVuelveALaCalculadora() {
        val actividad = iniciar()
        val calculadora = actividad.findViewById<View>(R.id.layoutCalculadora)
        val web = actividad.findViewById<WebView>(R.id.webViewSoftware)
        val progreso = actividad.findViewById<View>(R.id.progressBar)
        pulsar(actividad.findViewById(R.id.btnAbrirSoftware))
        assertEquals(View.GONE, calculadora.visibility)
        assertEquals(View.VISIBLE, actividad.findViewById<View>(R.id.contenedorWeb).visibility)
        assertEquals(View.VISIBLE, progreso.visibility)
        // No server was started, so the store URL comes from the property set in the @Before
        // setup.
        assertEquals("http://127.0.0.1:9/tienda/", shadowOf(web).lastLoadedUrl)
        // The page-finished callback is invoked by hand, and it should hide the progress bar.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertEquals(View.GONE, progreso.visibility)
        // The first back press leaves the web view for the calculator, and the second finishes the
        // activity.
        actividad.onBackPressed()
        assertEquals(View.VISIBLE, calculadora.visibility)
        actividad.onBackPressed()
        assertTrue(actividad.isFinishing)
    }
}
