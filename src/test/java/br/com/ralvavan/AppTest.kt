/*
 * Base class for the Robolectric UI tests. Each test gets a fresh StandIn, helpers that wait on
 * Compose semantics or drive the main looper, and direct control of LocationService. Setup runs
 * before anything is launched. After each test the scenarios are closed, and the stub last.
 */
package br.com.ralvavan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.StandIn

/**
 * Shared by the tests: the stand-in with the app's base URLs pointed at it, a fresh
 * LocationRepository, a phone-sized screen, and short UI helpers.
 */
@RunWith(AndroidJUnit4::class)
// Wider than 320dp, a dialog with a text field never gets idle under Robolectric (its issue 8460).
@Config(qualifiers = "w320dp-h800dp-xhdpi")
abstract class AppTest {
    /**
     * An empty rule launches no activity; tests start one with launch so it can be closed
     * afterwards.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: StandIn
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Builds a new SessionManager over the application context on every read.
     */
    val session get() = SessionManager(app)

    @Before fun startStandIn() {
        stub = StandIn()
        System.setProperty("ralvavan.erp.url", stub.erpUrl)
        System.setProperty("ralvavan.gps.url", stub.gpsUrl)
        System.setProperty("ralvavan.version.url", stub.gpsUrl)
        // LocationRepository is used as a singleton, so its values would otherwise carry over
        // between tests in the same process; the order and status are reset each time.
        LocationRepository.clearActiveOrder()
        LocationRepository.updateStatus("Livre")
    }

    private val scenarios = mutableListOf<ActivityScenario<*>>()
    fun <A : Activity> launch(activity: Class<A>): ActivityScenario<A> = ActivityScenario.launch(activity).also { scenarios += it }

    @After fun stop() {
        scenarios.forEach { it.close() }
        stub.close()
    }

    /** The session that login and check-in leave behind. */
    fun signIn(driver: String = "D1", loja: String = "L1") {
        val d = stub.driver(driver)
        val s = stub.store(loja)
        // The stub driver's store is set to match, so server and session agree on the check-in.
        d.current_loja_id = loja
        session.saveDriverAuth(d.id, d.token, d.name, d.phone)
        session.saveLojaCheckin(loja, s.name, s.lat, s.lng)
    }

    fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    /**
     * Waits by substring but clicks with onNodeWithText's exact match, which must find exactly one
     * node, so the full text is needed.
     */
    fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }
    fun type(label: String, value: String) { waitFor(label); compose.onNodeWithText(label).performTextInput(value) }

    /** Runs the main looper (where Retrofit answers) until check holds, for 5 s at most. */
    fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            // The standard check throws IllegalStateException once 5 s have passed without the
            // condition.
            check(System.currentTimeMillis() < end) { "condition not met in 5 s" }
            Thread.sleep(20)
        }
    }
    /**
     * Counts log lines starting with the request, for example "PATCH /api/wapd/drivers/D1/status".
     */
    fun sent(request: String) = stub.log.count { it.startsWith(request) }

    /** LocationService as the system runs it; fixes go to its LocationCallback as a device's would. */
    fun startService(intent: Intent = Intent(app, LocationService::class.java)): ServiceController<LocationService> =
        Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
    fun fix(service: LocationService, lat: Double, lng: Double) {
        // Reads the private locationCallback field by reflection, so renaming that field breaks
        // every test using fix.
        val field = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (field.get(service) as LocationCallback).onLocationResult(
            LocationResult.create(listOf(Location("gps").apply { latitude = lat; longitude = lng })))
    }
    /**
     * Drains the shadow's queue of started intents; a second call returns only intents started
     * after the first.
     */
    fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()
}
