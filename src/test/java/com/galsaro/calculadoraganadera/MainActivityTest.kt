package com.galsaro.calculadoraganadera

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun sinServidor() {
        System.setProperty("servidor", "http://127.0.0.1:9")
    }

    private fun iniciar(): MainActivity {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return actividad
    }

    // Atiende en 127.0.0.1 con la respuesta dada y apunta la app a él
    private fun servidor(respuesta: String, atendido: CountDownLatch = CountDownLatch(1)): HttpServer {
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        servidor.createContext("/") { intercambio ->
            intercambio.sendResponseHeaders(200, 0)
            intercambio.responseBody.use { it.write(respuesta.toByteArray()) }
            atendido.countDown()
        }
        servidor.start()
        System.setProperty("servidor", "http://127.0.0.1:${servidor.address.port}")
        return servidor
    }

    private fun pulsar(dialogo: androidx.appcompat.app.AlertDialog, boton: Int) {
        dialogo.getButton(boton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun esperarDialogo(ms: Long = 5000): Dialog? {
        val fin = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.let { return it }
            if (System.currentTimeMillis() > fin) return null
            Thread.sleep(50)
        }
    }

    @Test
    fun inicioMuestraElIdDelDispositivo() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val actividad = iniciar()
        assertEquals("ID DISPOSITIVO: A1B2C3D4", actividad.findViewById<TextView>(R.id.tvDeviceId).text.toString())
        assertEquals(View.VISIBLE, actividad.findViewById<Button>(R.id.btnActivarPremium).visibility)
    }

    @Test
    fun actualizacionDisponibleAbreLaDescarga() {
        val servidor = servidor("120,2.0")
        val actividad = iniciar()
        val dialogo = esperarDialogo() as androidx.appcompat.app.AlertDialog
        servidor.stop(0)
        assertTrue(textos(dialogo.window!!.decorView).containsAll(listOf("🚀 ¡Actualización Disponible!", "Versión 2.0 lista para descargar.")))
        pulsar(dialogo, Dialog.BUTTON_POSITIVE)
        val intent = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(System.getProperty("servidor") + "/app/calculadora_ganadera.apk", intent.dataString)
    }

    @Test
    fun sinVersionNuevaNoHayDialogo() {
        val atendido = CountDownLatch(1)
        val servidor = servidor("112,1.1.2", atendido)
        iniciar()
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
        actividad.findViewById<Button>(R.id.btnAbrirSoftware).performClick()
        assertEquals(View.GONE, calculadora.visibility)
        assertEquals(View.VISIBLE, actividad.findViewById<View>(R.id.contenedorWeb).visibility)
        assertEquals(View.VISIBLE, progreso.visibility)
        assertEquals("http://127.0.0.1:9/tienda/", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertEquals(View.GONE, progreso.visibility)
        actividad.onBackPressed()
        assertEquals(View.VISIBLE, calculadora.visibility)
        actividad.onBackPressed()
        assertTrue(actividad.isFinishing)
    }
}
