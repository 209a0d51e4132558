package com.galsaro.calculadoraganadera

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun iniciar(): MainActivity {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return actividad
    }

    @Test
    fun inicioMuestraElIdDelDispositivo() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val actividad = iniciar()
        assertEquals("ID DISPOSITIVO: A1B2C3D4", actividad.findViewById<TextView>(R.id.tvDeviceId).text.toString())
        assertEquals(View.VISIBLE, actividad.findViewById<Button>(R.id.btnActivarPremium).visibility)
    }
}
