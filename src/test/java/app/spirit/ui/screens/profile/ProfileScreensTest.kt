package app.spirit.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.ComposeHost
import androidx.compose.runtime.currentComposer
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

    @Test
    fun profilePageWithAnEmptyGalleryOffersToAddAPhoto() {
        var added = 0
        val ui = ProfilePageUi(ProfileIdentityUi("ama", "Ama", "Potter", null), galleryLoading = false, galleryAvailable = true)
        val actions = ProfilePageActions({}, {}, { _: String -> }, {}, { _: String -> }, {}, { added++ }, {}, {})
        val host = ComposeHost()
        host.setContent { SpiritTheme { ProfilePage(ui, actions, emptyList(), onSectionSelected = {}) } }
        val texts = host.texts()
        assertTrue(texts.contains("Photos"))
        assertTrue(texts.contains("Your gallery is empty"))
        host.click("Add a photo")
        assertEquals(1, added)
    }

    @Test
    fun profilePictureBodyOffersItsRowsAndReportsTheChoice() {
        var chosen = 0
        val ui = ProfilePictureUi("ama", null, false, false, false, null)
        val actions = ProfilePictureActions({}, { chosen++ }, {}, {}, {}, 0)
        val host = ComposeHost()
        host.setContent { SpiritTheme { Column { AvatarStudioScreensLambda3(ui, actions, 1)(ColumnScopeInstance, currentComposer, 0) } } }
        val texts = host.texts()
        assertTrue(texts.contains("No picture yet: people see your initials."))
        assertTrue(!texts.contains("Create with AI"))
        host.click("Choose a photo")
        assertEquals(1, chosen)
    }
}
