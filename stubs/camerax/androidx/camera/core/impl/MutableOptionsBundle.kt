// Stand-in for CameraX's option bundle (androidx.camera.core.impl): configuration options by id.
package androidx.camera.core.impl

/** One configuration option, named by its id. */
data class ConfigOption(val id: String, val token: Any? = null)

class MutableOptionsBundle {
    val options: MutableMap<ConfigOption, Any?> = LinkedHashMap()
    fun insertOption(option: ConfigOption, value: Any?) { options[option] = value }
    fun removeOption(option: ConfigOption): Any? = options.remove(option)
    fun insertAll(other: MutableOptionsBundle) { options.putAll(other.options) }
}
