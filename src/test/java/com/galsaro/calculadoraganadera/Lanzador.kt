package com.galsaro.calculadoraganadera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

// Arranque de la app bajo Robolectric, como desde el lanzador de Android (no es una prueba: no comprueba nada).
// Imprime los textos de la pantalla y del diálogo abierto, y guarda la ventana en target/pantalla.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lanzador {

    @Test
    fun iniciar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (i in 1..30) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowDialog.getLatestDialog() != null) break
            Thread.sleep(100)
        }
        val ventana = actividad.window.decorView
        textos(ventana).forEach(::println)
        ShadowDialog.getLatestDialog()?.let { textos(it.window!!.decorView).forEach(::println) }

        val imagen = Bitmap.createBitmap(ventana.width, ventana.height, Bitmap.Config.ARGB_8888)
        ventana.draw(Canvas(imagen))
        FileOutputStream("target/pantalla.png").use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: target/pantalla.png")
    }
}

// Textos visibles de una vista y de sus hijas
fun textos(vista: View): List<String> = when {
    vista.visibility != View.VISIBLE -> emptyList()
    vista is TextView -> listOf(vista.text.toString()).filter { it.isNotBlank() }
    vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}
