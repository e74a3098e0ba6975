/*
 * Builds the crash screen entirely in code, with no layout resource: a centred vertical
 * LinearLayout holding a title TextView, a message TextView and an OK Button, with the title also
 * used as the window title.
 */
package com.veldenix.connect4fourinarowfourinaline.android

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shown after the game crashed: the title and message AndroidLauncher puts in the extras
 * EXCEPTION_TITLE and EXCEPTION_MSG, and an OK button that closes it.
 */
class ErrorActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, so the screen still opens, just with blank
        // text.
        val title = intent.getStringExtra("EXCEPTION_TITLE") ?: ""
        val message = intent.getStringExtra("EXCEPTION_MSG") ?: ""
        setTitle(title)

        // Converts 16 dp to pixels: at density 2.0 this gives 32 px, used around the layout and
        // above and below the message.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(padding, padding, padding, padding)

        val titleView = TextView(this)
        titleView.text = title
        titleView.textSize = 22f
        titleView.gravity = Gravity.CENTER
        layout.addView(titleView)

        val messageView = TextView(this)
        messageView.text = message
        messageView.textSize = 16f
        messageView.gravity = Gravity.CENTER
        messageView.setPadding(0, padding, 0, padding)
        layout.addView(messageView)

        val okButton = Button(this)
        okButton.text = getString(android.R.string.ok)
        okButton.setOnClickListener {
            // finish ends only this activity.
            finish()
        }
        layout.addView(okButton)

        setContentView(layout)
    }
}
