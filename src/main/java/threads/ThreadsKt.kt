/*
 * Builds a thread that runs block and applies only the options given. Priority is set only when
 * above zero. Every setting comes before start, because a started thread rejects setDaemon.
 */
package threads

fun createThread(start: Boolean = true, daemon: Boolean = false, loader: ClassLoader? = null, name: String? = null, priority: Int = -1, block: () -> Unit): Thread {
    val thread = object : Thread() {
        override fun run() {
            block.invoke()
        }
    }
    if (daemon) thread.isDaemon = true
    if (priority > 0) thread.priority = priority
    if (name != null) thread.name = name
    if (loader != null) thread.contextClassLoader = loader
    if (start) thread.start()
    return thread
}
