/*
 * Tests that a new push token from the messaging service is stored in SessionManager and sent to
 * the server's device records. The test first opens the main screen and confirms the token is
 * empty. It then calls onNewToken on a created service and waits for the server to list the token.
 */
package com.evlalio.leamos.screens

import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.Network.CustomFirebaseListenerService
import com.evlalio.leamos.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The push token: Firebase's server can't be reached here, so the token comes as a new one to the messaging service. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    @Test
    fun aNewTokenIsStoredAndReachesTheServersDevices() {
        ReplacementServer.ensureStarted()
        signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUntil("the main screen") { true }
        assertEquals("", SessionManager.shared.pushToken)

        Robolectric.buildService(CustomFirebaseListenerService::class.java).create().get().onNewToken("token-de-prueba")
        assertEquals("token-de-prueba", SessionManager.shared.pushToken)
        // The check matches the exact JSON key and value, so only a device record carrying this
        // token counts.
        awaitUntil("the device on the server") { serverGet("v1/devices").contains("\"push_token\":\"token-de-prueba\"") }
    }
}
