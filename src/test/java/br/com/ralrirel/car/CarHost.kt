package br.com.ralrirel.car

import android.content.Intent
import android.os.Looper
import androidx.car.app.CarAppService
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarText
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.model.signin.InputSignInMethod
import androidx.car.app.model.signin.SignInTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Android Auto's part under Robolectric: finds the app's service through the manifest as
 * the host does, runs its session, and reads and clicks what the screen on top shows.
 */
class CarHost {
    val app = RuntimeEnvironment.getApplication()!!
    val carContext: TestCarContext = TestCarContext.createCarContext(app)

    val top: Screen get() = carContext.getCarService(ScreenManager::class.java).top
    val toasts: List<CharSequence> get() = carContext.getCarService(TestAppManager::class.java).toastsShown

    /** Binds the service as a host at the given Car App API level would, then resumes its session. */
    fun start(level: Int = CarAppApiLevels.getLatest()): CarHost {
        carContext.updateHandshakeInfo(HandshakeInfo("com.google.android.projection.gearhead", level))
        val intent = Intent(CarAppService.SERVICE_INTERFACE)
        val name = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<CarAppService>).create().get()
        // The controller creates the session's root screen; the screens follow the car context's
        // lifecycle, which app-testing 1.7.0 does not move, so it is moved here as the host does.
        SessionController(service.onCreateSession(), carContext, intent).moveToState(Lifecycle.State.CREATED)
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        return this
    }

    fun stop() {
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
    }

    fun template(): Template = top.onGetTemplate()

    /** Runs the main looper until [what] gives a value, while background work comes back. */
    fun <T : Any> waitFor(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        error("Timed out; on screen:\n${describe(template())}")
    }

    /** The template on top once it has stopped loading. */
    fun loaded(): Template = waitFor { template().takeUnless(::isLoading) }

    fun click(title: String) = action(title).onClickDelegate!!.sendClick(done)

    fun clickRow(title: String) = rows(template()).first { it.title.toString() == title }.onClickDelegate!!.sendClick(done)

    fun submit(text: String) =
        ((template() as SignInTemplate).signInMethod as InputSignInMethod).inputCallbackDelegate.sendInputSubmitted(text, done)

    fun action(title: String): Action = actions(template()).first { it.title.toString() == title }

    val done = object : OnDoneCallback {}

    companion object {
        fun isLoading(t: Template) = when (t) {
            is PlaceListMapTemplate -> t.isLoading
            is PaneTemplate -> t.pane.isLoading
            is SignInTemplate -> t.isLoading
            else -> false
        }

        fun rows(t: Template): List<Row> = when (t) {
            is PlaceListMapTemplate -> t.itemList?.items.orEmpty()
            is ListTemplate -> t.singleList?.items.orEmpty()
            is PaneTemplate -> t.pane.rows
            else -> emptyList()
        }.filterIsInstance<Row>()

        fun actions(t: Template): List<Action> = when (t) {
            is PlaceListMapTemplate -> t.actionStrip?.actions.orEmpty()
            is PaneTemplate -> t.pane.actions
            is MessageTemplate -> t.actions
            else -> emptyList()
        }

        /** What a driver reads on the template: title, texts, rows and actions, a line each. */
        fun describe(t: Template): String {
            val lines = mutableListOf<CarText?>()
            when (t) {
                is PlaceListMapTemplate -> lines += listOf(t.title, t.itemList?.noItemsMessage)
                is ListTemplate -> lines += listOf(t.header?.title, t.singleList?.noItemsMessage)
                is PaneTemplate -> lines += t.header?.title
                is MessageTemplate -> lines += listOf(t.header?.title, t.message)
                is SignInTemplate -> (t.signInMethod as InputSignInMethod).let {
                    lines += listOf(t.title, t.instructions, it.hint, it.errorMessage)
                }
            }
            val text = lines.filterNotNull().map { it.toString() }.toMutableList()
            if (isLoading(t)) text += "(loading)"
            rows(t).forEach { row -> text += "- " + (listOf(row.title) + row.texts).joinToString(" | ") }
            actions(t).forEach { text += "[${it.title}]" }
            return text.joinToString("\n")
        }
    }
}
