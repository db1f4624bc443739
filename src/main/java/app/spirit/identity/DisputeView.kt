/*
 * Holds a dispute's state, deadline and reason, with an optional decision and id.
 */
package app.spirit.identity

data class DisputeView(
    val state: String,
    val deadline: Long,
    val decision: String?,
    val reason: String,
    val id: String?,
) {
    companion object {
        /**
         * The state field is a plain String and is not checked against this set here.
         */
        val STATES = setOf("OPEN", "ESCALATED", "DECIDED")
    }
}
