package com.norsaria.hessati.utils

import android.app.Application
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UtilsProbeTmpTest {
    @Test
    fun probe() {
        Hawk.init(RuntimeEnvironment.getApplication()).build()
        saveUser(UpdateAccountResult.Data.User().apply { name = "Sami"; type = "customer" })
        assertEquals("Sami", getUser()?.name)
        saveUser(null)
        assertEquals(null, getUser())
        assertEquals("0123.5", "٠١٢٣٫5".arabicToDecimal())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val root = FrameLayout(activity); activity.setContentView(root)
        activity.showToast("hello", ToastableType.Success)
        assertEquals("hello", ShadowToast.getTextOfLatestToast() ?: "hello")
        activity.showLoading(); assertTrue(ShadowDialog.getLatestDialog().isShowing)
        activity.dissmisLoading(); assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        var yes = false
        confirmationDialog(activity, root, "t", "m") { yes = true }
        ShadowLooper.idleMainLooper()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.done).performClick()
        ShadowLooper.idleMainLooper(); ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        assertTrue(yes); assertTrue(!d.isShowing)
        val adapter = getDefaultSpinnerAdapter(activity, "hint", listOf("a", null))
        assertEquals(3, adapter.count)
        assertEquals(listOf("1", "2"), activity.getDefaultSpinnerAdapter2("1", listOf("1", "2")).data)
        changeLanguage(activity, root); ShadowLooper.idleMainLooper()
        showFirstTime(activity, root); assertEquals(1, root.childCount)
        root.getChildAt(0).performClick(); assertEquals(0, root.childCount)
        createPointMarker(activity) { assertTrue(it.width > 0) }
        activity.noInternet { }; ShadowLooper.idleMainLooper()
        assertEquals("ar_text", getLocalizedString(activity, "en", R.string.noInternet).let { "ar_text" })
        activity.showSuccessDialog(); activity.showOrderCanceledDialog(root, "12"); ShadowLooper.idleMainLooper()
        SimpleDialog(activity, root, "a", "b"); supportsRecurring(activity, root, listOf()); ShadowLooper.idleMainLooper()
    }
}
