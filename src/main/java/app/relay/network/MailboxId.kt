package app.relay.network

import app.relay.network.CapabilitiesKt.checkToken

/** Mailbox token; validated on construction and never printed. */
class MailboxId(val value: String) { init { checkToken(value) }; override fun equals(other: Any?) = other is MailboxId && other.value == value; override fun hashCode() = value.hashCode(); override fun toString() = "MailboxId(redacted)" }
