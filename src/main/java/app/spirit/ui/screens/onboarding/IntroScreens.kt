/*
 * Shows one page of a three-step onboarding intro, drawing its icon, title and body from the fixed
 * IntroPages list. IntroScreen holds no page state of its own. The caller passes pageIndex and
 * moves between pages through the onNext, onSkip and onBack callbacks. Whether the page is the
 * last one changes the header action and the primary button, so the caller must treat onNext on
 * the final page as the hand-off to account creation.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritHeader
import app.spirit.ui.components.SpiritMark
import app.spirit.ui.components.SpiritPanel
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

// ─── Content ────────────────────────────────────────────────────────────────

val IntroPages = listOf(
    IntroPage(
        title = "Private by design",
        body = "Spirit keeps as little as possible about you. No address book, no profile photo, no list of who you talk to.",
        icon = SpiritIconPaths.ShieldCheck,
    ),
    IntroPage(
        title = "Your username is your identity",
        body = "People find you by a username you choose, like @kofi. Spirit uses your phone number only to send you a sign-up code, and doesn't keep it.",
        icon = SpiritIconPaths.User,
    ),
    IntroPage(
        title = "Messages are end-to-end encrypted",
        body = "Only you and the person you're talking to can read your messages, photos and voice notes. Not us, not anyone in between.",
        icon = SpiritIconPaths.Lock,
    ),
)

// ─── Intro carousel ─────────────────────────────────────────────────────────

@Composable
fun IntroScreen(
    pageIndex: Int,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clamping keeps an out-of-range index from throwing and shows the nearest page instead. For
    // example, pageIndex 5 shows page index 2 and pageIndex -1 shows page index 0.
    val page = IntroPages[pageIndex.coerceIn(IntroPages.indices)]
    // This compares the raw pageIndex, not the clamped one, so any index of 2 or more counts as
    // last. With three pages, pageIndex 2 or 7 both give isLast = true.
    val isLast = pageIndex >= IntroPages.lastIndex

    // The header has an empty title and only offers Skip before the last page. On the last page
    // the primary button is the only way forward.
    SpiritScreen(
        modifier = modifier,
        topBar = {
            SpiritHeader(
                title = "",
                onBack = onBack,
                actions = {
                    if (!isLast) SpiritTextLink("Skip", onSkip)
                },
            )
        },
    ) {
        // Vertical scrolling keeps the whole panel and button reachable when the screen is short
        // or the font scale is large.
        SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
            SpiritFormColumn(
                modifier = Modifier.padding(top = 24.dp, bottom = 40.dp),
            ) {
                // The mark is centred on its own here, apart from the column's other children,
                // which fill the width.
                SpiritMark(size = 74.4.dp, modifier = Modifier.align(Alignment.CenterHorizontally))

                Spacer(Modifier.height(24.dp))

                SpiritPanel(modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Wrapping the icon in a full-width Box with centre alignment centres it
                        // inside the panel.
                        SpiritIcon(
                            paths = page.icon,
                            size = 32.dp,
                            tint = SpiritColors.bluePrimary,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Marking the title as a heading lets screen-reader users jump straight to it
                    // on each page.
                    BasicText(
                        text = page.title,
                        style = SpiritTypeScale.title.style(SpiritColors.textPrimary)
                            .copy(textAlign = TextAlign.Center),
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { heading() },
                    )
                    Spacer(Modifier.height(12.dp))
                    BasicText(
                        text = page.body,
                        style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)
                            .copy(textAlign = TextAlign.Center),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(Modifier.height(20.dp))

                    // Page indicator dots
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                // The row gets one one-based description so assistive tools
                                // announce the position rather than the individual dots. For
                                // example, pageIndex 1 reads "Page 2 of 3".
                                contentDescription = "Page ${pageIndex + 1} of ${IntroPages.size}"
                            },
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    ) {
                        // One 8 dp dot is drawn per page, and only the dot whose index equals
                        // pageIndex takes the primary colour.
                        IntroPages.indices.forEach { index ->
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (index == pageIndex) SpiritColors.bluePrimary
                                        else SpiritColors.borderSoft,
                                    ),
                            )
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    // Both labels call the same onNext. On the last page the button reads "Create
                    // my account", and the caller decides from pageIndex whether
                    // onNext advances or finishes.
                    SpiritPrimaryButton(
                        text = if (isLast) "Create my account" else "Next",
                        onClick = onNext,
                    )
                }
            }
        }
    }
}
