/*
 * Drives MainActivity's Compose screens under Robolectric: login and store check-in, restoring a
 * saved session with its permission requests, the update dialog, the tracking button and the
 * heartbeat that follows the panel. Tests type into and click fields found by their texts, wait
 * for screen texts with waitFor(), and then check the session, LocationRepository, the services
 * started, or the driver and order state on `stub`. login() launches the activity and submits the
 * form, and it gives the scenario back so a test can recreate it.
 */
package br.com.ralvavan

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private fun login(tel: String, pw: String) = launch(MainActivity::class.java).also {
        type("Telefone", tel)
        type("Senha", pw)
        click("Entrar")
    }

    /**
     * This phone's driver has two stores, so login stops on the store picker.
     */
    @Test fun loginKeepsTheDriverAndOpensCheckIn() {
        val scenario = login("11990000001", "entrega1")
        waitFor("Em qual unidade")
        waitFor("Unidade Moema")
        assertEquals("tok-carlos", session.getDriverToken())
        assertEquals(listOf("L1", "L2"), session.getStores().map { it.loja_id })
        assertEquals(-23.55052, session.getPizzeriaLat()!!, 1e-4)
        // Login saves the token, both stores and the pizzeria point, but no store until one is
        // picked.
        assertNull(session.getLojaId())
        // A rotation or restart before the choice still asks for the store
        scenario.recreate()
        waitFor("Unidade Moema")
    }

    @Test fun loginErrors() {
        login("11990000001", "")
        // An empty password gives the fill-in message.
        waitFor("Preencha todos os campos")
        type("Senha", "errada")
        click("Entrar")
        // A wrong password shows the server's 401 text.
        waitFor("Telefone ou senha inválidos")
        // With the server closed, the next login fails at the connection and shows the network
        // message.
        stub.close()
        click("Entrar")
        waitFor("Falha de rede")
        assertFalse(session.isDriverLoggedIn())
    }

    @Test fun checkInOnThePickedStoreOpensTheMainScreen() {
        login("11990000001", "entrega1")
        click("Unidade Moema")
        waitFor("Soffio v1.0")
        assertEquals("L2", session.getLojaId())
        // The check-in reaches the server, which records L2 as the driver's current store.
        assertEquals("L2", stub.driver("D1").current_loja_id)
    }

    @Test fun checkInRefusedKeepsTheScreen() {
        login("11990000001", "entrega1")
        waitFor("Unidade Moema")
        // Taking L2 away from the driver makes the server refuse the check-in with that error
        // text, which the screen shows while it stays on the picker.
        stub.driver("D1").stores.remove("L2")
        click("Unidade Moema")
        waitFor("Unidade não encontrada")
        assertFalse(session.isCheckedIn())
    }

    /**
     * The second driver has a single store, so login checks in without showing the picker.
     */
    @Test fun oneStoreChecksInDirectly() {
        login("11990000002", "entrega2")
        waitFor("Soffio v1.0")
        assertEquals("L3", session.getLojaId())
        click("Fila")
        // The queue tab shows the counts for L3, the store of that check-in.
        waitFor("Em preparo: 1   Prontos: 0")
    }

    @Test fun savedSessionRestoresAndAsksForPermissions() {
        signIn()
        session.saveLastStatus("Voltando")
        session.saveActiveOrderId("O1")
        val scenario = launch(MainActivity::class.java)
        waitFor("Soffio v1.0")
        assertEquals("Voltando", LocationRepository.currentStatus.value)
        assertEquals("O1", LocationRepository.activeOrderId.value)
        // The saved session skips login, loads the saved status and order into the repository and
        // starts LocationService.
        assertEquals(LocationService::class.java.name, startedServices().single().component!!.className)
        scenario.onActivity { activity ->
            val first = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS), first.requestedPermissions.toList())
            shadowOf(app).grantPermissions(*first.requestedPermissions)
            // IntArray(3) holds three zeros, which is PERMISSION_GRANTED for each permission.
            activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, IntArray(3))
            assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            // After background location, the battery-optimization exemption screen is opened.
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test fun newVersionOffersTheUpdate() {
        stub.version = "2.0"
        val scenario = launch(MainActivity::class.java)
        click("ATUALIZAR")
        // ATUALIZAR opens a VIEW intent and closes the dialog.
        scenario.onActivity { assertEquals(Intent.ACTION_VIEW, shadowOf(it).nextStartedActivity.action) }
        assertTrue(gone("Nova versão disponível"))
        scenario.recreate()
        // After a recreate the dialog is offered again, and AGORA NÃO dismisses it.
        click("AGORA NÃO")
        compose.waitForIdle()
        assertTrue(gone("Nova versão disponível"))
    }

    @Test fun sameVersionShowsNoDialog() {
        launch(MainActivity::class.java)
        // The version is checked once at launch, and a matching version shows no dialog.
        eventually { sent("GET /prod/app/version") == 1 }
        compose.waitForIdle()
        assertTrue(gone("Nova versão disponível"))
    }

    @Test fun powerButtonStopsAndRestartsTracking() {
        signIn()
        launch(MainActivity::class.java)
        waitFor("Soffio v1.0")
        // Takes the start intents from launch, so the single() below checks only the one the
        // button starts.
        startedServices()
        compose.onNodeWithContentDescription("Rastreamento").performClick()
        compose.waitForIdle()
        val status = startedServices().single()
        assertEquals(LocationService.ACTION_SEND_STATUS, status.action)
        assertEquals("INDISPONIVEL", status.getStringExtra(LocationService.EXTRA_STATUS))
        // Turning tracking off sends INDISPONIVEL through the service's status action and then
        // stops the service.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("INDISPONIVEL", LocationRepository.currentStatus.value)
        assertFalse(session.isTrackingEnabled())

        compose.onNodeWithContentDescription("Rastreamento").performClick()
        eventually { stub.driver("D1").status == "DISPONIVEL" && sent("PATCH /api/wapd/drivers/D1/status") == 2 }
        // Turning it back on PATCHes DISPONIVEL, the test's second status call, and starts the
        // service with no action.
        assertEquals(null, startedServices().single().action)
        assertTrue(session.isTrackingEnabled())
    }

    @Test fun heartbeatDisconnectsOnlyWithoutAnOrder() {
        signIn()
        session.saveActiveOrderId("O1")
        launch(MainActivity::class.java)
        waitFor("Soffio v1.0")
        // The first status PATCH comes from the launch.
        eventually { sent("PATCH /api/wapd/drivers/D1/status") == 1 }
        stub.setStatus("D1", "INDISPONIVEL")
        compose.mainClock.advanceTimeBy(30_000)
        eventually { sent("GET /api/drivers/me") == 1 }
        compose.waitForIdle()
        // After 30 s of Compose clock the heartbeat reads drivers/me; the panel says INDISPONIVEL,
        // but tracking stays on because an order is active.
        assertTrue(session.isTrackingEnabled())

        session.clearActiveOrder()
        compose.mainClock.advanceTimeBy(30_000)
        eventually { ShadowToast.getTextOfLatestToast() == "Você foi desconectado pelo painel." }
        assertFalse(session.isTrackingEnabled())
        // Without the order the next heartbeat follows the panel: it shows a toast, turns tracking
        // off and sets INDISPONIVEL locally.
        assertEquals("INDISPONIVEL", LocationRepository.currentStatus.value)
    }
}
