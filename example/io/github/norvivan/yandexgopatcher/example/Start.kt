/*
 * The README's start. It runs the program in Robolectric the way its host would, from the project's
 * own manifest and resources, and prints what it sees. -Dstart selects:
 *   screen [toggle=<key>]                  launch MainActivity, print it; click that switch, resume, print again
 *   broadcast key=<key> [value=<bool>]     send the SET broadcast, print the provider's settings
 *   call <method> [name=value | name[]=a,b ...]   call the provider, print the answer
 *   module <package> <jar or class dir> <Class#method>... [key=<bool>...]
 *                                          do the framework's part: load the module named in
 *                                          java_init.list for the package, start the app, call the
 *                                          hooked no-argument methods, print results and status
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
    private val args = System.getProperty("start").orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    private val options = args.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun call(method: String, extras: Bundle? = null) = app.contentResolver.call(StatusProvider.URI, method, null, extras)

    private fun show(bundle: Bundle?) = bundle?.keySet()?.sorted()?.forEach { println("  $it = ${bundle.get(it)}") } ?: println("  (null)")

    @Test
    fun start() {
        when (args.firstOrNull() ?: "screen") {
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
        val loader = URLClassLoader(arrayOf(File(args[2]).toURI().toURL()), javaClass.classLoader)
        options.forEach { (k, v) -> call("set", Bundle().apply { putString("key", k); putString("value", v) }) }
        val entry = javaClass.classLoader!!.getResourceAsStream("META-INF/xposed/java_init.list")!!.bufferedReader().readLine().trim()
        val module = Class.forName(entry).getDeclaredConstructor().newInstance() as XposedModule
        module.onPackageLoaded(XposedModule.PackageLoadedParam(packageName, loader))
        // The app starts: the system creates its Application, which the module's hook sees.
        module.invoke(Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java), Instrumentation(), app)
        Thread.sleep(1500)
        for (name in args.drop(3).filter { '#' in it }) {
            val method = loader.loadClass(name.substringBefore('#')).declaredMethods.first { it.name == name.substringAfter('#') && it.parameterCount == 0 }
            val self = if (Modifier.isStatic(method.modifiers)) null else method.declaringClass.getDeclaredConstructor().newInstance()
            println("$name -> ${module.invoke(method, self)}  (hooks: ${module.hookIds(method)})")
        }
        println("status:"); show(call("status"))
    }
}
