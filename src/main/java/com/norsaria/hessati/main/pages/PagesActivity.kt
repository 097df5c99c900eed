/*
 * Shows a privacy policy or about page inside an AdvancedWebView, chosen by the "PAGE" intent
 * extra and localized by the "Lang" value stored in Hawk, which defaults to "en". onCreate
 * inflates the layout, registers the activity as the app's current screen, wires the back view and
 * then calls initViews. initViews attaches a listener that shows a loading indicator while a page
 * loads, then picks the URL and title. The back key, the back view and any options menu item all
 * close the screen.
 */
package com.norsaria.hessati.main.pages

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.openInBrowser
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import im.delight.android.webview.AdvancedWebView

class PagesActivity : AppCompatActivity() {
    /**
     * Passes the base context through LocaleManager before anything else uses it, so resources
     * resolve in the chosen locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pages)
        // Set at creation as well as in onResume, so the reference exists before the first resume.
        App.currentDisplayedActivity = this
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        initViews()
        findViewById<TextView>(R.id.version).setText(
            "v : "
        )
    }

    private fun initViews() {
        // Both the finish and error callbacks dismiss the loading indicator, so a failed load does
        // not leave it showing. Download and external page requests are ignored.
        findViewById<AdvancedWebView>(R.id.webview).setListener(
            this,
            object : AdvancedWebView.Listener {
                override fun onPageStarted(url: String?, favicon: Bitmap?) {
                    showLoading(this@PagesActivity, true)
                }

                override fun onPageFinished(url: String?) {
                    dissmisLoading(this@PagesActivity)
                }

                override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
                    dissmisLoading(this@PagesActivity)
                    showToast(this@PagesActivity, resources.getString(R.string.someError))
                }

                override fun onDownloadRequested(
                    url: String?,
                    suggestedFilename: String?,
                    mimeType: String?,
                    contentLength: Long,
                    contentDisposition: String?,
                    userAgent: String?
                ) {
                }

                override fun onExternalPageRequest(url: String?) {
                }
            })

        // With no "PAGE" extra, or a value other than "PRIVACY" or "About", nothing loads and the
        // title and company row stay as the layout defines them. The match is case sensitive. For
        // example, lang "ar" with "PRIVACY" loads urlWebsite + "/ar/policy".
        val page = intent.getStringExtra("PAGE")
        if (page != null) {
            val lang: String = Hawk.get("Lang","en")

            when (page) {
                "PRIVACY" -> {
                    findViewById<TextView>(R.id.pageTitle).text=resources.getString(R.string.privacyPolicy)
                    findViewById<AdvancedWebView>(R.id.webview).loadUrl(
                        "${BaseApi.urlWebsite}/${lang}/policy"
                    )
                    findViewById<LinearLayout>(R.id.company).visibility=View.GONE
                }
                "About" -> {
                    findViewById<TextView>(R.id.pageTitle).text=resources.getString(R.string.aboutUs)
                    findViewById<AdvancedWebView>(R.id.webview).loadUrl(
                        "${BaseApi.urlWebsite}/${lang}/terms"
                    )
                    // Only the About page shows the company row, which opens an external browser
                    // when tapped. The privacy page hides it.
                    findViewById<LinearLayout>(R.id.company).visibility=View.VISIBLE
                    findViewById<LinearLayout>(R.id.company).setOnClickListener {
                        openInBrowser(this@PagesActivity, "https://www.developer-company.example")

                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Closes the screen for every menu item, not only the home arrow enabled in onCreate.
        finish()
        return super.onOptionsItemSelected(item)
    }
}
