/*
 * What this phone offers Spirit Mode: a secure screen lock and a front camera are both needed.
 */
package app.spirit.messenger.ui

data class SpiritCapabilityStatus(
    val secureLock: Boolean,
    val frontCamera: Boolean,
) {
    val supported: Boolean get() = secureLock && frontCamera
}
