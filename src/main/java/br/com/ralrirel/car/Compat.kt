package br.com.ralrirel.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.versioning.CarAppApiLevels

/**
 * Compatibility across Android Auto hosts.
 *
 * [header] sets the title and start action through a [Header] on hosts at Car App API
 * level 7 or above, and through `setTitle`/`setHeaderAction` otherwise.
 */
fun CarContext.supports(level: Int): Boolean = carAppApiLevel >= level

/**
 * Same logic as the ListTemplate and MessageTemplate versions below; a change here belongs in all
 * three.
 */
fun PaneTemplate.Builder.header(ctx: CarContext, title: CharSequence, action: Action): PaneTemplate.Builder =
    if (ctx.supports(CarAppApiLevels.LEVEL_7)) {
        setHeader(
            Header.Builder().setTitle(title).setStartHeaderAction(action).build(),
        )
    } else {
        // Older hosts take the title and start action directly on the template builder.
        setTitle(title).setHeaderAction(action)
    }

fun ListTemplate.Builder.header(ctx: CarContext, title: CharSequence, action: Action): ListTemplate.Builder =
    if (ctx.supports(CarAppApiLevels.LEVEL_7)) {
        setHeader(
            Header.Builder().setTitle(title).setStartHeaderAction(action).build(),
        )
    } else {
        setTitle(title).setHeaderAction(action)
    }

fun MessageTemplate.Builder.header(ctx: CarContext, title: CharSequence, action: Action): MessageTemplate.Builder =
    if (ctx.supports(CarAppApiLevels.LEVEL_7)) {
        setHeader(
            Header.Builder().setTitle(title).setStartHeaderAction(action).build(),
        )
    } else {
        setTitle(title).setHeaderAction(action)
    }

/**
 * Marks an [Action] as primary on hosts at Car App API level 4 or above; on older
 * hosts the builder is returned unchanged.
 */
fun Action.Builder.primary(ctx: CarContext): Action.Builder =
    if (ctx.supports(CarAppApiLevels.LEVEL_4)) {
        // FLAG_PRIMARY needs level 4. Older hosts show the same action without the primary flag.
        setFlags(Action.FLAG_PRIMARY)
    } else {
        this
    }
