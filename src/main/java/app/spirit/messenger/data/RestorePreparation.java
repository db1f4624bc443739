package app.spirit.messenger.data;

/** Whether a backup for this username exists, and how to decrypt it. */
public interface RestorePreparation {}
