// Local replacement of the wakeup (push route) service (stands in for the remote wakeup server):
// keeps routes from a push token, guarded by puzzles and a bearer route secret. Push itself cannot
// leave this machine, so each wake the relay asks for is recorded and printed.
package stubs.services

class Wakeup(private val puzzles: Puzzles) : Service("wakeup") {
    class Route(val secretHash: String, var token: String)

    val routes = java.util.concurrent.ConcurrentHashMap<String, Route>()
    /** Every push asked for, as (route id, device token, ring), newest last. */
    val pushes = ArrayList<Triple<String, String, Boolean>>()

    fun push(routeId: String, ring: Boolean) = synchronized(this) {
        val route = routes[routeId] ?: return@synchronized
        pushes += Triple(routeId, route.token, ring)
        println("[wakeup] push to route $routeId${if (ring) " (ring)" else ""}")
    }

    private fun route(c: Call): Route {
        val route = routes[c.params[0]] ?: fail(404, "not_found")
        if (!same(B64.url(sha256(c.bearer() ?: "")), route.secretHash)) fail(401, "bad_secret")
        return route
    }

    private fun token(c: Call) = c.body.str("token").also { if (!TOKEN.matches(it)) fail(400, "bad_token") }

    init {
        on("POST", "/v1/puzzles") { c -> c.json(200, puzzles.issue("wakeup")) }
        on("POST", "/v1/routes") { c ->
            val token = token(c)
            puzzles.check("wakeup", c.body.opt("proof"), "route")
            val id = randomId(16)
            val secret = randomId(32)
            routes[id] = Route(B64.url(sha256(secret)), token)
            c.json(201, "routeId" to id, "routeSecret" to secret)
        }
        on("PUT", "/v1/routes/{id}") { c ->
            route(c).token = token(c)
            c.json(200, "routeId" to c.params[0])
        }
        on("DELETE", "/v1/routes/{id}") { c -> route(c); routes.remove(c.params[0]) }
    }

    companion object {
        val TOKEN = Regex("^[A-Za-z0-9_:-]{64,512}$")
    }
}
