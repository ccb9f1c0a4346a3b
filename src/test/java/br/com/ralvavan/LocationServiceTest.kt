/*
 * Runs LocationService under Robolectric with a signed-in driver. Each test seeds the session or
 * the panel on `stub`, feeds the service fixes through fix() or intents, and waits with
 * eventually() for the expected request lines in the log or for new LocationRepository and session
 * values. quietly() covers the opposite case, showing that nothing more was sent, which
 * eventually() cannot wait for. poll() moves the main looper's clock ahead so the service's timed
 * checks run without real waiting.
 */
package br.com.ralvavan

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LocationServiceTest : AppTest() {
    /**
     * Runs before every test, so the service always starts with a driver in the session; the
     * status lines checked below all name driver D1.
     */
    @Before fun driver() = signIn()

    /**
     * Builds the whole expected log line, for example status("EM_ROTA") gives the PATCH for D1
     * with body {"status":"EM_ROTA"}, so counts tell one status from another.
     */
    private fun status(s: String) = """PATCH /api/wapd/drivers/D1/status {"status":"$s"}"""
    /**
     * Gives background requests 300 ms and then runs whatever they posted to the main looper, so a
     * later count includes any late extra send.
     */
    private fun quietly() { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Ids 1 and 2 are read in these tests as the tracking notification and the new-order alert.
     */
    private fun title(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(id).extras.getString(Notification.EXTRA_TITLE)
    /**
     * Advances the paused main looper by 30 s, so tasks the service scheduled within that span run
     * at once.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

    @Test fun fixesPostGpsTrackTheOrderAndDetectArrival() {
        session.saveActiveOrderId("O1")
        session.saveLastStatus("Entregando")
        // The saved order carries the door coordinates that the arrival check at the end measures
        // against.
        session.saveOrderDetails("Maria Oliveira", "Rua Augusta, 1500", -23.5569, -46.6619, null, 101)
        val service = startService().get()
        fix(service, -23.5600, -46.6400)
        // An active order makes one fix go both to the GPS API and to that order's tracking route.
        eventually { sent("POST /prod/gps") == 1 && sent("POST /api/orders/O1/tracking") == 1 }
        val gps = stub.log.first { it.startsWith("POST /prod/gps") }
        // The body holds the coordinates as the Double values serialize (-23.5600 becomes -23.56),
        // the saved last status, and the driver's name and phone from the session.
        assertTrue(gps, gps.contains(""""latitude":-23.56,"longitude":-46.64,"status":"Entregando","driver_name":"Carlos Souza","driver_phone":"11990000001""""))
        eventually { LocationRepository.lastApiResponse.value == "Localização registrada" }
        // This pair is the point that later moves are measured from.
        assertEquals(-23.56 to -46.64, LocationRepository.lastSentLocation.value)

        fix(service, -23.5601, -46.6400) // 11 m: neither is sent again
        fix(service, -23.5603, -46.6400) // 33 m from the last sent point
        // The 33 m fix sends tracking again, and the GPS count below is 2 as well, so both sends
        // begin somewhere between 11 and 33 m of movement.
        eventually { sent("POST /api/orders/O1/tracking") == 2 }
        quietly()
        assertEquals(2, sent("POST /prod/gps"))

        fix(service, -23.5570, -46.6619) // 11 m from the door
        fix(service, -23.5569, -46.6619)
        // The server's arrived route sets AGUARDANDO_CLIENTE, so waiting on that status waits for
        // the request itself.
        eventually { stub.order("O1").status == "AGUARDANDO_CLIENTE" }
        quietly()
        // Only one arrived request goes out for the two fixes near the door, and the session flag
        // records that arrival was reported.
        assertEquals(1, sent("POST /api/orders/O1/arrived"))
        assertTrue(session.getChegouNotificado())
    }

    @Test fun returningToTheStoreGoesChegandoThenLivre() {
        session.saveLastStatus("Voltando")
        val service = startService().get()
        fix(service, -23.5640, -46.633308) // 1.5 km
        fix(service, -23.5630, -46.633308)
        // CHEGANDO_LOJA reaches the ERP while the driver is still far out, yet the local status
        // stays Voltando, so the two approach checks use different distances.
        eventually { sent(status("CHEGANDO_LOJA")) == 1 }
        assertEquals("Voltando", LocationRepository.currentStatus.value)
        fix(service, -23.5532, -46.633308) // 300 m
        // At 300 m the local status becomes Chegando and is also saved in the session.
        assertEquals("Chegando", LocationRepository.currentStatus.value)
        assertEquals("Chegando", session.getLastStatus())
        fix(service, -23.5509, -46.633308) // 40 m
        // At 40 m the driver is Livre and DISPONIVEL is sent, while CHEGANDO_LOJA was not sent
        // again on the closer fixes.
        assertEquals("Livre", LocationRepository.currentStatus.value)
        eventually { sent(status("DISPONIVEL")) == 1 }
        assertEquals(1, sent(status("CHEGANDO_LOJA")))
    }

    @Test fun intentsSetAndClearTheOrderAndSendTheStatus() {
        val controller = startService()
        fix(controller.get(), -23.5600, -46.6400)
        // Sets the status straight in the repository, so the notification built after the order is
        // set shows a delivery in progress.
        LocationRepository.updateStatus("Entregando")
        session.saveOrderDetails("João Pereira", "Rua da Consolação, 300", null, null, null, 102)
        // Delivers one start command as the system would for a startService intent with that
        // action and extra.
        fun command(action: String, extra: String, value: String) =
            controller.withIntent(Intent(app, LocationService::class.java).setAction(action).putExtra(extra, value)).startCommand(0, 2)
        command(LocationService.ACTION_SET_ORDER, LocationService.EXTRA_ORDER_ID, "O2")
        assertEquals("O2", LocationRepository.activeOrderId.value)
        assertEquals("O2", session.getActiveOrderId())
        // Setting the order updates both the repository and the session and retitles notification
        // 1 with the customer saved just above.
        assertEquals("🛵 Em entrega — João Pereira", title(1))

        command(LocationService.ACTION_CLEAR_ORDER, "", "")
        assertNull(LocationRepository.activeOrderId.value)
        assertNull(session.getActiveOrderId())
        // Clearing removes the order from both and puts notification 1 back to its plain title.
        assertEquals("Soffio — GPS Ativo", title(1))

        command(LocationService.ACTION_SEND_STATUS, LocationService.EXTRA_STATUS, "INDISPONIVEL")
        // The status action both posts to the GPS API with that status and PATCHes it to the ERP.
        eventually { stub.log.any { it.startsWith("POST /prod/gps") && it.contains("INDISPONIVEL") } && sent(status("INDISPONIVEL")) == 1 }
    }

    @Test fun remotePollFollowsTheOperator() {
        val controller = startService()
        // The assignment exists only on the server until the next poll reads it.
        stub.assign("O2", "D1")
        poll()
        // One poll takes over the assigned order, answers EM_ROTA, switches the local status to
        // Entregando, stores the customer and posts notification 2.
        eventually { session.getActiveOrderId() == "O2" && sent(status("EM_ROTA")) == 1 }
        assertEquals("Entregando", LocationRepository.currentStatus.value)
        assertEquals("João Pereira", session.getOrderCustomer())
        assertEquals("Novo pedido despachado!", title(2))

        stub.markArrived("O2")
        poll()
        // An arrival marked on the panel sets the session's arrival flag on the next poll.
        eventually { session.getChegouNotificado() }

        stub.cancel("O2")
        poll()
        eventually { session.getActiveOrderId() == null }
        // A cancelled order is dropped on the next poll and the driver returns to Livre.
        assertEquals("Livre", LocationRepository.currentStatus.value)

        stub.assign("O4", "D1")
        poll()
        eventually { session.getActiveOrderId() == "O4" }
        stub.unassign("D1")
        poll()
        // Each clear gives the driver back as DISPONIVEL, as the start did.
        eventually { session.getActiveOrderId() == null && sent(status("DISPONIVEL")) == 3 }
        assertEquals("Livre", LocationRepository.currentStatus.value)

        stub.setStatus("D1", "INDISPONIVEL")
        poll()
        // A panel status of INDISPONIVEL makes the service stop itself on the next poll.
        eventually { shadowOf(controller.get()).isStoppedBySelf }
    }

    @Test fun stoppingSendsIndisponivel() {
        val first = startService()
        fix(first.get(), -23.5600, -46.6400)
        first.destroy()
        // With no active order, stopping sends INDISPONIVEL both to the GPS API and to the ERP.
        eventually { sent(status("INDISPONIVEL")) == 1 && stub.log.any { it.startsWith("POST /prod/gps") && it.contains("INDISPONIVEL") } }

        session.saveActiveOrderId("O1") // with an order the ERP keeps the driver
        val second = startService()
        fix(second.get(), -23.5600, -46.6400)
        second.destroy()
        eventually { stub.log.count { it.startsWith("POST /prod/gps") && it.contains("INDISPONIVEL") } == 2 }
        quietly()
        // The second stop, with an order, added only the GPS post, so the ERP status count is
        // still the one from the first stop.
        assertEquals(1, sent(status("INDISPONIVEL")))
    }
}
