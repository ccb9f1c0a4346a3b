/*
 * Tests the br.com.alrovio.ralvavan login screen: the right user and password start one service,
 * whose intent carries the userId that then appears in the GPS post for a fix, while a wrong
 * password shows the error and starts nothing.
 */
package br.com.ralvavan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import br.com.alrovio.ralvavan.MainActivity as OlderMainActivity

class OlderEntryTest : AppTest() {
    @Test fun rightPairTracksThatUser() {
        launch(OlderMainActivity::class.java)
        type("Usuário", "192")
        type("Senha", "PASSWORD_PLACEHOLDER_192")
        click("Entrar")
        val intent = startedServices().single()
        assertEquals(192, intent.getIntExtra("userId", -1))
        fix(startService(intent).get(), -23.5600, -46.6400)
        eventually { stub.log.any { it.startsWith("POST /prod/gps") && it.contains(""""userId":192""") } }
    }

    @Test fun wrongPasswordStartsNothing() {
        launch(OlderMainActivity::class.java)
        type("Usuário", "192")
        type("Senha", "errada")
        click("Entrar")
        waitFor("Usuário ou senha inválidos")
        assertTrue(startedServices().isEmpty())
    }
}
