package br.com.ralrirel.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.InputCallback
import androidx.car.app.model.Template
import androidx.car.app.model.signin.InputSignInMethod
import androidx.car.app.model.signin.SignInTemplate

/**
 * Sign-in with the account of the phone app: the e-mail first, then the password. On success
 * the credentials are stored, and the listeners of [CarCredentials] take it from there.
 */
class SignInScreen(carContext: CarContext) : Screen(carContext) {

    private var email = ""
    private var askPassword = false
    private var error: String? = null
    private var loading = false

    override fun onGetTemplate(): Template {
        val input = InputSignInMethod.Builder(object : InputCallback {
            override fun onInputSubmitted(text: String) = submit(text)
        })
        if (askPassword) {
            input.setHint("Senha").setInputType(InputSignInMethod.INPUT_TYPE_PASSWORD)
        } else {
            input.setHint("E-mail").setKeyboardType(InputSignInMethod.KEYBOARD_EMAIL).setDefaultValue(email)
        }
        error?.let { input.setErrorMessage(it) }
        return SignInTemplate.Builder(input.build())
            .setTitle("Entrar")
            .setHeaderAction(Action.APP_ICON)
            .setInstructions(if (askPassword) email else "Use a conta do app do celular.")
            .setLoading(loading)
            .build()
    }

    private fun submit(text: String) {
        if (text.isBlank()) {
            error = if (askPassword) "Informe a senha." else "Informe o e-mail."
            return invalidate()
        }
        error = null
        if (!askPassword) {
            email = text.trim()
            askPassword = true
            return invalidate()
        }
        loading = true
        invalidate()
        Background.run(this, { NoaApi(carContext, null).signIn(email, text) }) { result ->
            loading = false
            result.onSuccess { CarCredentials.save(carContext, it) }
            // A refusal goes back to the e-mail, kept as typed, with the server's message.
            result.onFailure {
                error = Format.errorMessage(it)
                askPassword = false
            }
            invalidate()
        }
    }
}
