package app.spirit.ui.screens.profile

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    @Test
    fun avatarStudioSourceStepReportsTheChosenSource() {
        val picked = mutableListOf<Any?>()
        val ui = AvatarStudioUi(
            false, null, AvatarStep.Photo, AvatarSource.Selfie, null, true, true, emptyList(), null, 50, "Balanced", "",
            emptyList(), false, null, false, false, "", emptyList(), null, false, "", null, false, false, null, null, false,
        )
        val none = {}
        val actions = AvatarStudioActions(none, { picked += it }, {}, {}, {}, {}, {}, none, none, {}, none, none, none, none, {}, {}, none, none, none)
        val host = ComposeHost()
        host.setContent { SpiritTheme { AvatarStudioScreen(ui, actions) } }
        val texts = host.texts()
        assertTrue(texts.contains("Avatar Studio"))
        assertTrue(texts.contains("Start with you — or start from an idea."))
        host.click("Choose from gallery")
        assertEquals(listOf<Any?>(AvatarSource.Upload), picked)
    }
}
