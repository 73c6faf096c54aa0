/*
 * Compiles the made-up banner class f into a dex-indexed zip with D8 and runs DexFinder on it.
 * DexFinder must find f by package prefix and method shape and map the query's method id to f's
 * real method name. With a context it must return the same match again from its cache. A prefix
 * that fits no class gives null. DexClassIndex must list f under its prefix.
 */
package io.github.norvivan.yandexgopatcher

import com.android.tools.r8.D8
import com.android.tools.r8.D8Command
import com.android.tools.r8.OutputMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class DexDiscoveryTest {
    @Test
    fun dexFinderFindsMadeUpClassInD8Dex() {
        val dir = Files.createTempDirectory("dex")
        val apk = dir.resolve("app.zip")
        // The class file is read from the test classpath, next to f's own compiled class.
        val classFile = Paths.get(ru.yandex.taxi.banners.f::class.java.getResource("f.class")!!.toURI())
        D8.run(D8Command.builder().addProgramFiles(classFile).setMinApiLevel(26).setOutput(apk, OutputMode.DexIndexed).build())
        val query = DexFinder.ClassQuery(
            id = "banner_filter",
            packagePrefix = "ru.yandex.taxi.banners",
            methods = listOf(DexFinder.MethodQuery(id = "show", returnType = "Z", paramCount = 0)),
        )
        val match = DexFinder.findClass(null, apk.toFile(), query)!!
        assertEquals("ru.yandex.taxi.banners.f", match.className)
        // The method id show maps to n, the only method of f that returns Z (boolean) and takes no
        // parameters.
        assertEquals("n", match.methodNames["show"])
        // With a context the match is cached, and the second lookup reads it back from the cache.
        val app = RuntimeEnvironment.getApplication()
        repeat(2) { assertEquals(match, DexFinder.findClass(app, apk.toFile(), query)) }
        // Same method shape under a prefix with no classes in the dex, so the lookup finds
        // nothing.
        assertNull(DexFinder.findClass(null, apk.toFile(), query.copy(id = "other", packagePrefix = "ru.yandex.other")))
        assertEquals(listOf("ru.yandex.taxi.banners.f"), DexClassIndex.fromApk(File(apk.toString()), listOf("ru.yandex.taxi.banners")))
    }
}
