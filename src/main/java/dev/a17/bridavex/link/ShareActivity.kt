/*
 * The "Send to iPhone" share target: receives a shared link, text or file (ACTION_SEND), hands it
 * to Outbox.add, shows Outbox's answer as a toast and closes. It has no screen of its own.
 */
package dev.a17.bridavex.link

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shared file can only be read while this activity holds the grant, so it is copied
        // before the activity closes.
        val said = runCatching { Outbox.add(this, intent) }.getOrElse { "Couldn't send that to your iPhone." }
        Toast.makeText(applicationContext, said, Toast.LENGTH_LONG).show()
        finish()
    }
}
