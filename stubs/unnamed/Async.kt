/*
 * Stand-in for the doAsync / uiThread helpers that Splash and PackingListHome call: doAsync runs its block on
 * a background thread, logging (not throwing) what it throws; uiThread runs its block on the main thread.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log

class AsyncContext<T>(val owner: T)

fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit) {
    val context = AsyncContext(this)
    Thread {
        try {
            context.task()
        } catch (e: Exception) {
            Log.e("doAsync", "Background task failed", e)
        }
    }.start()
}

fun <T> AsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { f(owner) }
}
