/*
 * Draws one element of a lazy list or grid by branching on a numeric kind: a market listing, a
 * conversation message, a gallery tile in either of two screens, or one of the user's own
 * listings. Each branch casts the element at the index and the untyped onOpen object to the pair
 * of types it expects, then passes them to a shared component. The caller must therefore build
 * items and onOpen to match classId, or the cast fails when the element is drawn.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCloudedBubble
import app.spirit.ui.components.SpiritMessageBubble
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.conversation.AttachmentContent
import app.spirit.ui.screens.conversation.ConversationActions
import app.spirit.ui.screens.conversation.MessageUi
import app.spirit.ui.screens.conversation.ProtectedCardContent
import app.spirit.ui.screens.conversation.QuotePreview
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.profile.GalleryTile
import app.spirit.ui.screens.profile.GalleryTileUi
import app.spirit.ui.screens.profile.ProfilePageActions

/**
 * Content of one element of a lazy list or grid. [classId] selects which kind of row or tile
 * is drawn for the element of [items] at the given index; [onOpen] carries the callback or
 * state that kind of element needs.
 */
internal class ListingTilesItemContent(
    val items: List<*>,
    val onOpen: Any?,
    val classId: Byte,
) {
    @Composable
    fun Content(index: Int) {
        // Any classId other than 0 to 3, including a negative byte, falls through to the
        // own-listing branch.
        when (classId.toInt()) {
            0 -> {
                val listing = items[index] as ListingCardUi
                // The cast only checks that onOpen is a one-argument function, because function
                // types are erased at runtime, so a lambda with the wrong parameter type fails
                // only when the tile is tapped.
                @Suppress("UNCHECKED_CAST")
                val open = onOpen as (ListingCardUi) -> Unit
                // An unavailable listing gets both the "Unavailable" badge and an extra sentence
                // in its description, while an available one passes null for both.
                MarketTile(
                    listing.thumbnail,
                    listing.price,
                    if (listing.available) null else "Unavailable",
                    tileDescription(
                        listing.title,
                        listing.price,
                        if (listing.available) null else "This service is temporarily unavailable."
                    ),
                    { open(listing) },
                    photo = listing.photo,
                )
            }

            1 -> {
                val message = items[index] as MessageUi
                val actions = onOpen as ConversationActions
                // The order of the checks matters: a message marked both as a note and as
                // concealed is shown as a notice, and concealed wins over the normal bubble.
                when {
                    message.note -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            SpiritNotice(message.text, icon = SpiritIconPaths.ShieldCheck)
                        }
                    }
                    message.concealed -> {
                        // Locked is checked before needsPermission, so a message with both flags
                        // set gets the "Locked" label.
                        val permissionSegmentLabel = when {
                            message.locked -> "Private message \u00b7 Locked"
                            message.needsPermission -> "Older message \u00b7 Needs permission"
                            else -> "Private message \u00b7 Tap to reveal"
                        }
                        // onReveal is null for locked messages. onLongClick is null unless deleting for
                        // both sides or deleting locally is allowed.
                        SpiritCloudedBubble(
                            message.outgoing,
                            message.time,
                            permissionSegmentLabel,
                            onReveal = if (message.locked) null else {
                                { actions.onReveal.invoke(message.id) }
                            },
                            onLongClick = if (!message.canDeleteForBoth && !message.canDeleteLocally) null else {
                                { actions.onMessageOptions.invoke(message.id) }
                            },
                        )
                    }
                    else -> {
                        // The original text is replaced for deleted messages, but the quote
                        // preview below is still built from message.quote.
                        val text = if (message.deleted) "This message was deleted." else message.text
                        val quote = message.quote
                        // The preview lambda exists only when the message quotes another, so the
                        // bubble receives null rather than an empty slot.
                        val quoteContent: (@Composable () -> Unit)? = if (quote == null) null else {
                            { QuotePreview(quote) }
                        }
                        // Deleted messages show neither their protected card nor their attachment.
                        val protectedCard = message.protectedCard?.takeUnless { message.deleted }
                        val attachment = message.attachment?.takeUnless { message.deleted }
                        // A protected card takes the place of the attachment.
                        val cardContent: (@Composable () -> Unit)? = when {
                            // With both a card and an attachment present, only the protected card
                            // is drawn. With neither, the bubble gets null.
                            protectedCard != null -> {
                                { ProtectedCardContent(protectedCard, actions, message) }
                            }
                            attachment != null -> {
                                { AttachmentContent(attachment, message, actions) }
                            }
                            else -> null
                        }
                        // onLongPress is null only when replying and both kinds of delete are
                        // disallowed. For example, canReply alone is enough to open the message
                        // menu.
                        SpiritMessageBubble(
                            text,
                            message.outgoing,
                            message.time,
                            status = message.status,
                            quote = quoteContent,
                            attachment = cardContent,
                            onLongClick = if (!message.canReply && !message.canDeleteForBoth &&
                                !message.canDeleteLocally
                            ) null else {
                                { actions.onMessageOptions.invoke(message.id) }
                            },
                        )
                    }
                }
            }

            // Fills the cell width and opens through GalleryActions.onOpen.
            2 -> {
                val tile = items[index] as GalleryTileUi
                val actions = onOpen as GalleryActions
                GalleryTile(tile, Modifier.fillMaxWidth()) { actions.onOpen(tile) }
            }

            // Same tile as kind 2, but with no width modifier and opened through
            // ProfilePageActions.onOpenItem instead.
            3 -> {
                val tile = items[index] as GalleryTileUi
                val actions = onOpen as ProfilePageActions
                GalleryTile(tile, Modifier) { actions.onOpenItem(tile.id) }
            }

            else -> {
                val listing = items[index] as MyListingUi
                @Suppress("UNCHECKED_CAST")
                val selectedListing = onOpen as MutableState<MyListingUi?>
                // Unlike kind 0, the badge and status text come straight from the listing. Tapping
                // stores the listing in the caller's MutableState, replacing any earlier
                // selection.
                MarketTile(
                    listing.thumbnail,
                    listing.price,
                    listing.badge,
                    tileDescription(listing.title, listing.price, listing.status),
                    { selectedListing.value = listing },
                    photo = listing.photo,
                )
            }
        }
    }
}
