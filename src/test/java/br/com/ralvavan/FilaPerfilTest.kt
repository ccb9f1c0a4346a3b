/*
 * Drives the Fila and Perfil tabs through MainActivity against the StandIn. The tests cover the
 * queue's contents and ready count, a missing queue route, today's stats, switching store and
 * logout.
 */
package br.com.ralvavan

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FilaPerfilTest : AppTest() {
    /**
     * Signs in, launches, and waits for "Soffio v1.0" as the sign that the main screen is up
     * before clicking the tab.
     */
    private fun openTab(driver: String, loja: String, tab: String) {
        signIn(driver, loja)
        launch(MainActivity::class.java)
        waitFor("Soffio v1.0")
        compose.onNodeWithText(tab).performClick()
    }

    @Test fun queueShowsTheReadyOrdersAndTheBadge() {
        openTab("D1", "L1", "Fila")
        waitFor("João Pereira")
        waitFor("Maria Oliveira")
        waitFor("Em preparo: 1   Prontos: 2")
        // The badge itself has no semantics (NavigationBarItem clears its icon's); the same count feeds both.
        assertEquals(2, LocationRepository.queueReadyCount.value)
    }

    @Test fun emptyQueue() {
        openTab("D2", "L3", "Fila")
        waitFor("Nenhum pedido pronto para retirada")
        assertEquals(0, LocationRepository.queueReadyCount.value)
    }

    @Test fun queueRouteMissing() {
        // With the stub's queue route off, the tab must say so and show the request it tried.
        stub.queueRoute = false
        openTab("D1", "L1", "Fila")
        waitFor("Rota não integrada")
        waitFor("GET /api/drivers/queue")
    }

    @Test fun profileShowsTodaysStats() {
        stub.order("O3").apply { driver_id = "D1"; status = "ENTREGUE"; delivered_at = System.currentTimeMillis() }
        openTab("D1", "L1", "Perfil")
        waitFor("Carlos Souza")
        waitFor("Unidade: Unidade Centro")
        waitFor("Entregas: 1")
        // The stats come from the stub's order O3. This device confirmed none, so its own counter
        // stays 0.
        waitFor("Confirmadas neste aparelho: 0")
    }

    @Test fun storeSwitchChecksOutThenIn() {
        openTab("D1", "L1", "Perfil")
        click("Trocar unidade")
        waitFor("Unidade Centro ✓")
        click("Unidade Moema")
        waitFor("Unidade: Unidade Moema")
        assertEquals("L2", session.getLojaId())
        assertEquals("L2", stub.driver("D1").current_loja_id)
        // Exactly one checkout is sent during the switch.
        assertTrue(sent("POST /api/drivers/checkout") == 1)
    }

    @Test fun refusedStoreSwitchKeepsTheStore() {
        openTab("D1", "L1", "Perfil")
        click("Trocar unidade")
        waitFor("Unidade Moema")
        // Taking L2 from the driver's stores after the list is shown makes the check-in refused,
        // and the session must keep L1.
        stub.driver("D1").stores.remove("L2")
        click("Unidade Moema")
        waitFor("Unidade não encontrada")
        assertEquals("L1", session.getLojaId())
    }

    @Test fun logoutGoesBackToLogin() {
        openTab("D1", "L1", "Perfil")
        click("Sair")
        waitFor("Entrar")
        assertFalse(session.isDriverLoggedIn())
        assertNull(session.getLojaId())
        // Logout must also stop LocationService, read as the next service stopped on the shadow
        // application.
        assertEquals(LocationService::class.java.name, org.robolectric.Shadows.shadowOf(app).nextStoppedService.component!!.className)
    }
}
