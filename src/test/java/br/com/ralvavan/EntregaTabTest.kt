/*
 * Drives the Entrega tab through MainActivity against the StandIn. The tests cover taking an order
 * by code, the availability switch, reporting arrival once, and confirming delivery with the
 * customer's code. Each test asserts on the screen, the session, LocationRepository and the stub's
 * records.
 */
package br.com.ralvavan

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class EntregaTabTest : AppTest() {
    /**
     * Every test starts signed in as D1 at store L1.
     */
    @Before fun mainScreen() = signIn()

    /** The state that taking order O1 on the Entrega tab leaves behind. */
    private fun onOrderO1() {
        // Puts the app straight into the state that taking O1 leaves, without the dialog. The stub
        // assigns the order, and the session holds its id, the Entregando status, and details with
        // seq 101, a total of 8990 cents and complement "Apto 42".
        stub.assign("O1", "D1")
        session.saveActiveOrderId("O1")
        session.saveLastStatus("Entregando")
        session.saveOrderDetails("Maria Oliveira", "Rua Augusta, 1500", -23.5569, -46.6619, "Interfone 42", 101, 8990, 2, "Apto 42")
        launch(MainActivity::class.java)
        waitFor("Maria Oliveira")
    }

    @Test fun takeAnOrderByItsCode() {
        launch(MainActivity::class.java)
        click("Pegar pedido")
        type("Código do pedido", "999")
        click("Confirmar")
        // An unknown code keeps the dialog open with the error, so the same field can be cleared
        // and retyped.
        waitFor("Pedido não encontrado")

        compose.onNodeWithText("Código do pedido").performTextClearance()
        type("Código do pedido", "101")
        click("Confirmar")
        waitFor("Rua Augusta, 1500\nConsolação\nSão Paulo - SP")
        waitFor("Pedido #101")
        waitFor("Complemento: Apto 42")
        assertEquals("Pedido #101 — Boa entrega!", ShadowToast.getTextOfLatestToast())
        assertEquals("O1", session.getActiveOrderId())
        assertEquals("Entregando", LocationRepository.currentStatus.value)
        assertEquals("O1", stub.driver("D1").active_order_id)
        // The driver's ERP status is polled with eventually because it arrives asynchronously.
        eventually { stub.driver("D1").status == "EM_ROTA" }
        assertTrue(stub.log.any { it.contains("dispatch") && it.contains("Carlos Souza") })
    }

    @Test fun switchSendsTheDriversAvailability() {
        launch(MainActivity::class.java)
        // One status PATCH is sent on launch before the switch is touched; the toggle must then
        // send INDISPONIVEL.
        eventually { sent("PATCH /api/wapd/drivers/D1/status") == 1 }
        compose.onNode(isToggleable()).performClick()
        eventually { stub.driver("D1").status == "INDISPONIVEL" }
        waitFor("Indisponível")
        assertFalse(session.isTrackingEnabled())
    }

    @Test fun arrivalIsSentOnce() {
        onOrderO1()
        click("Cheguei no local")
        eventually { stub.order("O1").status == "AGUARDANDO_CLIENTE" }
        compose.waitForIdle()
        assertTrue(gone("Cheguei no local"))
        assertTrue(session.getChegouNotificado())
    }

    @Test fun failedArrivalIsOfferedAgain() {
        onOrderO1()
        // Closing the stub makes the arrival request fail. The flag must then fall back to false
        // so the button returns.
        stub.close()
        click("Cheguei no local")
        eventually { !session.getChegouNotificado() }
        waitFor("Cheguei no local")
    }

    @Test fun deliveryChecksTheCustomersCode() {
        onOrderO1()
        click("Confirmar entrega")
        type("Código do cliente", "0000")
        click("Confirmar")
        waitFor("Código inválido. Verifique com o cliente.")
        assertEquals("EM_ROTA", stub.order("O1").status)

        compose.onNodeWithText("Código do cliente").performTextClearance()
        type("Código do cliente", "4821")
        click("Confirmar")
        // "Pegar pedido" shows again only once the active order is cleared.
        waitFor("Pegar pedido")
        assertEquals("Entrega confirmada! ✓", ShadowToast.getTextOfLatestToast())
        assertEquals("ENTREGUE", stub.order("O1").status)
        assertNull(session.getActiveOrderId())
        assertEquals("Voltando", session.getLastStatus())
        assertEquals(1, session.getDeliveriesToday())
        eventually { stub.driver("D1").status == "RETORNANDO" }
    }
}
