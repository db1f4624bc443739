// Stand-in for Compose's composition trace builder (androidx.compose.runtime.tooling): collects one
// entry per group edge walked from a group up to the root.
package androidx.compose.runtime.tooling

import androidx.compose.runtime.composer.gapbuffer.GroupSourceInformation

class ReaderTraceBuilder(val source: Any) {
    /** One walked edge: the group's key, object key, source information and the location inside it. */
    data class Edge(val key: Int, val objectKey: Any?, val sourceInformation: GroupSourceInformation?, val location: Any?)

    @JvmField val mBuilder: ArrayList<Edge> = ArrayList()

    fun processEdge(key: Int, objectKey: Any?, sourceInformation: GroupSourceInformation?, location: Any?) {
        mBuilder.add(Edge(key, objectKey, sourceInformation, location))
    }
}
