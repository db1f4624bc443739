/*
 * The app's callback bag under WorkManager's Configuration name (the optimizer merged several
 * small app holders into it, keeping the library's field names). Its fields hold whatever the
 * role that built it put there, and readers cast them back:
 * - Configuration(): a bag filled field by field, e.g. the call audio's context (executor) and
 *   AudioManager (taskExecutor), or a screen's callbacks.
 * - Configuration(scope, page): the tile loader of a page. restart stops the running tile load;
 *   want runs the loading of the wanted tiles in the scope, replacing a load of other tiles.
 */
package androidx.work

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Configuration {
    var tracer: Any? = null
    var executor: Any? = null
    var taskExecutor: Any? = null
    var workerCoroutineContext: Any? = null
    var clock: Any? = null
    var runnableScheduler: Any? = null

    private var scope: CoroutineScope? = null
    /** The page the tiles belong to. */
    var page: String? = null
        private set
    private var wanted: List<Any?>? = null
    private var loading: Job? = null

    constructor()

    constructor(scope: CoroutineScope, page: String) {
        this.scope = scope
        this.page = page
    }

    /** Starts a new load of the page: the running tile load stops. */
    fun restart() {
        loading?.cancel()
        loading = null
        wanted = null
    }

    /** Loads the tiles [ids] with [load], unless those same tiles are already loading or loaded. */
    fun want(ids: List<Any?>, load: suspend () -> Unit) {
        if (ids == wanted && loading != null) return
        loading?.cancel()
        wanted = ids
        loading = checkNotNull(scope).launch { load() }
    }
}
