package net.ixnotix.praeco

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.lang.reflect.Method
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Runs the manifest's content providers, as a device does, so that WorkManager is initialised
 * before PraecoApp.onCreate; the process-wide WorkManager and startup instances are dropped
 * between tests.
 */
class PraecoTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        val loader = sandbox.robolectricClassLoader
        for ((type, name) in listOf(
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.startup.AppInitializer" to "sInstance",
        )) {
            loader.loadClass(type).getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** Starts the server stand-in, stubs/server.py, on a free loopback port and points Api at it. */
class StubServer : ExternalResource() {
    private lateinit var process: Process
    val output = StringBuffer()

    public override fun before() = start(null)

    /** Starts the stand-in, on another data file than stubs/data.json when [data] is given. */
    fun start(data: File?) {
        process = ProcessBuilder(listOfNotNull("python3", "stubs/server.py", "0", data?.path)).redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        val first = reader.readLine() ?: error("the stand-in did not start")
        System.setProperty("praeco.server", first.removePrefix("listening on "))
        thread(isDaemon = true) { runCatching { reader.forEachLine { output.append(it).append('\n') } } }
        Repository.clear()
    }

    /** Stops the stand-in; Api keeps its address, which then answers nothing. */
    public override fun after() {
        process.destroy()
        process.waitFor()
    }

    /** Logs in through Api as the given user and keeps the session, as LoginActivity does. */
    fun login(username: String = "anna", password: String = "lector1") {
        val result = Api.login(username, password)
        Session.save(result.token, result.userId, result.name)
    }
}

/** Runs the main looper until [done] holds, while background work goes on. */
fun waitFor(what: String = "condition", millis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The texts of the visible text views under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
