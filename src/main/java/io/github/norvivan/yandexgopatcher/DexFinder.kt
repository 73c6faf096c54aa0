package io.github.norvivan.yandexgopatcher

import android.content.Context
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

object DexFinder {

    private const val CACHE_PREFS = "ygp_dex_signatures"
    private const val CACHE_VERSION = 3
    private const val SCAN_FAILED = "scan_failed"

    // Все DEX грузятся целиком в память, поэтому размер одного файла
    // и суммарный объём ограничены.
    private const val MAX_DEX_BYTES = 40 * 1024 * 1024
    private const val MAX_TOTAL_BYTES = 350L * 1024 * 1024

    // classesN.dex, где N — необязательный номер.
    private val dexEntryName = Regex("classes(?:[0-9]+)?\\.dex")

    // ─── структуры данных ──────────────────────────────────────────────────

    data class MethodQuery(
        val id: String = "",
        val name: String? = null,
        val nameRegex: Regex? = null,
        val returnType: String? = null,
        val paramCount: Int? = null,
        val paramTypes: List<String?>? = null,
        val isStatic: Boolean? = null,
        val usedStrings: Set<String> = emptySet(),
        val invokedMethods: Set<DexMethodCall> = emptySet(),
        val accessedFields: Set<DexFieldRef> = emptySet(),
        val referencedTypes: Set<String> = emptySet(),
    )

    data class DexMethodCall(
        val declaringClass: String? = null,
        val methodName: String? = null,
        val returnType: String? = null,
    ) {
        fun matches(owner: String, name: String, retType: String): Boolean {
            if (methodName != null && methodName != name) return false
            if (declaringClass != null) {
                val cleanOwner = cleanType(owner)
                val cleanDecl = cleanType(declaringClass)
                if (cleanOwner != cleanDecl && !cleanOwner.endsWith("/$cleanDecl") && !cleanOwner.endsWith(".$cleanDecl")) return false
            }
            if (returnType != null) {
                val cleanRt = cleanType(retType)
                val cleanExp = cleanType(returnType)
                if (cleanRt != cleanExp && !cleanRt.endsWith("/$cleanExp") && !cleanRt.endsWith(".$cleanExp")) return false
            }
            return true
        }
    }

    data class DexFieldRef(
        val declaringClass: String? = null,
        val fieldName: String? = null,
        val fieldType: String? = null,
    ) {
        fun matches(owner: String, name: String, type: String): Boolean {
            if (fieldName != null && fieldName != name) return false
            if (declaringClass != null) {
                val cleanOwner = cleanType(owner)
                val cleanDecl = cleanType(declaringClass)
                if (cleanOwner != cleanDecl && !cleanOwner.endsWith("/$cleanDecl") && !cleanOwner.endsWith(".$cleanDecl")) return false
            }
            if (fieldType != null) {
                val cleanFieldType = cleanType(type)
                val cleanExp = cleanType(fieldType)
                if (cleanFieldType != cleanExp && !cleanFieldType.endsWith("/$cleanExp") && !cleanFieldType.endsWith(".$cleanExp")) return false
            }
            return true
        }
    }

    data class ClassQuery(
        val id: String,
        val packagePrefix: String? = null,
        val classNameRegex: Regex? = null,
        val superclass: String? = null,
        val interfaces: Set<String> = emptySet(),
        val minInstanceFields: Int? = null,
        val maxInstanceFields: Int? = null,
        val minStaticFields: Int? = null,
        val methods: List<MethodQuery> = emptyList(),
    )

    data class ClassMatch(val queryId: String, val className: String, val methodNames: Map<String, String>)

    // ─── публичное API ─────────────────────────────────────────────────────

    internal fun cleanType(desc: String): String =
        desc.trim().let { if (it.endsWith(";")) it.removePrefix("L") else it }.removeSuffix(";").replace('/', '.')

    fun findClass(context: Context?, apkFile: File?, query: ClassQuery, loader: ClassLoader? = null): ClassMatch? {
        val apks = if (apkFile != null) listOf(apkFile)
        else context?.let { installedApks(it) } ?: emptyList()
        val match = findClasses(context, apks, listOf(query))[query.id] ?: return null
        if (loader != null && !isClassValid(loader, match.className)) return null
        return match
    }

    internal fun ClassQuery.canDiscoverClass(): Boolean {
        if (methods.isEmpty()) return false
        return methods.any { method ->
            method.usedStrings.isNotEmpty() ||
                method.invokedMethods.isNotEmpty() ||
                method.accessedFields.isNotEmpty() ||
                method.referencedTypes.isNotEmpty() ||
                (packagePrefix != null && method.paramTypes?.isNotEmpty() == true && method.returnType != null)
        }
    }

    fun findClassFromBytes(dexList: List<ByteArray>, query: ClassQuery): ClassMatch? =
        dexList.asSequence()
            .map { DexReader(it) }
            .filter { it.isValid() }
            .flatMap { it.findClasses(query) }
            .singleOrNull()

    // ─── кэш и валидация ───────────────────────────────────────────────────

    private fun isClassValid(loader: ClassLoader, className: String): Boolean =
        runCatching { Class.forName(className, /* initialize= */ false, loader) }.isSuccess

    private fun encodeCacheString(match: ClassMatch): String {
        val methods = match.methodNames.entries.joinToString(",") { "${it.key}:${it.value}" }
        return "${match.className}|$methods"
    }

    private fun decodeCacheString(queryId: String, value: String): ClassMatch? {
        val parts = value.split('|')
        if (parts.isEmpty()) return null
        val className = parts[0].trim()
        if (className.isEmpty()) return null
        val methodNames = mutableMapOf<String, String>()
        if (parts.size > 1 && parts[1].isNotBlank()) {
            parts[1].split(',').forEach { entry ->
                val kv = entry.split(':')
                if (kv.size == 2) methodNames[kv[0]] = kv[1]
            }
        }
        return ClassMatch(queryId, className, methodNames)
    }

    // ─── поиск по APK-файлам ───────────────────────────────────────────────

    private fun cacheKey(query: ClassQuery) = "$query"

    fun installedApks(context: Context): List<File> =
        (listOf(context.applicationInfo.sourceDir) + (context.applicationInfo.splitSourceDirs ?: emptyArray()))
            .distinct().map(::File)

    fun findClasses(context: Context?, apks: List<File>, queries: List<ClassQuery>): Map<String, ClassMatch> {
        if (apks.isEmpty() || queries.isEmpty()) return emptyMap()
        if (apks.any { !it.isFile }) return emptyMap()
        val cache = context?.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
        val apkState = apks.joinToString("|") { "${it.absolutePath}:${it.length()}:${it.lastModified()}" }
        val prevState = cache?.all ?: emptyMap<String, Any?>()
        val prevSignatures = if (prevState["apk"] == apkState) prevState else emptyMap<String, Any?>()
        val result = mutableMapOf<String, ClassMatch>()
        val missing = mutableListOf<ClassQuery>()

        for (query in queries) {
            val cached = prevSignatures[cacheKey(query)] as? String
            if (cached == null) {
                missing += query
                continue
            }
            decodeCacheString(query.id, cached)?.let { result[query.id] = it }
        }

        if (missing.isNotEmpty() && prevSignatures[SCAN_FAILED] != true) {
            val scan = scanApks(apks, missing)
            if (scan == null) {
                cache?.edit()?.also { ed ->
                    // Если состояние APK сменилось, старые записи кэша сбрасываются.
                    if (prevSignatures.isEmpty()) ed.clear().putString("apk", apkState)
                    ed.putBoolean(SCAN_FAILED, true).apply()
                }
                return result
            }
            cache?.edit()?.also { ed ->
                if (prevSignatures.isEmpty()) ed.clear().putString("apk", apkState)
                missing.forEach { ed.putString(cacheKey(it), scan[it.id]?.let(::encodeCacheString).orEmpty()) }
                ed.apply()
            }
            result += scan
        }

        return result
    }

    private fun scanApks(apks: List<File>, queries: List<ClassQuery>): Map<String, ClassMatch>? {
        return try {
            val found = mutableMapOf<String, ClassMatch>()
            val resolved = hashSetOf<String>()
            var totalDexBytes = 0L
            for (apk in apks) {
                ZipFile(apk).use { zip ->
                    zip.entries().asSequence()
                        .filter { dexEntryName.matches(it.name) }
                        .forEach { entry ->
                            if (entry.size < 112 || entry.size > MAX_DEX_BYTES) return null
                            if (totalDexBytes + entry.size > MAX_TOTAL_BYTES) return null
                            totalDexBytes += entry.size
                            val buf = ByteArray(entry.size.toInt())
                            DataInputStream(zip.getInputStream(entry)).use { stream ->
                                stream.readFully(buf)
                                // ZipEntry.size может не совпадать с реальным размером —
                                // лишний хвост после readFully означает, что
                                // распакованных данных больше объявленного.
                                if (stream.read() != -1) return null
                            }
                            val reader = DexReader(buf)
                            if (!reader.isValid()) return null
                            queries.forEach { query ->
                                if (query.id in resolved) return@forEach
                                for (match in reader.findClasses(query)) {
                                    if (found.put(query.id, match) != null) {
                                        found.remove(query.id)
                                        resolved += query.id
                                        break
                                    }
                                }
                            }
                        }
                }
            }
            found
        } catch (_: Exception) {
            null
        }
    }

    // ─── DexReader — низкоуровневый парсер DEX ─────────────────────────────

    class DexReader(val bytes: ByteArray) {
        private var version = 0
        private var stringCount = 0; private var stringOffset = 0
        private var typeCount = 0; private var typeOffset = 0
        private var protoCount = 0; private var protoOffset = 0
        private var fieldCount = 0; private var fieldOffset = 0
        private var methodCount = 0; private var methodOffset = 0
        internal var classCount = 0; internal var classOffset = 0

        // Кэши, чтобы не декодировать одни и те же строки и типы повторно.
        private val stringsCache = HashMap<Int, String>()
        private val typesCache = HashMap<Int, String>()

        init { parseHeader() }

        fun isValid() =
            version in 35..40 && stringCount > 0 && classCount > 0

        private fun parseHeader() {
            if (bytes.size < 112 || bytes[0] != 'd'.code.toByte() || bytes[1] != 'e'.code.toByte() ||
                bytes[2] != 'x'.code.toByte() || bytes[3] != '\n'.code.toByte()) return
            version = String(bytes, 4, 3, Charsets.US_ASCII).toIntOrNull() ?: return
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (buf.getInt(32) != bytes.size) return
            if (buf.getInt(36) < 112) return
            if (buf.getInt(40) != 0x12345678) return
            stringCount = buf.getInt(56); stringOffset = buf.getInt(60)
            typeCount = buf.getInt(64); typeOffset = buf.getInt(68)
            protoCount = buf.getInt(72); protoOffset = buf.getInt(76)
            fieldCount = buf.getInt(80); fieldOffset = buf.getInt(84)
            methodCount = buf.getInt(88); methodOffset = buf.getInt(92)
            classCount = buf.getInt(96); classOffset = buf.getInt(100)
        }

        internal fun uleb(offset: Int): Pair<Int, Int> {
            var pos = offset
            var result = 0
            repeat(5) { i ->
                if (pos >= bytes.size) return 0 to pos
                val b = bytes[pos++].toInt()
                result = result or ((b and 0x7F) shl (i * 7))
                if (b and 0x80 == 0) return result to pos
            }
            return result to pos
        }

        fun readString(index: Int): String {
            if (index !in 0 until stringCount) return ""
            stringsCache[index]?.let { return it }
            val stringOff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(stringOffset + index * 4)
            if (stringOff !in bytes.indices) return ""
            val start = uleb(stringOff).second
            var end = start
            while (end < bytes.size && bytes[end] != 0.toByte()) end++
            return String(bytes, start, end - start, Charsets.UTF_8).also { stringsCache[index] = it }
        }

        fun readType(index: Int): String {
            if (index !in 0 until typeCount) return ""
            typesCache[index]?.let { return it }
            val descIdx = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(typeOffset + index * 4)
            return readString(descIdx).also { typesCache[index] = it }
        }

        fun readMethodInfo(index: Int): Triple<String, String, Int> {
            if (index !in 0 until methodCount) return Triple("", "", 0)
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val base = methodOffset + index * 8
            val classIdx = buf.getShort(base).toInt() and 0xFFFF
            val protoIdx = buf.getShort(base + 2).toInt() and 0xFFFF
            val nameIdx = buf.getInt(base + 4)
            return Triple(readType(classIdx), readString(nameIdx), protoIdx)
        }

        fun readFieldInfo(index: Int): Triple<String, String, String> {
            if (index !in 0 until fieldCount) return Triple("", "", "")
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val base = fieldOffset + index * 8
            val classIdx = buf.getShort(base).toInt() and 0xFFFF
            val typeIdx = buf.getShort(base + 2).toInt() and 0xFFFF
            val nameIdx = buf.getInt(base + 4)
            return Triple(readType(classIdx), readString(nameIdx), readType(typeIdx))
        }

        fun readProto(index: Int): Pair<String, List<String>> {
            if (index !in 0 until protoCount) return "" to emptyList()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val base = protoOffset + index * 12
            val returnIdx = buf.getInt(base + 4)
            val paramsOff = buf.getInt(base + 8)
            val returnType = readType(returnIdx)
            val params = mutableListOf<String>()
            if (paramsOff > 0 && paramsOff + 4 <= bytes.size) {
                val size = buf.getInt(paramsOff)
                repeat(size) { i -> params.add(readType(buf.getShort(paramsOff + 4 + i * 2).toInt() and 0xFFFF)) }
            }
            return returnType to params
        }

        fun readTypeList(offset: Int): List<String> {
            if (offset <= 0 || offset + 4 > bytes.size) return emptyList()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val n = buf.getInt(offset)
            if (n < 0 || offset + 4 + n * 2 > bytes.size) return emptyList()
            return List(n) { i -> readType(buf.getShort(offset + 4 + i * 2).toInt() and 0xFFFF) }
        }

        // Двоичный поиск по строковому пулу — DEX требует, чтобы он был отсортирован.
        fun binarySearchString(target: String): Int {
            var lo = 0
            var hi = stringCount - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val cmp = readString(mid).compareTo(target)
                when {
                    cmp < 0 -> lo = mid + 1
                    cmp > 0 -> hi = mid - 1
                    else -> return mid
                }
            }
            return -1
        }

        fun containsString(target: String): Boolean = binarySearchString(target) >= 0

        // true, только если все строки есть в строковом пуле.
        fun passesStringPreFilter(strings: Collection<String>): Boolean =
            strings.all { containsString(it) }

        fun findClasses(query: ClassQuery): Sequence<ClassMatch> = sequence {
            for (classIdx in 0 until classCount) {
                val classDescriptor = readType(
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt(classOffset + classIdx * 32)
                )
                val className = cleanType(classDescriptor)

                if (query.packagePrefix != null && !className.startsWith(query.packagePrefix)) continue
                if (query.classNameRegex != null && !query.classNameRegex.containsMatchIn(className)) continue

                val (superclassType, ifaceOffset, staticFieldsSize, instanceFieldsSize, methods) = classData(classIdx)

                if (query.superclass != null) {
                    val superName = cleanType(readType(superclassType))
                    val cleanedQuery = cleanType(query.superclass)
                    if (superName != cleanedQuery && !superName.endsWith(".$cleanedQuery")) continue
                }

                if (query.interfaces.isNotEmpty()) {
                    val typeList = readTypeList(ifaceOffset).map { cleanType(it) }.toSet()
                    val missed = query.interfaces.any { required ->
                        val cleanedRequired = cleanType(required)
                        typeList.none { it == cleanedRequired || it.endsWith(".$cleanedRequired") }
                    }
                    if (missed) continue
                }

                if (query.minInstanceFields != null && instanceFieldsSize < query.minInstanceFields) continue
                if (query.maxInstanceFields != null && instanceFieldsSize > query.maxInstanceFields) continue
                if (query.minStaticFields != null && staticFieldsSize < query.minStaticFields) continue

                val matchedMethods = mutableMapOf<String, String>()
                val allOk = query.methods.all { mq ->
                    val found = methods.firstOrNull { md -> matchesMethod(md, mq) }
                    if (found != null && mq.id.isNotEmpty()) matchedMethods[mq.id] = found.name
                    found != null
                }
                if (allOk) yield(ClassMatch(query.id, className, matchedMethods))
            }
        }

        internal data class MethodData(val index: Int, val name: String, val returnType: String, val paramTypes: List<String>, val isStatic: Boolean, val codeOffset: Int)

        private data class ClassData(val superclassType: Int, val interfacesOffset: Int, val staticFieldsSize: Int, val instanceFieldsSize: Int, val methods: List<MethodData>)

        private fun classData(classIdx: Int): ClassData {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val base = classOffset + classIdx * 32
            val superType = buf.getInt(base + 8)
            val iOffset = buf.getInt(base + 12)
            val classDataOff = buf.getInt(base + 24)
            if (classDataOff <= 0 || classDataOff >= bytes.size) return ClassData(superType, iOffset, 0, 0, emptyList())

            var pos = classDataOff
            fun u(): Int { val r = uleb(pos); pos = r.second; return r.first }

            val methods = mutableListOf<MethodData>()
            val staticFieldsSize = u(); val instanceFieldsSize = u(); val directMethodsSize = u(); val virtualMethodsSize = u()
            repeat(staticFieldsSize) { u(); u() }; repeat(instanceFieldsSize) { u(); u() }
            var mIdx = 0
            repeat(directMethodsSize) {
                mIdx += u(); val accessFlags = u(); val codeOff = u()
                val info = readMethodInfo(mIdx)
                val (rt, params) = readProto(info.third)
                methods.add(MethodData(mIdx, info.second, rt, params, accessFlags and ACC_STATIC != 0, codeOff))
            }
            mIdx = 0
            repeat(virtualMethodsSize) {
                mIdx += u(); u(); val codeOff = u()
                val info = readMethodInfo(mIdx)
                val (rt, params) = readProto(info.third)
                methods.add(MethodData(mIdx, info.second, rt, params, false, codeOff))
            }
            return ClassData(superType, iOffset, staticFieldsSize, instanceFieldsSize, methods)
        }

        internal fun matchesMethod(data: MethodData, query: MethodQuery): Boolean {
            if (query.name != null && query.name != data.name) return false
            if (query.nameRegex != null && !query.nameRegex.matches(data.name)) return false
            if (query.isStatic != null && query.isStatic != data.isStatic) return false
            if (query.paramCount != null && query.paramCount != data.paramTypes.size) return false
            if (query.returnType != null) {
                val rt = cleanType(data.returnType); val exp = cleanType(query.returnType)
                if (rt != exp && !rt.endsWith(".$exp")) return false
            }
            if (query.paramTypes != null) {
                if (query.paramTypes.size != data.paramTypes.size) return false
                for (i in query.paramTypes.indices) {
                    val a = cleanType(data.paramTypes[i]); val b = cleanType(query.paramTypes[i] ?: continue)
                    if (a != b && !a.endsWith(".$b")) return false
                }
            }
            if (query.usedStrings.isEmpty() && query.invokedMethods.isEmpty() &&
                query.accessedFields.isEmpty() && query.referencedTypes.isEmpty()) return true

            if (data.codeOffset <= 0 || data.codeOffset + 16 > bytes.size) return false
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val codeSize = buf.getInt(data.codeOffset + 12)
            val insnsOff = data.codeOffset + 16
            if (insnsOff + codeSize * 2 > bytes.size) return false

            val insns = mutableSetOf<String>()
            val invokes = mutableListOf<Triple<String, String, String>>()
            val fields = mutableListOf<Triple<String, String, String>>()
            val refTypes = mutableSetOf<String>()

            var pc = 0
            while (pc < codeSize) {
                val word = buf.getShort(insnsOff + pc * 2).toInt() and 0xFFFF
                val op = word and 0xFF
                val width = if (op == 0 && word != 0) when (word) {
                    0x100 -> 4 + (2 * (buf.getShort(insnsOff + (pc + 1) * 2).toInt() and 0xFFFF))
                    0x200 -> 2 + (4 * (buf.getShort(insnsOff + (pc + 1) * 2).toInt() and 0xFFFF))
                    0x300 -> 4 + ((buf.getShort(insnsOff + (pc + 1) * 2).toInt() and 0xFFFF) * buf.getInt(insnsOff + (pc + 2) * 2) + 1) / 2
                    else -> 1
                } else instructionWidth(op)

                if (width <= 0 || pc + width > codeSize) break

                when (op) {
                    0x1A -> insns.add(readString(buf.getShort(insnsOff + (pc + 1) * 2).toInt() and 0xFFFF))
                    0x1B -> insns.add(readString(buf.getInt(insnsOff + (pc + 1) * 2)))
                    0x1C, 0x1F, 0x20, 0x22, 0x23 -> refTypes.add(readType(buf.getShort(insnsOff + (pc + 1) * 2).toInt() and 0xFFFF))
                    in 0x52..0x5F, in 0x60..0x6D ->
                        fields.add(readFieldInfo(buf.getShort(insnsOff + (pc + 1) * 2).toInt() and 0xFFFF))
                    in 0x6E..0x72, in 0x74..0x78 -> {
                        val (owner, mname, pidx) = readMethodInfo(buf.getShort(insnsOff + (pc + 1) * 2).toInt() and 0xFFFF)
                        invokes.add(Triple(owner, mname, readProto(pidx).first))
                    }
                }
                pc += width
            }

            if (query.usedStrings.isNotEmpty() && !insns.containsAll(query.usedStrings)) return false
            if (query.referencedTypes.isNotEmpty()) {
                val resolved = refTypes.map { cleanType(it) }.toSet()
                if (!query.referencedTypes.all { req -> cleanType(req).let { r -> resolved.any { it == r || it.endsWith(".$r") } } }) return false
            }
            if (!query.invokedMethods.all { call -> invokes.any { (o, m, r) -> call.matches(o, m, r) } }) return false
            if (!query.accessedFields.all { f -> fields.any { (o, n, t) -> f.matches(o, n, t) } }) return false
            return true
        }

        private fun instructionWidth(op: Int): Int = when (op) {
            0x00, 0x01, 0x04, 0x07, in 0x0A..0x12, 0x1D, 0x1E, 0x21, 0x27, 0x28, in 0x7B..0x8F, in 0xB0..0xCF -> 1
            0x02, 0x05, 0x08, 0x13, 0x15, 0x16, 0x19, 0x1A, 0x1C, 0x1F, 0x20, 0x22, 0x23, 0x29,
            in 0x2D..0x3D, in 0x44..0x6D, in 0x90..0xAF, in 0xD0..0xE2, 0xFE, 0xFF -> 2
            0x03, 0x06, 0x09, 0x14, 0x17, 0x1B, 0x24, 0x25, 0x26, 0x2A, 0x2B, 0x2C, in 0x6E..0x72,
            in 0x74..0x78, 0xFC, 0xFD -> 3
            0xFA, 0xFB -> 4
            0x18 -> 5
            else -> 1
        }

    }

    private const val ACC_STATIC = 0x0008
}
