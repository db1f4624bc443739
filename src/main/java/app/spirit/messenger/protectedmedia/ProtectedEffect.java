/*
 * Empty abstract supertype that all ProtectedEffect variants extend.
 */
package app.spirit.messenger.protectedmedia;

public abstract class ProtectedEffect {}
