package app.spirit.identity;

/** A payload of an unknown type; it is never sent. */
public final class ContactMessage$Unknown extends ContactMessage {}
