/*
 * Parses one server JSON object into a Subscription and checks each field. The well-formed
 * creation date parses, and the malformed authorization date comes back null without failing the
 * whole parse. The absent plan is also null.
 */
package com.evlalio.leamos.models

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The subscription status that the profile and the video gate read comes from this parsing. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    @Test
    fun parsesTheServersSubscriptionAndLeavesOnlyAMalformedDateNull() {
        val subscription = Subscription.init(JSONObject("""
            {"id": "s1", "status": "authorized", "external_status": "active",
             "date_created": "2021-03-04 10:11:12", "date_authorized": "not a date"}
        """))

        assertEquals("s1", subscription.id)
        assertEquals("authorized", subscription.status)
        assertEquals("active", subscription.externalStatus)
        // One good and one bad date in the same object show that a bad date spoils only its own
        // field.
        assertNotNull(subscription.created)
        assertNull(subscription.authorized)
        assertNull(subscription.plan)
    }
}
