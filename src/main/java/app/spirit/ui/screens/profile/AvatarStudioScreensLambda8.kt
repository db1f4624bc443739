/*
 * Selects and draws one small composable by variant number. The choices are a raw SpiritIconPaths
 * icon in a chosen color, a Chevron, a RowIcon, or the Done composable. Every variant except 0 and
 * 18 first asks the composer whether the body may be skipped, and calls skipToGroupEnd when it
 * may. Variants 0 and 18 instead call their target directly with forced flags. Variant numbers
 * outside 0 to 28 fall through to the same output as 24.
 */
package app.spirit.ui.screens.profile

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

import androidx.compose.ui.unit.dp
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.conversation.Chevron
import app.spirit.ui.theme.SpiritColors

/**
 * variant fixes which branch invoke takes and is the only state, so an instance always draws the
 * same thing.
 */
class AvatarStudioScreensLambda8(
    val variant: Byte,
) : Function2<GapComposer, Int, Unit> {

    // The first argument is not used.
    constructor(ignored: Int, variant: Byte) : this(variant)

    /**
     * changed holds the caller's change bits. Mask 3 keeps bits 0 and 1, and a result of exactly 2
     * lets the composer skip.
     */
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        when (variant) {
            // Done is called with flags from updateChangedFlags(1) instead of changed, and this
            // branch has no skip check of its own.
            0.toByte() -> Done()

            // Example: changed 2 gives 2 and 3 = 2, so the composer may skip. Changed 0 or 1 does
            // not give 2, so the icon is emitted.
            1.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // The flags 3456 and the default mask 18 go with the explicit size 20 and muted
                // color. Mask 18 leaves the second and fifth arguments at their defaults.
                SpiritIcon(SpiritIconPaths.File, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            // Variants 2, 3 and 4 all draw the same muted lock icon.
            2.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Lock, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            3.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Lock, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            4.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Lock, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            5.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Reply, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            6.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Trash, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            7.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // Unlike variant 6, this trash icon uses the danger color.
                SpiritIcon(SpiritIconPaths.Trash, size = 20.dp, tint = SpiritColors.danger)
            } else {
                composer.skipToGroupEnd()
            }

            8.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Image, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            9.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // Variants 9, 10 and 12 to 17 all draw a Chevron with flags 0.
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            10.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            11.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Ban, size = 20.dp, tint = SpiritColors.iconMuted)
            } else {
                composer.skipToGroupEnd()
            }

            12.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            13.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            14.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            15.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            16.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            17.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                Chevron()
            } else {
                composer.skipToGroupEnd()
            }

            // Like variant 0, this branch calls Chevron with updateChangedFlags(1) and has no skip
            // check.
            18.toByte() -> Chevron()

            19.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // Mask 30 leaves the second to fifth arguments at their defaults, so the 0 size
                // and 0L color passed here are not used; only the path is given. Variants 20 and
                // 21 work the same way.
                SpiritIcon(SpiritIconPaths.Chats)
            } else {
                composer.skipToGroupEnd()
            }

            20.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.Phone)
            } else {
                composer.skipToGroupEnd()
            }

            21.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                SpiritIcon(SpiritIconPaths.ShieldCheck)
            } else {
                composer.skipToGroupEnd()
            }

            22.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // Variants 22 to 24 and 26 to 28 go through RowIcon, which takes only a path.
                RowIcon(SpiritIconPaths.Image)
            } else {
                composer.skipToGroupEnd()
            }

            23.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                RowIcon(SpiritIconPaths.Camera)
            } else {
                composer.skipToGroupEnd()
            }

            24.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                RowIcon(SpiritIconPaths.User)
            } else {
                composer.skipToGroupEnd()
            }

            25.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // This chevron-right icon uses textTertiary, unlike the muted icons above.
                SpiritIcon(SpiritIconPaths.ChevronRight, size = 20.dp, tint = SpiritColors.textTertiary)
            } else {
                composer.skipToGroupEnd()
            }

            26.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                RowIcon(SpiritIconPaths.Trash)
            } else {
                composer.skipToGroupEnd()
            }

            27.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                RowIcon(SpiritIconPaths.Camera)
            } else {
                composer.skipToGroupEnd()
            }

            28.toByte() -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                RowIcon(SpiritIconPaths.Image)
            } else {
                composer.skipToGroupEnd()
            }

            else -> if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // Any variant not listed above, including values above 28 and negative values,
                // draws the same user RowIcon as variant 24.
                RowIcon(SpiritIconPaths.User)
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
}
