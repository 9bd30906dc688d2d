// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose push
// server and Google Play services can't be had here. The registration token is made for this
// install on its first request and kept in the app's private preferences, so it stays the same
// across starts, as the real one does until the app's data is cleared.
package com.google.firebase.messaging

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {

    val token: Task<String>
        get() = Task.of {
            val prefs = app.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.getString(TOKEN_KEY, null) ?: newToken().also { prefs.edit().putString(TOKEN_KEY, it).apply() }
        }

    private fun newToken(): String {
        val bytes = ByteArray(96).also { SecureRandom().nextBytes(it) }
        val installationId = UUID.randomUUID().toString().replace("-", "")
        return installationId + ":" + Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        private const val PREFS = "com.google.firebase.messaging"
        private const val TOKEN_KEY = "registration_token"

        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
