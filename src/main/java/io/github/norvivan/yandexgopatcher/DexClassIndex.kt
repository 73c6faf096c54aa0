/*
 * Builds a list of class names from the dex files in the installed APK and caches it in private
 * SharedPreferences, keyed by APK path, size, modification time and requested packages.
 * fromInstalledApk checks that cache first; otherwise fromApk reads each classes*.dex entry under
 * byte limits and passes it to completeClassNames, which parses the dex header, string, type and
 * class tables by hand. A class is listed when its descriptor starts with a requested package or,
 * when ADVERT_POI_CONFIG is requested, when it has no package and exactly 23 instance fields. Any
 * bound or format problem gives null, which the public functions turn into an empty list.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

internal object DexClassIndex {
    const val ADVERT_POI_CONFIG = "@obfuscated-advert-poi-config"
    /**
     * Part of the cache signature, so changing it invalidates every stored list.
     */
    private const val CACHE_VERSION = 2
    private const val MAX_ENTRY_BYTES = 24 * 1024 * 1024
    private const val MAX_TOTAL_BYTES = 270L * 1024 * 1024
    /**
     * Past this many names the result is dropped as null or empty, not truncated.
     */
    private const val MAX_NAMES = 1_200
    private const val CACHE_NAME = "ygp_maps_signature_index"

    // Lists the dex classes in the given packages (and, when requested, the
    // obfuscated advert POI config candidates). Empty when the dex is malformed.
    fun classNames(dex: ByteArray, packages: Collection<String>): List<String> =
        completeClassNames(dex, packages) ?: emptyList()

    private fun completeClassNames(dex: ByteArray, packages: Collection<String>): List<String>? {
        // Rejects input shorter than the 0x70-byte header or not starting with the dex magic
        // prefix.
        if (
            dex.size < 0x70 ||
            dex[0] != 'd'.code.toByte() ||
            dex[1] != 'e'.code.toByte() ||
            dex[2] != 'x'.code.toByte() ||
            dex[3] != '\n'.code.toByte()
        ) return null
        val dynamicObfuscationIndexRequested = ADVERT_POI_CONFIG in packages
        // Package names become descriptor prefixes, e.g. com.foo becomes Lcom/foo/.
        val prefixes = packages
            .filterNot { it == ADVERT_POI_CONFIG }
            .map { "L" + it.replace('.', '/') + "/" }
            .distinct()
        if (prefixes.isEmpty() && !dynamicObfuscationIndexRequested) return emptyList()
        return try {
            val b = ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN)
            fun u(o: Int) = b.getInt(o)
            // The header's file size must fit the array and its header size must be at least 0x70.
            if (u(0x20) > dex.size || u(0x24) < 0x70) return null
            val strCount = u(0x38); val strOff = u(0x3C)
            val typeCount = u(0x40); val typeOff = u(0x44)
            val classCount = u(0x60); val classOff = u(0x64)
            // Each table must lie fully inside the array; the count is widened to Long so the
            // product cannot overflow.
            if (!inRange(dex, strOff, strCount, 4) ||
                !inRange(dex, typeOff, typeCount, 4) ||
                !inRange(dex, classOff, classCount, 32)
            ) return null
            fun string(i: Int): String? {
                if (i < 0 || i >= strCount) return null
                var pos = u(strOff + i * 4)
                if (pos < 0 || pos >= dex.size) return null
                // skip the uleb128 UTF-16 length prefix (max 5 bytes)
                var skip = 0
                // At most five bytes are skipped; a continuation bit on the fifth pushes skip to
                // 6, and the string is rejected.
                while (pos < dex.size && skip++ < 5) {
                    if (dex[pos++].toInt() and 0x80 == 0) break
                }
                // Type names must start with L; anything else makes the caller reject the whole
                // dex.
                if (skip > 5 || pos >= dex.size || dex[pos] != 'L'.code.toByte()) return null
                val start = pos
                // Scans at most 260 bytes for the NUL terminator; a longer name is rejected as
                // null.
                while (pos < dex.size && pos - start < 260 && dex[pos] != 0.toByte()) pos++
                if (pos >= dex.size || dex[pos] != 0.toByte()) return null
                return String(dex, start, pos - start, Charsets.US_ASCII)
            }
            // class_data_item starts with static_fields_size, then instance_fields_size.
            fun instanceFieldCount(classData: Int): Int? {
                if (classData <= 0 || classData >= dex.size) return null
                var p = classData
                fun uleb(): Int? {
                    var result = 0
                    for (i in 0 until 5) {
                        if (p >= dex.size) return null
                        val v = dex[p++].toInt() and 0xFF
                        // Each byte adds seven bits, least significant first; e.g. bytes 0x97 0x01
                        // give 0x17 + (1 shl 7) = 151.
                        result = result or ((v and 0x7F) shl (7 * i))
                        if (v and 0x80 == 0) return result
                    }
                    // A fifth byte that still carries the continuation bit makes the value
                    // invalid.
                    return null
                }
                if (uleb() == null) return null
                return uleb()
            }
            val result = ArrayList<String>()
            for (i in 0 until classCount) {
                val entry = classOff + i * 32
                val typeIndex = u(entry)
                if (typeIndex < 0 || typeIndex >= typeCount) return null
                val name = string(u(typeOff + typeIndex * 4)) ?: return null
                if (!name.endsWith(';')) return null
                val byKnownPrefix = prefixes.any { name.startsWith(it) }
                // Instance fields are counted only when the marker is requested and only for
                // descriptors without a slash, that is, classes in no package.
                val instanceFields = if (dynamicObfuscationIndexRequested && '/' !in name) {
                    val classData = u(entry + 24)
                    // A class_data_off of 0 means the class has no class data and is counted as
                    // zero fields.
                    if (classData == 0) 0 else instanceFieldCount(classData) ?: return null
                } else null
                val byObfuscatedShape = instanceFields == 23
                if (byKnownPrefix || byObfuscatedShape) {
                    // Strips L and ; and turns slashes into dots, e.g. Lcom/foo/Bar; becomes
                    // com.foo.Bar.
                    result += name.substring(1, name.length - 1).replace('/', '.')
                    if (result.size > MAX_NAMES) return null
                }
            }
            result
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun inRange(bytes: ByteArray, offset: Int, count: Int, width: Int): Boolean =
        offset >= 0 && count >= 0 && offset + count.toLong() * width <= bytes.size

    fun fromInstalledApk(context: Context, packages: Collection<String>): List<String> {
        val apk = File(context.applicationInfo.sourceDir)
        if (packages.isEmpty() || !apk.isFile) return emptyList()
        // Drops packages shorter than 12 characters; sorting makes the signature independent of
        // input order.
        val sortedPackages = packages.filter { it.length >= 12 }.distinct().sorted()
        if (sortedPackages.isEmpty()) return emptyList()
        val signature = "$CACHE_VERSION:${apk.absolutePath}:${apk.length()}:${apk.lastModified()}:${sortedPackages.joinToString("|")}"
        val preferences = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE)
        // A matching signature reuses the stored list, but more than MAX_NAMES stored lines give
        // an empty list.
        if (preferences.getString("signature", null) == signature) {
            return preferences.getString("classes", "")
                .orEmpty()
                .lineSequence()
                .filter { it.isNotBlank() }
                .take(MAX_NAMES + 1)
                .toList()
                .takeIf { it.size <= MAX_NAMES }
                .orEmpty()
        }

        // A failed scan is not cached, so the next call scans again.
        val names = fromApk(apk, sortedPackages) ?: return emptyList()
        preferences.edit()
            .putString("signature", signature)
            .putString("classes", names.joinToString(separator = "\n"))
            .apply()
        return names
    }

    // Scans the classes*.dex entries of the APK with size limits on every read;
    // null on any anomaly.
    internal fun fromApk(apk: File, packages: Collection<String>): List<String>? = try {
        val listed = linkedSetOf<String>()
        var totalBytes = 0L
        ZipFile(apk).use { archive ->
            archive.entries().asSequence().forEach { entry ->
                if (!Regex("classes(?:[0-9]+)?\\.dex").matches(entry.name)) return@forEach
                // An entry whose size is unknown (-1) also fails the lower bound and aborts the
                // whole scan.
                if (entry.size < 112 || entry.size > MAX_ENTRY_BYTES) return null
                if (totalBytes + entry.size > MAX_TOTAL_BYTES) return null
                totalBytes += entry.size
                val bytes = archive.getInputStream(entry).use { it.readBytes() }
                // Rejects an entry whose recorded size differs from the bytes actually read.
                if (bytes.size.toLong() != entry.size) return null
                val names = completeClassNames(bytes, packages) ?: return null
                // The linked set drops names repeated across dex files and keeps first-seen order.
                listed += names
                if (listed.size > MAX_NAMES) return null
            }
        }
        listed.toList()
    } catch (e: Exception) {
        null
    }
}
