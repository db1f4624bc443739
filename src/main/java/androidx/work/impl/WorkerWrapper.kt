/*
 * The app's callback bag under WorkManager's WorkerWrapper.Builder name (the optimizer merged small
 * app holders into it, keeping the library's field names), like androidx.work.Configuration. Its
 * fields hold whatever the role that built it put there, and readers cast them back: a screen's
 * callbacks (the edit-profile form: name, its audience, bio, its audience, save; the problem report:
 * statement, attach, send), or a listing enquiry's orders service, form state and id callback.
 */
package androidx.work.impl

class WorkerWrapper {
    class Builder {
        var appContext: Any? = null
        var configuration: Any? = null
        var workTaskExecutor: Any? = null
        var foregroundProcessor: Any? = null
        var workDatabase: Any? = null
        var workSpec: Any? = null
        var tags: Any? = null
    }
}
