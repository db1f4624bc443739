package app.spirit.messenger.ui

import app.spirit.messenger.data.AttachmentDraft

/** A video made ready for a chat: its attachment draft, and whether it kept a sound track. */
class PreparedVideo(val draft: AttachmentDraft, val hasSound: Boolean)
