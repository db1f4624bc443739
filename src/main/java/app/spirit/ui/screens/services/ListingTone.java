package app.spirit.ui.screens.services;

/** Tone for status text — calm / positive / caution. */
public enum ListingTone { Calm, Positive, Caution }
