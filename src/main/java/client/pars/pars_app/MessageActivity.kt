package client.pars.pars_app

import android.app.Activity
import android.os.Bundle

/**
 * Tells the user that the requested Wi-Fi network could not be joined or was lost.
 */
class MessageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
    }
}
