package app.spirit.identity

import kotlinx.serialization.Serializable

/** Status of an avatar generation job. */
@Serializable
data class AvatarJob(
    val id: String,
    val state: String,
    val styleId: String,
    val likeness: Int,
    val refineOf: String?,
    val createdAt: Long,
    val candidates: List<Int>,
    val error: String?,
    val creditRestored: Boolean,
) {
    /** The job has ended, well or not, and polling stops. */
    val terminal: Boolean get() = state in setOf("COMPLETED", "FAILED", "CANCELLED", "EXPIRED")

    companion object {
        /** Reads the job object the service answers; candidates are named by their index. */
        fun from(json: Any?): AvatarJob = json.asObject().let { job ->
            AvatarJob(
                job.string("id"), job.string("state"), job.string("styleId"), job.int("likeness"),
                job.optString("refineOf"), job.long("createdAt"),
                (job["candidates"] as? List<*>).orEmpty().map { it.asObject().int("index") },
                job.optString("error"), job["creditRestored"] == true,
            )
        }
    }
}
