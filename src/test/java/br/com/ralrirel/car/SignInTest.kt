/*
 * Runs sign-in through the car host. A signed-out start lands on the sign-in screen, and the
 * e-mail and password steps lead to the station list. Input errors stay on screen, and a token the
 * server refuses is cleared.
 */
package br.com.ralrirel.car

import android.content.pm.PackageManager
import androidx.car.app.model.signin.InputSignInMethod
import androidx.car.app.model.signin.SignInTemplate
import androidx.car.app.testing.TestScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    private fun input() = (host.template() as SignInTemplate).signInMethod as InputSignInMethod

    @Test
    fun hostStartsTheServiceOnHomeAndSignedOutDriverIsAskedToSignIn() {
        host.start()
        val meta = host.app.packageManager
            .getApplicationInfo(host.app.packageName, PackageManager.GET_META_DATA).metaData
        // The manifest must carry the car application metadata pointing at the automotive app
        // descriptor resource.
        assertEquals(R.xml.automotive_app_desc, meta.getInt("com.google.android.gms.car.application"))
        val pushed = host.carContext.getCarService(TestScreenManager::class.java).screensPushed
        // HomeScreen is pushed first, and SignInScreen only appears on top afterwards.
        assertTrue(pushed.first() is HomeScreen)
        assertTrue(host.waitFor { host.top as? SignInScreen } is SignInScreen)
        assertEquals("E-mail", input().hint.toString())
    }

    @Test
    fun signingInWithEmailThenPasswordLandsOnTheStations() {
        host.start()
        host.waitFor { host.top as? SignInScreen }
        host.submit(AppTest.DRIVER)
        assertEquals(InputSignInMethod.INPUT_TYPE_PASSWORD, input().inputType)
        host.submit(AppTest.PASSWORD)
        host.waitFor { host.top as? HomeScreen }
        val rows = CarHost.rows(host.loaded()).map { it.title.toString() }
        assertTrue(rows.toString(), "Eletroposto Paulista" in rows)
    }

    @Test
    fun blankEntryAndWrongPasswordShowErrorsAndSendNothing() {
        host.start()
        host.waitFor { host.top as? SignInScreen }
        host.submit(" ")
        assertEquals("Informe o e-mail.", input().errorMessage.toString())
        host.submit(AppTest.DRIVER)
        // Blank entries never reach the server: each shows its own message and keeps the current
        // step.
        host.submit("")
        assertEquals("Informe a senha.", input().errorMessage.toString())
        host.submit("errada")
        host.waitFor { input().errorMessage }
        assertEquals("E-mail ou senha incorretos.", input().errorMessage.toString())
        // After the refusal the screen is back at the e-mail step with the address filled in, and
        // nothing is stored.
        assertEquals(AppTest.DRIVER, input().defaultValue.toString())
        assertNull(CarCredentials.load(host.app))
    }

    @Test
    fun refusedCredentialsAreClearedAndSignInComesBack() {
        // A token the backend does not accept: the first authorized call gets a 401, which clears
        // it.
        CarCredentials.save(host.app, CarCredentials("revogado"))
        host.start()
        host.waitFor { host.top as? SignInScreen }
        assertNull(CarCredentials.load(host.app))
    }
}
