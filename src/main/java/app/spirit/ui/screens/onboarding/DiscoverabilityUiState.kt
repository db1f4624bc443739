/*
 * Holds the username, the discoverability choice, an error, a taken-name flag and a continue-only
 * flag. hashCode and toString still count three fixed values that are not properties.
 */
package app.spirit.ui.screens.onboarding

data class DiscoverabilityUiState(
    val username: String,
    val discoverable: Boolean,
    val error: String?,
    /** The chosen username is already taken. */
    val usernameTaken: Boolean = false,
    val continueOnly: Boolean = false,
) {
    // Hashes as if the constant submitting (false), progress (null) and slow (false) were still fields.
    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + discoverable.hashCode()
        // The fixed submitting slot never varies, so equal instances still hash the same.
        result = 31 * result + false.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + usernameTaken.hashCode()
        // The progress slot is null, which adds 0, so only the multiply remains.
        result = 31 * result
        result = 31 * result + false.hashCode()
        result = 31 * result + continueOnly.hashCode()
        return result
    }

    /**
     * Prints the fixed submitting, progress and slow values as literals.
     */
    override fun toString(): String = "DiscoverabilityUiState(username=$username, discoverable=$discoverable, submitting=false, error=$error, usernameTaken=$usernameTaken, progress=null, slow=false, continueOnly=$continueOnly)"
}
