/*
 * The README's start. It runs the program in Robolectric the way its host would, from the project's
 * own manifest and resources, and prints what it sees. -Dstart holds one or more commands separated
 * by ';', run in order in the same app (same provider data):
 *   screen [toggle=<key>]                  launch MainActivity, print it; click that switch, resume, print again
 *   broadcast key=<key> [value=<bool>]     send the SET broadcast, print the provider's settings
 *   call <method> [name=value | name[]=a,b ...]   call the provider, print the answer
 *   query                                  print the provider's query row
 *   module <package> <jar or class dir> <Class#method[(arg,...)]>... [key=<bool>...]
 *                                          do the framework's part: load the module named in
 *                                          java_init.list for the package (once a run), start the
 *                                          app, call the hooked methods, print results and status.
 *                                          Given classes come before the project's; a jar is also
 *                                          the app's APK. An argument is text, @path a file's text,
 *                                          given as a String, a JSONObject, or else null.
 */
package io.github.norvivan.yandexgopatcher.example

import android.app.Application
import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import io.github.libxposed.api.XposedModule
import io.github.norvivan.yandexgopatcher.MainActivity
import io.github.norvivan.yandexgopatcher.StatusProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Modifier
import java.net.URLClassLoader

fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val commands = System.getProperty("start").orEmpty().split(';')
        .map { command -> command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() } }.filter { it.isNotEmpty() }
        .ifEmpty { listOf(listOf("screen")) }
    private var args = emptyList<String>()
    private var options = emptyMap<String, String>()
    /** The modules loaded in this run, by package name, with the loader of the app's classes. */
    private val modules = HashMap<String, Pair<XposedModule, ClassLoader>>()

    private fun call(method: String, extras: Bundle? = null) = app.contentResolver.call(StatusProvider.URI, method, null, extras)

    private fun show(bundle: Bundle?) = bundle?.keySet()?.sorted()?.forEach { println("  $it = ${bundle.get(it)}") } ?: println("  (null)")

    @Test
    fun start() {
        for (command in commands) {
            args = command
            options = args.filter { '=' in it && '#' !in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            if (commands.size > 1) println("> ${args.joinToString(" ")}")
            run()
        }
    }

    private fun run() {
        when (args.first()) {
            "screen" -> screen()
            "broadcast" -> {
                val intent = Intent("io.github.norvivan.yandexgopatcher.SET").putExtra("key", options["key"])
                options["value"]?.let { intent.putExtra("value", it.toBoolean()) }
                app.sendBroadcast(intent)
                shadowOf(Looper.getMainLooper()).idle()
                println("settings:"); show(call("settings"))
            }
            "call" -> {
                val extras = Bundle()
                options.forEach { (k, v) ->
                    if (k.endsWith("[]")) extras.putStringArrayList(k.removeSuffix("[]"), ArrayList(v.split(','))) else extras.putString(k, v)
                }
                println("${args[1]}:"); show(call(args[1], extras))
            }
            "query" -> app.contentResolver.query(StatusProvider.URI, null, null, null, null)!!.use { cursor ->
                println("query:")
                while (cursor.moveToNext()) cursor.columnNames.forEachIndexed { i, name -> println("  $name = ${cursor.getString(i)}") }
            }
            "module" -> module()
            else -> println("unknown start: ${args.first()}")
        }
    }

    private fun screen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        print(controller.get().window.decorView)
        val key = options["toggle"] ?: return
        val switch = controller.get().window.decorView.findViewWithTag<Switch>(key) ?: return println("no switch $key")
        switch.performClick()
        controller.pause().resume()
        println("--- after clicking $key ---")
        print(controller.get().window.decorView)
        println("stored settings:"); show(call("settings"))
    }

    private fun print(view: View) {
        when (view) {
            is Switch -> println("    [${if (view.isChecked) "x" else " "}] ${view.tag}")
            is TextView -> println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }

    private fun module() {
        val packageName = args[1]
        val path = File(args[2])
        options.forEach { (k, v) -> call("set", Bundle().apply { putString("key", k); putString("value", v) }) }
        val loaded = modules[packageName]
        val (module, loader) = loaded ?: load(packageName, path)
        // A module loaded earlier in this run sees setting changes through its observer (200 ms).
        Thread.sleep(if (loaded == null) 1500 else 500)
        for (name in args.drop(3).filter { '#' in it }) {
            val methodName = name.substringAfter('#').substringBefore('(')
            val texts = if ('(' in name) name.substringAfter('(').removeSuffix(")").split(',').filter { it.isNotEmpty() } else emptyList()
            val method = loader.loadClass(name.substringBefore('#')).declaredMethods.first { it.name == methodName && it.parameterCount == texts.size }
            val values = texts.mapIndexed { i, text -> argument(text, method.parameterTypes[i]) }
            val self = if (Modifier.isStatic(method.modifiers)) null else method.declaringClass.getDeclaredConstructor().newInstance()
            println("$name -> ${module.invoke(method, self, *values.toTypedArray())}  (hooks: ${module.hookIds(method)})")
        }
        // In debug mode the module publishes what it saw 2 s after the calls.
        if (call("settings")!!.getBoolean("debug_mode")) Thread.sleep(2500)
        println("status:"); show(call("status"))
    }

    private fun load(packageName: String, path: File): Pair<XposedModule, ClassLoader> {
        val loader = AppClassLoader(path, javaClass.classLoader!!)
        // A jar or APK is the app's own package, whose dex files discovery scans.
        if (path.isFile) app.applicationInfo.sourceDir = path.absolutePath
        val entry = javaClass.classLoader!!.getResourceAsStream("META-INF/xposed/java_init.list")!!.bufferedReader().readLine().trim()
        val module = Class.forName(entry).getDeclaredConstructor().newInstance() as XposedModule
        module.onPackageLoaded(XposedModule.PackageLoadedParam(packageName, loader))
        // The app starts: the system creates its Application, which the module's hook sees.
        module.invoke(Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java), Instrumentation(), app)
        return (module to loader).also { modules[packageName] = it }
    }

    private fun argument(text: String, type: Class<*>): Any? {
        val value = if (text.startsWith("@")) File(text.substring(1)).readText() else text
        return when (type) {
            String::class.java -> value
            JSONObject::class.java -> JSONObject(value)
            else -> null
        }
    }

    /** The app's classes: those in the given directory or jar first, then the project's. */
    private class AppClassLoader(path: File, parent: ClassLoader) : URLClassLoader(arrayOf(path.toURI().toURL()), parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: runCatching { findClass(name) }.getOrNull() ?: super.loadClass(name, resolve)
        }
    }
}
