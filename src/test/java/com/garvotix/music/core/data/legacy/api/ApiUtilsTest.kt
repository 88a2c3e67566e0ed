/*
 * Checks how ApiUtils turns server JSON into a radio station and into a subscription status. The
 * JSON is written inline, so the parse is tested without any request, though the data environment
 * is still started before each test.
 */
package com.garvotix.music.core.data.legacy.api

import android.app.Application
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiUtilsTest {

    @Before
    fun setUp() {
        // The test environment starts before every test, because the parsers are called in an app
        // context where the data layer is running.
        DataTestEnv.start()
    }

    @Test
    fun stationStreamsFromItsPropertyLinkAndHasNoCoverWhenBlank() {
        // The top-level cover is an empty string and the stream link sits inside property, so both
        // the blank-cover and the nested-link cases are exercised.
        val station = ApiUtils.parseStation(JSONObject(
            """{"id":3,"name":"Jazz","sys_name":"jazz","cover":"","state":1,
               "property":{"big_cover":"jazz.png","link":"http://radio.test/jazz"}}"""))

        assertEquals(3, station.id)
        assertEquals("http://radio.test/jazz", station.url)
        // The property link gives both url and playingUrl.
        assertEquals("http://radio.test/jazz", station.playingUrl)
        // A blank cover is stored as null, not as an empty string.
        assertNull(station.cover)
    }

    @Test
    fun subscriptionStatusKeepsStatusAndPaymentMethods() {
        // The second argument is the array of available payment methods, and the third is left
        // empty.
        val status = ApiUtils.parseSubscriptionStatus(
            JSONObject("""{"type":2,"status":1,"trial":0,"subtype":"month"}"""), JSONArray("[\"card\"]"), emptyList())

        // Type 2 with status 1 maps to the active-subscription value.
        assertEquals(SubStatusStatus.ACTIVE_SUBSCRIPTION.value, status.status)
        assertEquals("month", status.periodType)
        assertEquals(listOf("card"), status.changesAvailable.toList())
    }
}
