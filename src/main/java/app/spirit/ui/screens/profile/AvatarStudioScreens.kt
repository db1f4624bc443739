/*
 * Builds the Avatar Studio screens: a multi-step wizard collects a source photo choice, a style, a
 * likeness percentage and a free-text description, then the screen shows generation progress, a
 * grid of results with a refine panel, a failure view or a done view. Everything is drawn from one
 * AvatarStudioUi snapshot, and every gesture is passed to a callback on AvatarStudioActions, so no
 * composable here holds or changes state itself. AvatarStudioScreen picks which view to show, and
 * Flow draws the current wizard step. Small helpers such as StepBar, StyleCard, LikenessSlider,
 * Chips and Title are shared across steps, and ProfilePictureScreen wraps ProfilePictureBody in
 * the same screen frame.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import app.spirit.ui.components.SpiritBreathingMark
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritSectionLabel
import app.spirit.ui.components.SpiritTextArea
import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * Ready-made description phrases, held as plain display strings in a fixed order.
 */
val DESCRIBE_SUGGESTIONS = listOf(
    "Elegant and calm", "Professional but warm", "Young and stylish",
    "Spiritual and premium", "Creative and bold", "Modern African luxury",
    "Simple white background", "Blue-green Spirit feel",
)

/**
 * Refine chips shown in the Results refine panel. Tapping one passes its exact text to
 * actions.onRefineChip, so these strings are also the values that handler receives.
 */
val REFINE_CHIPS = listOf(
    "More like me", "Less like me", "Brighter", "Softer", "More realistic",
    "More artistic", "More spiritual", "More formal", "Better background",
    "Stronger smile", "Preserve natural skin tone", "Different clothing style",
)

// ── The Avatar Studio flow ────────────────────────────────────────────────────

/** The Avatar Studio flow: source → style → likeness → description → result → refine. */
@Composable
fun AvatarStudioScreen(
    ui: AvatarStudioUi,
    actions: AvatarStudioActions,
    modifier: Modifier = Modifier,
) {
    // The outer Box lets the confirm overlay be drawn after the whole SpiritScreen, and so above
    // it, top bar included.
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier = modifier,
            topBar = { SpiritTopBar("Avatar Studio", onBack = actions.onBack) },
        ) {
            // Read into a local so the null check in the when below smart-casts it for Failure.
            val failure = ui.failure
            // Branch order sets priority. Generating wins over everything, done wins over a
            // failure, and a failure hides any results. The wizard shows only when none of these
            // apply; for example, generating=true with a stored failure still shows the progress
            // view.
            when {
                ui.generating -> Generating(ui)
                ui.done -> Done()
                failure != null -> Failure(failure, actions)
                ui.results.isNotEmpty() -> Results(ui, actions)
                else -> Flow(ui, actions)
            }
        }

        // Drawn over whichever view is active whenever confirmingUse is set. While busy, the
        // confirm button reads "Saving…" and is disabled, so a second confirm can't be sent during
        // the save, but cancel stays live.
        if (ui.confirmingUse) {
            SpiritConfirmOverlay(
                title = "Use this avatar?",
                message = "This will become your Spirit profile picture.",
                confirmLabel = if (ui.busy) "Saving…" else "Use Avatar",
                onConfirm = actions.onUseConfirmed,
                onDismiss = actions.onUseDismissed,
                confirmEnabled = !ui.busy,
            )
        }
    }
}

/**
 * Renders the step bar and the body of the current wizard step. Every step's Continue button calls
 * the same actions.onNext, so the caller that updates ui.step decides which step comes next.
 */
@Composable
fun Flow(ui: AvatarStudioUi, actions: AvatarStudioActions) {
    // Local copy of the chosen source. The Generate step uses it to decide whether the consent
    // toggle shows and whether consent gates the Generate button.
    val source = ui.source
    StepBar(ui.step)
    Column(Modifier.padding(horizontal = 20.dp)) {
        when (ui.step) {
            AvatarStep.Photo -> {
                Title("Start with you — or start from an idea.")
                Spacer(Modifier.height(16.dp))
                SpiritCard {
                    Column {
                        // Each Triple pairs a label, the AvatarSource it stands for and the
                        // callback it fires. A row counts as selected only when ui.source equals
                        // its option, so with no source chosen yet no row shows the check mark.
                        listOf(
                            Triple("Take a selfie", AvatarSource.Selfie, { actions.onSource(AvatarSource.Selfie) }),
                            Triple("Choose from gallery", AvatarSource.Upload, { actions.onSource(AvatarSource.Upload) }),
                            Triple("Generate from description only", AvatarSource.None, { actions.onSource(AvatarSource.None) }),
                        ).forEach { (label, option, onClick) ->
                            val isSelected = ui.source == option
                            // The radio role and the selected semantic let accessibility services
                            // announce the row as a choice with its state. The whole padded row is
                            // the tap target.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.RadioButton, onClick = onClick)
                                    .padding(vertical = 10.dp)
                                    .semantics { selected = isSelected },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                BasicText(
                                    label,
                                    Modifier.weight(1f),
                                    style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary),
                                )
                                if (isSelected) RowIcon(SpiritIconPaths.Check)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                BasicText(
                    "Your source photo is used only to create your avatar and is not shown publicly unless you choose a generated result as your profile picture.",
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
                )
            }

            AvatarStep.Style -> {
                Title("Choose your style")
                Spacer(Modifier.height(16.dp))
                // chunked(2) lays styles out two per row; for example, five styles give rows of 2,
                // 2 and 1.
                ui.styles.chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        pair.forEach { s ->
                            StyleCard(s, selected = s.id == ui.styleId, modifier = Modifier.weight(1f)) { actions.onStyle(s) }
                        }
                        // A lone last card gets an equal-weight Spacer beside it, so it keeps half
                        // the width instead of stretching across the row.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Spacer(Modifier.height(12.dp))
                // Continue stays disabled until a style id is set.
                SpiritPrimaryButton("Continue", actions.onNext, enabled = ui.styleId != null)
            }

            AvatarStep.Likeness -> {
                Title("How much should it look like you?")
                Spacer(Modifier.height(20.dp))
                // Shows the value exactly as received in ui.likeness. The slider below only ever
                // reports multiples of 5 between 0 and 100.
                BasicText(
                    "${ui.likeness}%",
                    Modifier.align(Alignment.CenterHorizontally),
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
                )
                BasicText(
                    ui.likenessLabel,
                    Modifier.align(Alignment.CenterHorizontally),
                    style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary).copy(color = SpiritColors.blueDeep),
                )
                Spacer(Modifier.height(16.dp))
                // The slider draws from ui.likeness and reports changes through onLikeness, so it
                // moves only after the caller feeds back an updated ui.
                LikenessSlider(ui.likeness, ui.likenessLabel, actions.onLikeness)
                Spacer(Modifier.height(8.dp))
                BasicText(
                    "This is a creative preference, not a measurement.",
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
                )
                Spacer(Modifier.height(20.dp))
                // Unlike the Style step, Continue here is always enabled.
                SpiritPrimaryButton("Continue", actions.onNext)
            }

            AvatarStep.Describe -> {
                Title("Make it yours.")
                Spacer(Modifier.height(16.dp))
                // Every keystroke is forwarded. The text area displays ui.description, so typed
                // text appears only once the caller echoes it back.
                SpiritTextArea(ui.description, { actions.onDescription(it) }, placeholder = "Describe the look you want...")
                Spacer(Modifier.height(12.dp))
                // Tapping a suggestion passes its text to actions.onSuggestion, and that handler
                // decides how it joins the description.
                Chips(ui.suggestions, actions.onSuggestion)
                Spacer(Modifier.height(20.dp))
                SpiritPrimaryButton("Continue", actions.onNext)
            }

            AvatarStep.Generate -> {
                Title("Ready to create")
                Spacer(Modifier.height(16.dp))
                SpiritCard {
                    Column {
                        // Summary rows with a blank value are dropped. The style row disappears
                        // when no style matches ui.styleId (firstOrNull gives null, and orEmpty
                        // turns that into an empty string). The description row disappears when
                        // the description is empty or only spaces. The likeness row always
                        // contains "%", so it always shows.
                        listOf(
                            "Style" to ui.styles.firstOrNull { it.id == ui.styleId }?.name.orEmpty(),
                            "Likeness" to "${ui.likenessLabel} (${ui.likeness}%)",
                            "Description" to ui.description,
                        ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
                            Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                                BasicText(label, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
                                BasicText(value, style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))
                            }
                        }
                    }
                }

                // The consent toggle appears only for a photo source; for AvatarSource.None or a
                // null source it is hidden.
                if (source != AvatarSource.None && source != null) {
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BasicText(
                            "Use a photo of yourself or someone who has given you permission.",
                            Modifier.weight(1f),
                            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                        )
                        SpiritToggle(
                            checked = ui.consent,
                            onCheckedChange = actions.onConsent,
                            label = "This is me, or I have this person's permission",
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                BasicText(
                    "Avatar Studio isn't end-to-end encrypted: your photo and description are processed by Spirit's servers and an AI service, kept briefly, then deleted automatically.",
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
                )
                // The optional allowance line appears only when the caller supplies one.
                ui.allowance?.let {
                    Spacer(Modifier.height(8.dp))
                    BasicText(it, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
                }
                Spacer(Modifier.height(20.dp))
                // Generate needs three things: ui.canGenerate, no request in flight, and either
                // the description-only source or consent. For example, Selfie with consent=false
                // keeps the button disabled even when canGenerate is true.
                SpiritPrimaryButton(
                    "Generate Avatar",
                    onClick = actions.onGenerate,
                    enabled = ui.canGenerate && !ui.busy && (source == AvatarSource.None || ui.consent),
                    loading = ui.busy,
                )
            }
        }
    }
}

/**
 * Step headline, marked as a heading in semantics so screen readers can jump between sections. The
 * 12dp top padding spaces it below what sits above.
 */
@Composable
fun Title(s: String) {
    BasicText(
        s,
        Modifier.padding(top = 12.dp).semantics { heading() },
        style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
    )
}

/**
 * Decorative 20dp icon. The null content description keeps it out of accessibility, because the
 * row's text and selected state already carry the meaning.
 */
@Composable
fun RowIcon(paths: List<String>) {
    SpiritIcon(paths, contentDescription = null, size = 20.dp, tint = SpiritColors.iconMuted)
}

/**
 * Draws one segment per AvatarStep entry, in declaration order. A segment fills blue when its
 * ordinal is at or before the current step's, so on the third entry the first three segments fill
 * and the rest stay pale.
 */
@Composable
fun StepBar(step: AvatarStep) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AvatarStep.entries.forEach { s ->
            val reached = s.ordinal <= step.ordinal
            Column(
                Modifier
                    .weight(1f)
                    .semantics { contentDescription = if (s == step) "${s.label}, current step" else s.label },
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (reached) SpiritColors.bluePrimary else SpiritColors.backgroundCool),
                )
                Spacer(Modifier.height(4.dp))
                BasicText(
                    s.label,
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary)
                        .copy(color = if (s == step) SpiritColors.blueDeep else SpiritColors.textTertiary),
                )
            }
        }
    }
}

/**
 * Selectable tile for one style. Selection shows as a tinted background with a 3dp blue border,
 * against a 1dp soft border otherwise.
 */
@Composable
fun StyleCard(style: AvatarStyleUi, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Modifier order matters here. Clip comes before background and border so both are rounded,
    // and clickable after clip keeps the ripple inside the corners. Padding comes last, so the
    // padded area is inside the tap target.
    Column(
        modifier
            .clip(RoundedCornerShape(24.dp))
            .background(if (selected) SpiritColors.blueTint else SpiritColors.surfaceWhite)
            .border(if (selected) 3.dp else 1.dp, if (selected) SpiritColors.bluePrimary else SpiritColors.borderSoft, RoundedCornerShape(24.dp))
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(12.dp),
    ) {
        // Preview strip: a gradient with a generic user icon, the same for every style.
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(SpiritColors.blueTint, SpiritColors.surfaceWhite))),
            contentAlignment = Alignment.Center,
        ) {
            SpiritIcon(SpiritIconPaths.User, contentDescription = null, size = 20.dp, tint = SpiritColors.bluePrimary)
        }
        Spacer(Modifier.height(8.dp))
        BasicText(style.name, style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary))
        // The description is capped at two lines so the cards in a row stay close in height.
        BasicText(style.description, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary), maxLines = 2)
    }
}

/**
 * Custom 0–100 slider driven entirely by value. Drag, tap and accessibility set-progress all pass
 * through snap before reaching onChange.
 */
@Composable
fun LikenessSlider(value: Int, label: String, onChange: (Int) -> Unit) {
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the track and thumb canvases into one accessibility node
                // that carries this description and state.
                contentDescription = "Likeness, $value percent. $label"
                stateDescription = "$value percent"
                // Accessibility services request a target value here. It is snapped the same way
                // as touch input, and returning true reports the request as handled.
                setProgress { target ->
                    onChange(snap(target))
                    true
                }
            }
            .pointerInput(Unit) {
                // Horizontal position in pixels over width in pixels gives a percentage; for
                // example, x=150 on a 300px box gives 50. The pointer can leave the box mid-drag,
                // and snap clamps the result back into 0–100.
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    val w = size.width
                    // The width check avoids dividing by zero before the box has been measured.
                    if (w > 0) onChange(snap((change.position.x / w) * 100f))
                }
            }
            .pointerInput(Unit) {
                // A tap jumps straight to the tapped position, using the same mapping as dragging.
                detectTapGestures { offset ->
                    val w = size.width
                    if (w > 0) onChange(snap((offset.x / w) * 100f))
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Track: a full-width grey rounded bar, with a blue bar on top whose width is value
        // percent of the track; for example, 40 fills 40%.
        Canvas(Modifier.fillMaxWidth().height(8.dp).align(Alignment.Center)) {
            drawRoundRect(SpiritColors.borderSoft, cornerRadius = CornerRadius(8f, 8f))
            drawRoundRect(
                SpiritColors.bluePrimary,
                size = Size(size.width * (value / 100f), size.height),
                cornerRadius = CornerRadius(8f, 8f),
            )
        }
        // Thumb.
        Canvas(Modifier.offset(x = (maxWidth - 24.dp) * (value / 100f)).size(24.dp)) {
            // The thumb offset is (maxWidth − 24dp) × value/100, so at 100 its right edge meets
            // the track end instead of running past it. With a 300dp width and a value of 50 it
            // sits at 138dp. A white fill under a 2dp blue stroke, both centred in the 24dp
            // canvas, forms the ring.
            val c = Offset(this.size.width / 2f, this.size.height / 2f)
            drawCircle(SpiritColors.surfaceWhite, radius = this.size.minDimension / 2f, center = c)
            drawCircle(SpiritColors.bluePrimary, radius = this.size.minDimension / 2f, center = c, style = Stroke(width = 2.dp.toPx()))
        }
    }
}

/** Clamps to 0–100 and rounds to the nearest multiple of 5. */
fun snap(percent: Float): Int {
    // Worked examples: 37.4 → 7.48 → 7 → 35. 37.5 → 7.5 → roundToInt rounds the half up → 8 → 40.
    // −12 clamps to 0, and 130 clamps to 100.
    val clamped = percent.coerceIn(0f, 100f)
    return (clamped / 5f).roundToInt() * 5
}

/**
 * Horizontally scrolling row of pill-shaped chips. The 999dp corner radius exceeds any chip's
 * height, so the ends are fully rounded. Each chip reports its own text to onTap.
 */
@Composable
fun Chips(chips: List<String>, onTap: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        chips.forEach { chip ->
            BasicText(
                chip,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .border(1.dp, SpiritColors.borderStrong, RoundedCornerShape(999.dp))
                    .clickable(role = Role.Button) { onTap(chip) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(color = SpiritColors.navySecondary),
            )
        }
    }
}

/**
 * Progress view with a headline and whatever status text ui.generatingLine currently holds.
 */
@Composable
fun Generating(ui: AvatarStudioUi) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SpiritBreathingMark()
        Spacer(Modifier.height(20.dp))
        // Marked as a heading so it is announced as the title of this view.
        BasicText(
            "Creating your Spirit look...",
            Modifier.semantics { heading() },
            style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
        )
        Spacer(Modifier.height(8.dp))
        BasicText(ui.generatingLine, style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))
        Spacer(Modifier.height(16.dp))
        BasicText(
            "This can take a minute. You can leave this screen; it carries on.",
            style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
        )
    }
}

// ── Results + refine ──────────────────────────────────────────────────────────

@Composable
fun Results(ui: AvatarStudioUi, actions: AvatarStudioActions) {
    // Results grid with selection, the use, refine and generate-again buttons, and the refine
    // panel below it when ui.refining is set.
    Column(Modifier.padding(horizontal = 20.dp)) {
        Title("Choose your avatar.")
        BasicText(
            "Pick your favourite or refine the look.",
            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
        )
        Spacer(Modifier.height(16.dp))

        // Same two-per-row layout as the style grid, with square tiles from aspectRatio(1f).
        ui.results.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { r ->
                    val selected = ui.selected == r.index
                    // The spoken label adds 1 to the index, so index 0 reads "Option 1, selected"
                    // when chosen.
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(24.dp))
                            .background(SpiritColors.blueTint)
                            .border(if (selected) 3.dp else 1.dp, if (selected) SpiritColors.bluePrimary else SpiritColors.borderSoft, RoundedCornerShape(24.dp))
                            .clickable(role = Role.RadioButton) { actions.onSelect(r) }
                            .semantics { contentDescription = "Option ${r.index + 1}${if (selected) ", selected" else ""}" },
                    ) {
                        // The image is drawn only when the result has a bitmap; until then the
                        // tile shows its blue tint. Crop fills the square and trims any overflow.
                        r.image?.let { img -> Image(bitmap = img, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        if (selected) {
                            Box(
                                Modifier.align(Alignment.TopEnd).padding(8.dp).size(20.dp).clip(CircleShape).background(SpiritColors.bluePrimary),
                                contentAlignment = Alignment.Center,
                            ) { SpiritIcon(SpiritIconPaths.Check, contentDescription = null, size = 16.dp, tint = SpiritColors.surfaceWhite) }
                        }
                    }
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(16.dp))
        // Enabled only once a result is selected and nothing is in flight. It calls onUse, and the
        // confirm overlay in AvatarStudioScreen appears when the caller sets confirmingUse.
        SpiritPrimaryButton("Use as Profile Picture", actions.onUse, enabled = ui.selected != null && !ui.busy)
        Spacer(Modifier.height(8.dp))
        // Refine passes the whole current ui snapshot to the handler.
        SpiritSecondaryButton(
            "Refine",
            onClick = { actions.onRefine() },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        SpiritSecondaryButton(
            "Generate Again",
            onClick = actions.onGenerateAgain,
            modifier = Modifier.fillMaxWidth(),
        )
        ui.allowance?.let {
            Spacer(Modifier.height(12.dp))
            BasicText(it, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
        }

        // Refine panel. Chips and free text go to separate callbacks, and sending needs a
        // non-blank hint with no request in flight.
        if (ui.refining) {
            SpiritSectionLabel("Refine")
            Chips(REFINE_CHIPS, actions.onRefineChip)
            Spacer(Modifier.height(8.dp))
            SpiritTextArea(ui.refineHint, { actions.onRefineHint(it) }, placeholder = "Describe a change")
            Spacer(Modifier.height(12.dp))
            SpiritPrimaryButton(
                "Refine this avatar",
                actions.onRefineSend,
                enabled = !ui.busy && ui.refineHint.isNotBlank(),
            )
        }
    }
}

// ── Failure ───────────────────────────────────────────────────────────────────

@Composable
fun Failure(ui: AvatarFailureUi, actions: AvatarStudioActions) {
    // Shows the caller-supplied failure title and body. Try again is always enabled.
    Column(Modifier.fillMaxWidth().padding(20.dp)) {
        BasicText(
            ui.title,
            Modifier.semantics { heading() },
            style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
        )
        Spacer(Modifier.height(8.dp))
        BasicText(ui.body, style = SpiritTypeScale.body.style(SpiritColors.textPrimary))
        Spacer(Modifier.height(20.dp))
        SpiritPrimaryButton("Try again", actions.onTryAgain)
    }
}

// ── Done ──────────────────────────────────────────────────────────────────────

@Composable
fun Done() {
    // Fixed confirmation text, shown once ui.done is set and no generation is running.
    Column(Modifier.fillMaxWidth().padding(20.dp)) {
        BasicText(
            "Your new profile picture is set.",
            Modifier.semantics { heading() },
            style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
        )
        Spacer(Modifier.height(8.dp))
        BasicText(
            "Your contacts will see it the next time Spirit connects. You can change it any time.",
            style = SpiritTypeScale.body.style(SpiritColors.textPrimary),
        )
    }
}

// ── Profile picture ───────────────────────────────────────────────────────────

/** Your profile picture. */
@Composable
fun ProfilePictureScreen(
    ui: ProfilePictureUi,
    actions: ProfilePictureActions,
    modifier: Modifier = Modifier,
) {
    // Reuses the shared screen frame and top bar; all content comes from ProfilePictureBody.
    SpiritScreen(
        modifier = modifier,
        topBar = { SpiritTopBar("Profile picture", onBack = actions.onBack) },
    ) {
        ProfilePictureBody(ui, actions)
    }
}
