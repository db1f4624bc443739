/*
 * Compose screens and cards for the chats, contacts, requests, own-code and scanning flows. Each
 * one takes a UI state object and callback lambdas, and keeps almost no state of its own. Taps
 * never change state here: they go out through the lambdas, and what is shown only changes when
 * the caller passes a new state. Most screens wrap their content in SpiritScreen with a top bar,
 * and the two tab screens also pass a tab bar whose selected key names that tab. Only the chats
 * and contacts screens keep local state, a remembered search query handed to their lists.
 * SpiritQrCode draws the module matrix that MyQrScreen receives in its state.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritErrorSlot
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritOrDivider
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTabBar
import app.spirit.ui.components.SpiritTextButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.profile.ContactGalleryActions
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.components.SpiritChatRow
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritSearchBar
import app.spirit.ui.components.matchesUsernameQuery

/** A card asking the user to check their backup. */
@Composable
fun BackupCheckCard(
    onCheck: () -> Unit,
    onLater: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SpiritCard(modifier) {
        BasicText(
            text = "Check your backup",
            modifier = Modifier.fillMaxWidth(),
            style = style(
                spec = SpiritTypeScale.bodySmall,
                color = SpiritColors.textSecondary,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // The primary button gets no modifier, so its width comes from SpiritPrimaryButton's own
        // default. The two secondary buttons below are forced to full width.
        SpiritPrimaryButton("Check now", onCheck)
        Spacer(Modifier.height(12.dp))
        SpiritSecondaryButton("Later", onLater, Modifier.fillMaxWidth())
        // Each button calls its lambda directly, with no state in between, so the card stays on
        // screen until the caller stops composing it.
        SpiritSecondaryButton("Dismiss", onDismiss, Modifier.fillMaxWidth())
    }
}

/**
 * The chats tab shows a top bar with a New action and the tab bar with "chats" selected. ChatsList
 * receives every callback, the nullable update card and the search query.
 */
@Composable
fun ChatsScreen(
    state: ChatsUiState,
    onOpenChat: (String) -> Unit,
    onNewChat: () -> Unit,
    onOpenRequests: () -> Unit,
    onSelectTab: (String) -> Unit,
    modifier: Modifier = Modifier,
    onInvite: () -> Unit,
    updateCard: UpdateCardUi?,
    onInstallUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
    onCheckBackup: () -> Unit,
    onBackupLater: () -> Unit,
    onDismissBackup: () -> Unit,
) {
    // The query starts empty and is kept across recompositions, but it is lost when this screen
    // leaves the composition. The MutableState itself is passed down, not its value, so ChatsList
    // can both read and write it.
    val query = remember { mutableStateOf("") }

    SpiritScreen(
        modifier,
        { SpiritTopBar(title = "Chats", actions = { SpiritTextButton("New", onNewChat) }) },
        { SpiritTabBar(selected = "chats", onSelect = onSelectTab) },
    ) {
        ChatsList(
            state = state,
            onNewChat = onNewChat,
            updateCard = updateCard,
            onInstallUpdate = onInstallUpdate,
            onDismissUpdate = onDismissUpdate,
            onCheckBackup = onCheckBackup,
            onBackupLater = onBackupLater,
            onDismissBackup = onDismissBackup,
            onOpenRequests = onOpenRequests,
            onOpenChat = onOpenChat,
            onInvite = onInvite,
            query = query,
        )
    }
}

/**
 * The contacts tab follows the same pattern as ChatsScreen: a local query and a list that gets the
 * callbacks. Its top bar offers Scan before Add.
 */
@Composable
fun ContactsScreen(
    state: ContactsUiState,
    onOpenContact: (String) -> Unit,
    onAddContact: () -> Unit,
    onShowMyQr: () -> Unit,
    onSelectTab: (String) -> Unit,
    modifier: Modifier = Modifier,
    onScanQr: () -> Unit,
) {
    // This query is its own remembered state, separate from the one in ChatsScreen, so a search
    // typed on one tab never appears on the other.
    val query = remember { mutableStateOf("") }

    SpiritScreen(
        modifier,
        {
            SpiritTopBar(
                title = "Contacts",
                actions = {
                    SpiritTextButton("Scan", onScanQr)
                    SpiritTextButton("Add", onAddContact)
                },
            )
        },
        { SpiritTabBar(selected = "contacts", onSelect = onSelectTab) },
    ) {
        ContactsList(
            state = state,
            onShowMyQr = onShowMyQr,
            onAddContact = onAddContact,
            query = query,
            onOpenContact = onOpenContact,
        )
    }
}

/**
 * The search text lives in state and changes only through onUsernameChange, so here the caller
 * owns the query, unlike on the two tab screens. No tab bar is passed, only a top bar with a back
 * action. The form is the compiled body ContactScreensKtLambda14 (its scrolling layer, id 1).
 */
@Composable
fun FindContactScreen(
    state: FindContactUiState,
    onUsernameChange: (String) -> Unit,
    onInviteChange: (String) -> Unit,
    onSearch: () -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onScanQr: () -> Unit,
    actions: ContactGalleryActions,
) {
    SpiritScreen(modifier, { SpiritTopBar(title = "Find a contact", onBack = onBack) }) {
        ContactScreensKtLambda14(onScanQr, state, onUsernameChange, onInviteChange, onSearch, actions, onAdd, 1)(this, currentComposer, 0)
    }
}

/** Your own code, with its explanation and a retry when it could not be made. */
@Composable
fun MyQrScreen(
    state: MyQrUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SpiritScreen(modifier, { SpiritTopBar(title = "Your code", onBack = onBack) }) {
        // The vertical scroll keeps the 240 dp code, the explanation and any error notice
        // reachable on short screens.
        SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
            SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
                SpiritCard {
                    // state.qr is passed as is, and its row count decides how large each module is
                    // drawn inside SpiritQrCode.
                    SpiritQrCode(modules = state.modules.orEmpty(), description = "Your Spirit code")
                }
                Spacer(Modifier.height(16.dp))
                BasicText(
                    text = "Let a friend scan this with Spirit, in person. It adds you even if you're not discoverable, and checks your keys at the same time. It works once, for one day.",
                    modifier = Modifier.fillMaxWidth(),
                    style = style(
                        spec = SpiritTypeScale.bodySmall,
                        color = SpiritColors.textSecondary,
                    ).copy(textAlign = TextAlign.Center),
                )

                // The error is copied into a local val so the null check smart-casts it to a
                // non-null String for the notice.
                val error = state.error
                // The code is still drawn above when there is an error, and the retry button
                // appears only together with an error.
                if (error != null) {
                    Spacer(Modifier.height(16.dp))
                    SpiritNotice(
                        message = error,
                        tone = SpiritNoticeTone.Caution,
                    )
                    Spacer(Modifier.height(16.dp))
                    SpiritSecondaryButton(
                        text = "Try again",
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** Shown when a username search finds nobody. */
@Composable
fun NoMatches(query: String) {
    // Trimming runs before the prefix is removed, so a leading space doesn't protect the @. For
    // example, "  @ann " becomes "@ann" and then "ann". removePrefix drops only one @, so "@@ann"
    // is shown as "@ann".
    SpiritEmptyState(
        "No matches",
        "No username contains \"${query.trim().removePrefix("@")}\".",
        icon = SpiritIconPaths.Search,
    )
}

/** A card leading to the requests list, with how many are waiting. */
@Composable
fun RequestsEntry(count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    SpiritCard(modifier) {
        // The count is shown as given, so zero reads "Requests (0)". The card does not hide itself
        // when nothing is waiting.
        BasicText(
            text = "Requests ($count)",
            modifier = Modifier.fillMaxWidth(),
            style = style(
                spec = SpiritTypeScale.bodySmall,
                color = SpiritColors.textSecondary,
            ),
        )
        Spacer(Modifier.height(12.dp))
        SpiritSecondaryButton("View", onClick, Modifier.fillMaxWidth())
    }
}

/**
 * The requests list is shown with two confirmation overlays. The Box stacks each overlay over the
 * screen, because later children of a Box are drawn on top of earlier ones.
 */
@Composable
fun RequestsScreen(
    state: RequestsUiState,
    onApprove: (String) -> Unit,
    onDecline: (String) -> Unit,
    onCancel: (String) -> Unit,
    onBlockRecipient: (String) -> Unit,
    onDeclineAll: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
    onConfirmDeclineAll: () -> Unit,
    onCancelDeclineAll: () -> Unit,
    onSetMuted: (Boolean) -> Unit,
    onConfirmSpam: () -> Unit,
    onCancelSpam: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // Only incoming requests can be answered from here.
        val incomingCount = state.items.count {
            // For example, items of kinds IncomingVerified, IncomingDeferred and any third kind
            // give an incomingCount of 2, because every other kind is left out of the count.
            it.kind == RequestKind.IncomingVerified || it.kind == RequestKind.IncomingDeferred
        }

        SpiritScreen(modifier, { SpiritTopBar(title = "Requests", onBack = onBack) }) {
            // The four confirm and cancel callbacks are not given to the body. Only the overlays
            // below use them, so the list can only ask for a confirmation, never complete one.
            // Blocking a sender asks for the spam confirmation.
            ContactScreensLambda36(state, incomingCount, onDeclineAll, onApprove, onDecline, onCancel, onBlockRecipient, onOpenChat, onSetMuted)(this)
        }

        // Both overlays can be shown at once if both state fields are set. The spam overlay is
        // declared later, so it is drawn above this one.
        if (state.confirmingDeclineAll) {
            SpiritConfirmOverlay(
                "Decline all requests?",
                "Every waiting request is declined. Each sender is told their request was declined.",
                "Decline all",
                onConfirmDeclineAll,
                onCancelDeclineAll,
                destructive = true,
            )
        }

        val confirmingSpam = state.confirmingSpam
        if (confirmingSpam != null) {
            // The reported request is looked up by its id. If that id is no longer in items, the
            // username falls back to an empty string and the overlay is still shown.
            val username = state.items.firstOrNull { it.requestId == confirmingSpam }?.username ?: ""
            SpiritConfirmOverlay(
                "Report @$username as spam?",
                "Blocks @$username on this phone and deletes the request; they aren't told. Spirit has no report server, so nothing is sent anywhere.",
                "Block and delete",
                onConfirmSpam,
                onCancelSpam,
                destructive = true,
            )
        }
    }
}

/** The camera preview in a framed square, with the scan's progress and outcome below it. */
@Composable
fun ScanQrScreen(
    state: ScanUiState,
    preview: @Composable () -> Unit,
    onAllowCamera: () -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    onScanAgain: () -> Unit,
) {
    SpiritScreen(modifier, { SpiritTopBar(title = "Add a contact", onBack = onBack) }) {
        SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
            SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
                // The preview sits in a fixed 260 dp square. The clip and the border use the same
                // 24 dp corner, so whatever preview() draws is cut to the rounded edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(260.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(SpiritColors.surfaceSoft)
                        .border(1.dp, SpiritColors.borderStrong, RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // cameraAllowed is nullable. The preview is composed only when it is true and
                    // the scan is not finished, and false shows the not-allowed notice. Null, or
                    // true after finishing, falls to the last branch. For example, null and not
                    // finished shows "Starting the camera…", while true and finished shows
                    // "Scanned" and stops composing preview().
                    if (state.cameraAllowed == true && !state.finished) {
                        preview()
                    } else if (state.cameraAllowed == false) {
                        SpiritNotice(
                            message = "Camera not allowed",
                            icon = SpiritIconPaths.Camera,
                        )
                    } else {
                        SpiritNotice(
                            message = if (state.finished) "Scanned" else "Starting the camera\u2026",
                            icon = SpiritIconPaths.QrCode,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                BasicText(
                    text = state.hint,
                    modifier = Modifier.fillMaxWidth(),
                    style = style(
                        spec = SpiritTypeScale.bodySmall,
                        color = SpiritColors.textSecondary,
                    ).copy(textAlign = TextAlign.Center),
                )

                // The explanation and the Allow camera button appear only for an explicit false,
                // not while the answer is still null.
                if (state.cameraAllowed == false) {
                    Spacer(Modifier.height(16.dp))
                    BasicText(
                        text = "Spirit uses the camera only on this screen, to read the code. Nothing is recorded or kept.",
                        modifier = Modifier.fillMaxWidth(),
                        style = style(
                            spec = SpiritTypeScale.caption,
                            color = SpiritColors.textTertiary,
                        ).copy(textAlign = TextAlign.Center),
                    )
                    Spacer(Modifier.height(16.dp))
                    SpiritPrimaryButton(
                        text = "Allow camera",
                        onClick = onAllowCamera,
                        loading = false,
                    )
                }

                // The message is copied into a local val so it smart-casts to non-null. Its tone
                // comes from state.tone, which is also read again below.
                val message = state.message
                if (message != null) {
                    Spacer(Modifier.height(16.dp))
                    SpiritNotice(
                        message = message,
                        tone = state.tone,
                    )
                }

                // busy and message are independent fields, so both notices can be on screen
                // together.
                if (state.busy) {
                    Spacer(Modifier.height(16.dp))
                    SpiritNotice(message = "Checking the code\u2026")
                }

                // Done is offered for every finished result, whatever its tone.
                if (state.finished) {
                    Spacer(Modifier.height(20.dp))
                    SpiritPrimaryButton(
                        text = "Done",
                        onClick = onDone,
                        loading = false,
                    )

                    // A result with a caution also offers a fresh scan.
                    if (state.tone == SpiritNoticeTone.Caution) {
                        Spacer(Modifier.height(12.dp))
                        SpiritSecondaryButton(
                            text = "Scan again",
                            onClick = onScanAgain,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/** A code drawn from its module matrix on a white rounded square. */
@Composable
fun SpiritQrCode(
    modules: List<BooleanArray>,
    description: String,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .size(240.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(SpiritColors.surfaceWhite)
            .semantics { contentDescription = description },
    ) {
        // step is in pixels and uses the row count for both axes. On a 600 px canvas with 25 rows,
        // each module is 24 px. An empty list runs no loop below, so only the white background is
        // drawn.
        val step = this.size.minDimension / modules.size

        // y is the row index and x the column, so modules[y][x] is painted at (x * step, y *
        // step). Light modules stay as the white background, and no margin is added around the
        // matrix here.
        modules.forEachIndexed { y, row ->
            row.forEachIndexed { x, dark ->
                if (dark) {
                    // Each dark module is filled as a single square exactly one step wide, so
                    // adjacent dark modules join with no gap between them.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(x = x * step, y = y * step),
                        size = Size(step, step),
                    )
                }
            }
        }
    }
}

/**
 * A card offering an app update: its compiled body (ContactScreensLambda1, id 1) inside a card. The
 * title row, detail and any progress come from ui; "Later" (while ui.canLater) calls onLater and the
 * button labelled ui.action calls onAction. The card stays until the caller stops showing it.
 */
@Composable
fun UpdateCard(
    ui: UpdateCardUi,
    onLater: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SpiritCard(modifier) { ContactScreensLambda1(ui, onLater, onAction, 1)(this, currentComposer, 0) }
}

/**
 * The chats tab: the update and backup cards when due, the requests entry, then the chats the
 * query matches, and the locked chats entry. With nothing at all it shows an empty state that finds a contact.
 */
@Composable
fun ColumnScope.ChatsList(
    state: ChatsUiState,
    onNewChat: () -> Unit,
    updateCard: UpdateCardUi?,
    onInstallUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
    onCheckBackup: () -> Unit,
    onBackupLater: () -> Unit,
    onDismissBackup: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenChat: (String) -> Unit,
    onInvite: () -> Unit,
    query: MutableState<String>,
) {
    val rows = state.rows
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
        if (updateCard != null) UpdateCard(updateCard, onDismissUpdate, onInstallUpdate, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        if (state.backupCheck) BackupCheckCard(onCheckBackup, onBackupLater, onDismissBackup, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        if (state.pendingRequests > 0) RequestsEntry(state.pendingRequests, onOpenRequests, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        if (rows.isEmpty() && state.lockedHidden == 0) {
            SpiritEmptyState(
                "No conversations yet",
                "Your private conversations will appear here.",
                actionLabel = "Find a contact",
                onAction = onNewChat,
            )
        } else if (rows.isNotEmpty()) {
            SpiritSearchBar(query.value, { query.value = it }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            val visible = rows.filter { matchesUsernameQuery(it.username, query.value) }
            if (visible.isEmpty()) NoMatches(query.value)
            visible.forEach { row ->
                SpiritChatRow(
                    row.username,
                    if (row.locked) "Locked chat" else row.preview,
                    row.time,
                    row.unread,
                    { onOpenChat(row.contactId) },
                    encrypted = true,
                    avatarBitmap = row.photo,
                )
            }
        }
        // Chats hidden by the chat PIN sit below the rows; the route's onInvite opens them (ContactScreensLambda3).
        if (state.lockedHidden > 0) {
            SpiritListRow("Locked chats", subtitle = if (state.lockedHidden == 1) "1 chat · chat PIN" else "${state.lockedHidden} chats · chat PIN", onClick = onInvite)
        }
    }
}

/** The contacts tab: the contacts the query matches, each opening its profile. */
@Composable
fun ColumnScope.ContactsList(
    state: ContactsUiState,
    onShowMyQr: () -> Unit,
    onAddContact: () -> Unit,
    query: MutableState<String>,
    onOpenContact: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
        if (state.contacts.isEmpty()) {
            SpiritEmptyState(
                "No contacts yet",
                "Add someone by their username, or let them scan your code.",
                icon = SpiritIconPaths.Contacts,
                actionLabel = "Add a contact",
                onAction = onAddContact,
            )
        } else {
            SpiritSearchBar(query.value, { query.value = it }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            val visible = state.contacts.filter { matchesUsernameQuery(it.username, query.value) }
            if (visible.isEmpty()) NoMatches(query.value)
            visible.forEach { contact ->
                SpiritListRow(
                    "@${contact.username}",
                    subtitle = when {
                        contact.waitingForAccept -> "Waiting for them to accept"
                        contact.verified -> "Verified"
                        else -> null
                    },
                    onClick = { onOpenContact(contact.contactId) },
                    leading = { SpiritAvatar(contact.username, size = 40.dp) },
                )
            }
        }
        SpiritSecondaryButton("Show my code", onShowMyQr, Modifier.padding(16.dp).fillMaxWidth())
    }
}

/**
 * The body of one request card in the lazy requests list: who, what state the request is in, and
 * the answers that kind allows, each handing the request to its callback. The buttons are left out
 * while that request is being answered.
 */
@Composable
fun ColumnScope.RequestCardContent(
    request: RequestUi,
    onSpamRequested: (RequestUi) -> Unit,
    onRetry: (RequestUi) -> Unit,
    onDismiss: (RequestUi) -> Unit,
    onDecline: (RequestUi) -> Unit,
    onAccept: (RequestUi) -> Unit,
    state: RequestsUiState,
) {
    val incoming = request.kind == RequestKind.IncomingVerified || request.kind == RequestKind.IncomingDeferred
    SpiritListRow(
        "@${request.username}",
        subtitle = request.kind.statusText,
        leading = { SpiritAvatar(request.username, size = 40.dp) },
    )
    if (state.busyId == request.requestId) return
    Row(Modifier.fillMaxWidth()) {
        if (incoming) {
            SpiritTextButton("Accept", { onAccept(request) })
            SpiritTextButton("Decline", { onDecline(request) })
            SpiritTextButton("Spam", { onSpamRequested(request) })
        } else {
            if (request.kind == RequestKind.OutgoingDeclined) SpiritTextButton("Try again", { onRetry(request) })
            SpiritTextButton("Dismiss", { onDismiss(request) })
        }
    }
}

/**
 * One request as a card row: who, its status line, and the answers for its direction. Incoming
 * requests can be accepted, declined or blocked; a sent request still waiting can be withdrawn.
 * A tap on the row opens the chat.
 */
@Composable
fun ContactRequestRow(
    username: String,
    subtitle: String,
    status: String,
    isOutgoing: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
    onCancel: () -> Unit,
    onBlockRecipient: () -> Unit,
    onOpenChat: () -> Unit,
) {
    SpiritCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        SpiritListRow("@$username", subtitle = subtitle, onClick = onOpenChat, leading = { SpiritAvatar(username, size = 40.dp) })
        Row(Modifier.fillMaxWidth()) {
            if (!isOutgoing) {
                SpiritTextButton("Accept", onApprove)
                SpiritTextButton("Decline", onDecline)
                SpiritTextButton("Block", onBlockRecipient)
            } else if (status == RequestKind.OutgoingWaiting.name) {
                SpiritTextButton("Withdraw", onCancel)
            }
        }
    }
}

/** What a request of this kind waits for, as its row says it. */
internal val RequestKind.statusText: String
    get() = when (this) {
        RequestKind.IncomingVerified -> "Wants to chat · keys checked"
        RequestKind.IncomingDeferred -> "Wants to chat · check their keys first"
        RequestKind.IncomingRejected -> "Declined"
        RequestKind.OutgoingWaiting -> "Sent · waiting for them"
        RequestKind.OutgoingDeclined -> "They declined"
    }
