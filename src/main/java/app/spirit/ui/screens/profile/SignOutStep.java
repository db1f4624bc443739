package app.spirit.ui.screens.profile;

/**
 * Where sign-out has got to.
 */
public enum SignOutStep { BackupOff, Confirm, Pin, Working, Failed }
