/*
 * Empty interface; it declares no methods, so implementers owe nothing here.
 */
package app.spirit.messenger.data;

public interface BiometricPrompter {
}
