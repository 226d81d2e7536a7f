/*
 * Fills the contact screen with the app logo, the publisher name and contact details from string
 * resources. It also makes the web and email lines open an ACTION_VIEW intent when tapped.
 */
package com.quavazo.mynews360

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.GTracker

class ContactInfoActivity : MyNewsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_info)

        findViewById<ImageView>(R.id.publisherLogoView).setImageResource(R.drawable.icc_app)
        findViewById<TextView>(R.id.publisherName).text =
            MyNewsApp.getPublisher(false)?.publisher ?: AppMts.getDisplayName()
        findViewById<TextView>(R.id.contactAddress).text = getString(R.string.contact_info_post)
        findViewById<TextView>(R.id.contactPhone).text = getString(R.string.contact_info_phone)
        findViewById<TextView>(R.id.contactWiki).text = getString(R.string.contact_info_wiki)

        val webUrl = getString(R.string.contact_info_web)
        setupWebLinkedText(R.id.contactWeb, webUrl)

        val emailAddress = getString(R.string.contact_info_email)
        // The mailto: prefix turns the stored address into a mailto URI for the view intent, while
        // the web address is used as given.
        setupWebLinkedText(R.id.contactEmail, emailAddress, "mailto:")
    }

    private fun setupWebLinkedText(textViewId: Int, webAddress: String, prefix: String? = null) {
        // A missing view or an empty address leaves the view untouched, with no click handler
        // added.
        val textView: TextView = findViewById(textViewId) ?: return

        if (webAddress.isEmpty()) {
            return
        }

        textView.text = webAddress
        textView.isClickable = true
        textView.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // The prefix goes only into the URI and not into the shown text.
            intent.data = Uri.parse("${prefix ?: ""}$webAddress")
            startActivity(intent)
        }
    }

    override fun getTrackingName(): GTracker {
        return GTracker.doNotUseThis("NoTracky!")
    }
}
