/*
 * Finds which methods in a DEX byte array load given ASCII marker strings with const-string
 * instructions. scan checks the markers and limits, then a Reader checks the header, records the
 * string ids that match a marker, and walks the direct and virtual methods in each
 * class_data_item, decoding their instructions. Any structural mismatch throws InvalidDex, which
 * scan turns into null, so null means rejected input while an empty list means no hits. A Reader
 * keeps running totals and caches, so each one serves a single scan.
 */
package io.github.norvivan.yandexgopatcher

internal object DexStringReferences {
    /**
     * One hit: ownerClass is the dotted class name, descriptor is "(params)return" built from the
     * proto, marker is the requested marker and literal is the whole string constant, which equals
     * marker in EXACT mode and may be longer in CONTAINS mode.
     */
    data class Reference(
        val ownerClass: String,
        val methodName: String,
        val descriptor: String,
        val marker: String,
        val literal: String = marker,
    )

    /**
     * EXACT needs the constant to equal a marker; CONTAINS accepts a constant that contains a
     * marker, so one constant can hit several markers.
     */
    enum class MatchMode {
        EXACT,
        CONTAINS,
    }

    /**
     * scan rejects any value above these defaults, so callers can only tighten them; maxDexBytes
     * must also be at least 112, the header size.
     */
    data class Limits(
        val maxDexBytes: Int = 24 * 1024 * 1024,
        val maxMethods: Int = 65_536,
        val maxCodeUnits: Int = 8_000_000,
        val maxReferences: Int = 2_048,
    )

    /**
     * Gives an empty list for no markers and null for more than 64 markers, a marker outside
     * 1..512 chars or outside ASCII 1..127, limits out of range, an oversized array or a malformed
     * file.
     */
    fun scan(
        dex: ByteArray,
        markers: Set<String>,
        limits: Limits = Limits(),
        matchMode: MatchMode = MatchMode.EXACT,
    ): List<Reference>? {
        if (markers.isEmpty()) return emptyList()
        if (markers.size > 64 || markers.any { marker ->
                marker.isEmpty() || marker.length > 512 || marker.any { it.code !in 1..127 }
            } || limits.maxDexBytes !in 112..Limits().maxDexBytes
            || limits.maxMethods !in 0..Limits().maxMethods
            || limits.maxCodeUnits !in 0..Limits().maxCodeUnits
            || limits.maxReferences !in 0..Limits().maxReferences
            || dex.size > limits.maxDexBytes
        ) {
            return null
        }
        /**
         * Only InvalidDex is mapped to null; any other exception propagates to the caller.
         */
        return try {
            Reader(dex, markers, limits, matchMode).scan()
        } catch (_: InvalidDex) {
            null
        }
    }

    private class InvalidDex : RuntimeException()

    /**
     * Header fields start at zero and are filled in by scan(), which must run before any other
     * member that reads them.
     */
    private class Reader(
        private val bytes: ByteArray,
        private val markers: Set<String>,
        private val limits: Limits,
        private val matchMode: MatchMode,
    ) {
        private var version = 0
        private var stringCount = 0
        private var stringOffset = 0
        private var typeCount = 0
        private var typeOffset = 0
        private var protoCount = 0
        private var protoOffset = 0
        private var fieldCount = 0
        private var methodCount = 0
        private var methodOffset = 0
        private var classCount = 0
        private var classOffset = 0
        /**
         * markerIds maps a string index to the markers it hits; strings caches decoded text,
         * holding every matching string plus names and types decoded later.
         */
        private val markerIds = HashMap<Int, List<String>>()
        private val strings = HashMap<Int, String>()
        /**
         * Method ids already defined in some class_data_item; a second definition of the same id
         * fails the scan.
         */
        private val definitions = HashSet<Int>()
        /**
         * Insertion order is kept and equal references are stored once.
         */
        private val results = LinkedHashSet<Reference>()
        /**
         * Running totals for the whole file, each checked against a cap: methods walked, code
         * units scanned, string units decoded, and string length times marker count spent on
         * matching.
         */
        private var scannedMethods = 0
        private var scannedUnits = 0L
        private var decodedUnits = 0L
        private var matchedUnits = 0L

        private fun fail(): Nothing = throw InvalidDex()
        private fun check(value: Boolean) { if (!value) fail() }
        /**
         * size is a Long, so offset + size is computed in Long and cannot wrap; on a 112-byte
         * array, offset 100 with size 16 fails.
         */
        private fun range(offset: Int, size: Long) {
            check(offset >= 0 && size >= 0 && offset + size <= bytes.size)
        }
        private fun byteAt(offset: Int): Int { range(offset, 1); return bytes[offset].toInt() and 0xFF }
        /**
         * Little-endian: bytes 0x34, 0x12 give 0x1234.
         */
        private fun ushort(offset: Int): Int {
            range(offset, 2)
            return byteAt(offset) or (byteAt(offset + 1) shl 8)
        }
        private fun uint(offset: Int): Long {
            range(offset, 4)
            return ushort(offset).toLong() or (ushort(offset + 2).toLong() shl 16)
        }
        /**
         * Rejects uint32 values above Int.MAX_VALUE so offsets and counts fit in Int.
         */
        private fun number(offset: Int): Int = uint(offset).also { check(it <= Int.MAX_VALUE) }.toInt()

        /**
         * ULEB128 of at most five bytes, advancing the cursor; bytes E5 8E 26 give 101 + 14*128 +
         * 38*16384 = 624485. A fifth byte with its high bit set fails.
         */
        private fun uleb(cursor: Cursor): Int {
            var result = 0L
            for (index in 0..4) {
                val value = byteAt(cursor.offset++)
                result = result or ((value and 0x7F).toLong() shl (7 * index))
                if (value and 0x80 == 0) {
                    check(result <= Int.MAX_VALUE)
                    return result.toInt()
                }
            }
            fail()
        }

        /**
         * A non-empty table must start after the header on a 4-byte boundary and fit in the file;
         * 10 proto ids at 0x200 need bytes up to 0x278.
         */
        private fun section(offset: Int, count: Int, stride: Int) {
            check(count == 0 || offset >= 112 && offset % 4 == 0)
            range(offset, count.toLong() * stride)
        }

        /**
         * Strings are matched before any code is decoded because codeMarkers only looks up
         * markerIds.
         */
        fun scan(): List<Reference> {
            range(0, 112)
            // "dex\n" magic followed by a three-digit version and a NUL
            check(byteAt(0) == 100 && byteAt(1) == 101 && byteAt(2) == 120 && byteAt(3) == 10)
            check(byteAt(7) == 0)
            version = String(bytes, 4, 3, Charsets.US_ASCII).also {
                check(it in setOf("035", "037", "038", "039", "040"))
            }.toInt()
            // file_size must equal the array length and header_size must be 112.
            check(number(32) == bytes.size && number(36) == 112)
            // Little-endian tag
            check(uint(40) == 0x12345678L)
            // Standard header slots: string, type, proto, field, method and class_def sizes and
            // offsets from byte 56 to byte 103.
            stringCount = number(56); stringOffset = number(60)
            typeCount = number(64); typeOffset = number(68)
            protoCount = number(72); protoOffset = number(76)
            fieldCount = number(80); methodCount = number(88); methodOffset = number(92)
            classCount = number(96); classOffset = number(100)
            check(stringCount <= 1_000_000 && typeCount <= 65_535 && protoCount <= 65_535)
            check(fieldCount <= 65_536 && methodCount <= 65_536 && classCount <= 65_535)
            section(stringOffset, stringCount, 4)
            section(typeOffset, typeCount, 4)
            section(protoOffset, protoCount, 12)
            // The field id offset is read only to bounds-check its table.
            section(number(84), fieldCount, 8)
            section(methodOffset, methodCount, 8)
            section(classOffset, classCount, 32)

            // Every string is decoded once here; with 4 markers, 1000 strings of 50 chars add
            // 200000 to matchedUnits.
            for (stringIndex in 0 until stringCount) {
                val value = readString(stringIndex)
                matchedUnits += value.length.toLong() * markers.size
                check(matchedUnits <= 64_000_000)
                val hits = if (matchMode == MatchMode.EXACT) {
                    if (value in markers) listOf(value) else emptyList()
                } else {
                    markers.filter(value::contains)
                }
                if (hits.isNotEmpty()) {
                    markerIds[stringIndex] = hits
                    strings[stringIndex] = value
                }
            }

            // class_def entries are 32 bytes, with class_idx at +0 and class_data_off at +24.
            for (classIndex in 0 until classCount) {
                var offset = classOffset + classIndex * 32
                val typeIndex = number(offset)
                check(typeIndex < typeCount)
                val ownerDescriptor = type(typeIndex)
                // The owner must be a class descriptor such as "La/b/C;".
                check(ownerDescriptor.length <= 1024 && ownerDescriptor.startsWith("L") &&
                    validType(ownerDescriptor, false))
                offset += 24
                val classDataOffset = number(offset)
                // Zero means the class has no class_data_item, so it has no methods to scan.
                if (classDataOffset == 0) continue
                val data = Cursor(classDataOffset)
                // Four ULEB counts come first, then static fields, instance fields, direct methods
                // and virtual methods, so the fields must be skipped to reach the methods.
                val staticFields = uleb(data)
                val instanceFields = uleb(data)
                val directMethods = uleb(data)
                val virtualMethods = uleb(data)
                check(staticFields <= fieldCount && instanceFields <= fieldCount)
                check(directMethods <= methodCount && virtualMethods <= methodCount)
                skipFields(data, staticFields); skipFields(data, instanceFields)
                methods(data, directMethods, typeIndex)
                methods(data, virtualMethods, typeIndex)
            }
            return results.toList()
        }

        /**
         * Each encoded_field is an id delta and access flags; deltas after the first must be
         * positive, so ids rise strictly.
         */
        private fun skipFields(data: Cursor, count: Int) {
            var current = 0L
            repeat(count) { index ->
                val delta = uleb(data); check(index == 0 || delta > 0)
                current += delta; check(current < fieldCount)
                uleb(data)
            }
        }

        /**
         * Each encoded_method is an id delta, access flags and code offset; deltas 5 then 2 give
         * ids 5 and 7. current restarts at zero for each list, as the direct and virtual lists are
         * delta-coded separately.
         */
        private fun methods(data: Cursor, count: Int, ownerIndex: Int) {
            var current = 0L
            repeat(count) { index ->
                val delta = uleb(data); check(index == 0 || delta > 0)
                current += delta; check(current < methodCount && definitions.add(current.toInt()))
                scannedMethods += 1; check(scannedMethods <= limits.maxMethods)
                val access = uleb(data)
                val codeOffset = uleb(data)
                // method_id_item is 8 bytes: class index and proto index as ushorts, then the name
                // string index; the method must belong to the class being walked.
                val entry = methodOffset + current.toInt() * 8
                check(ushort(entry) == ownerIndex)
                val proto = ushort(entry + 2)
                check(proto < protoCount && number(entry + 4) < stringCount)
                // Only native or abstract methods may lack a code item
                if (codeOffset == 0) {
                    // 0x0100 is native and 0x0400 is abstract; methods with code may be neither.
                    check(access and (0x0100 or 0x0400) != 0)
                } else {
                    check(access and (0x0100 or 0x0400) == 0)
                    val markerHits = codeMarkers(codeOffset)
                    if (markerHits.isNotEmpty()) {
                        // Built only after a hit; the substring drops the L and ; so "La/b/C;"
                        // becomes "a.b.C".
                        val ownerClass = type(ownerIndex)
                        val methodName = string(number(entry + 4))
                        check(methodName.isNotEmpty() && methodName.length <= 512)
                        val descriptor = prototype(ushort(entry + 2))
                        for (marker in markerHits) {
                            results += Reference(
                                ownerClass.substring(1, ownerClass.length - 1).replace('/', '.'),
                                methodName,
                                descriptor,
                                marker.first,
                                marker.second,
                            )
                            // The cap counts distinct references, since a repeated one is not
                            // added again.
                            check(results.size <= limits.maxReferences)
                        }
                    }
                }
            }
        }

        /**
         * code_item has a 16-byte header with insns_size in 16-bit units at +12 and the
         * instructions at +16; the walk starts at unit 0 and steps by each instruction's width,
         * returning marker and literal pairs.
         */
        private fun codeMarkers(codeOffset: Int): Set<Pair<String, String>> {
            check(codeOffset % 4 == 0); range(codeOffset, 16)
            val unitCount = number(codeOffset + 12)
            range(codeOffset + 16, unitCount.toLong() * 2)
            scannedUnits += unitCount
            check(scannedUnits <= limits.maxCodeUnits)
            val result = LinkedHashSet<Pair<String, String>>()
            var pc = 0
            while (pc < unitCount) {
                // An operand read past the end of the instructions fails here.
                fun unit(index: Int): Int {
                    check(index in 0 until unitCount)
                    return ushort(codeOffset + 16 + index * 2)
                }
                val first = unit(pc)
                val opcode = first and 0xFF
                // Packed-switch, sparse-switch and fill-array-data payloads
                val width: Long = if (opcode == 0 && first != 0) {
                    check(pc % 2 == 0)
                    when (first) {
                        0x0100 -> 4L + unit(pc + 1).toLong() * 2
                        0x0200 -> 2L + unit(pc + 1).toLong() * 4
                        0x0300 -> {
                            val elementWidth = unit(pc + 1)
                            check(elementWidth == 1 || elementWidth == 2 || elementWidth == 4 || elementWidth == 8)
                            val payloadSize = unit(pc + 2).toLong() or (unit(pc + 3).toLong() shl 16)
                            4L + ((payloadSize * elementWidth + 1) / 2)
                        }
                        else -> fail()
                    }
                } else {
                    // invoke-polymorphic and invoke-custom need version 38, const-method-handle
                    // and const-method-type need 39.
                    if (opcode in 0xFA..0xFD) check(version >= 38)
                    if (opcode in 0xFE..0xFF) check(version >= 39)
                    instructionWidth(opcode).toLong()
                }
                // A 3-unit instruction at pc 8 of 10 units fails.
                check(width > 0 && width <= unitCount - pc)
                // const-string and const-string/jumbo
                if (opcode == 0x1A || opcode == 0x1B) {
                    val index = if (opcode == 0x1A) unit(pc + 1).toLong()
                    else unit(pc + 1).toLong() or (unit(pc + 2).toLong() shl 16)
                    check(index < stringCount)
                    // Every markerIds key was stored in strings at the same step, so getValue
                    // finds it.
                    markerIds[index.toInt()]?.forEach { marker ->
                        result += marker to strings.getValue(index.toInt())
                    }
                }
                pc += width.toInt()
            }
            return result
        }

        /**
         * Code units per opcode by instruction format, with const-wide taking 5; an opcode not
         * listed fails the scan.
         */
        private fun instructionWidth(opcode: Int) = when (opcode) {
            0x00, 0x01, 0x04, 0x07, in 0x0A..0x12, 0x1D, 0x1E, 0x21, 0x27, 0x28, in 0x7B..0x8F,
            in 0xB0..0xCF -> 1
            0x02, 0x05, 0x08, 0x13, 0x15, 0x16, 0x19, 0x1A, 0x1C, 0x1F, 0x20,
            0x22, 0x23, 0x29, in 0x2D..0x3D, in 0x44..0x6D, in 0x90..0xAF,
            in 0xD0..0xE2, 0xFE, 0xFF -> 2
            0x03, 0x06, 0x09, 0x14, 0x17, 0x1B, 0x24, 0x25, 0x26,
            0x2A, 0x2B, 0x2C, in 0x6E..0x72, in 0x74..0x78, 0xFC, 0xFD -> 3
            0xFA, 0xFB -> 4
            0x18 -> 5
            else -> fail()
        }

        /**
         * proto_id_item is 12 bytes: shorty, return type and parameters offset; the result looks
         * like "(ILa/b/C;)V". Offset 0 means no parameters, otherwise a 4-aligned list of a uint
         * count then ushort type indexes.
         */
        private fun prototype(index: Int): String {
            check(index in 0 until protoCount)
            val offset = protoOffset + index * 12
            check(number(offset) < stringCount)
            val returnType = type(number(offset + 4))
            check(validType(returnType, true))
            val parameters = number(offset + 8)
            return buildString {
                append('(')
                if (parameters != 0) {
                    check(parameters % 4 == 0)
                    val count = number(parameters)
                    check(count <= 65_535)
                    range(parameters + 4, count.toLong() * 2)
                    repeat(count) { parameter ->
                        val type = type(ushort(parameters + 4 + parameter * 2))
                        check(validType(type, false))
                        append(type)
                        check(length <= 65_536)
                    }
                }
                append(')').append(returnType)
            }
        }

        /**
         * type_ids entries hold a string index.
         */
        private fun type(index: Int): String {
            check(index in 0 until typeCount)
            return string(number(typeOffset + index * 4))
        }
        /**
         * Up to 255 leading '[' allowed; the base is a primitive letter, V only unwrapped and only
         * when allowVoid, or L name ; with none of ".;[()" in the name. "[[I" passes, "[V" and
         * "L;" fail.
         */
        private fun validType(descriptor: String, allowVoid: Boolean): Boolean {
            var index = 0; while (index < descriptor.length && descriptor[index] == '[') index++
            if (index > 255 || index == descriptor.length) return false
            val base = descriptor.substring(index)
            return when {
                base.length == 1 -> base[0] in "ZBSCIJFD" || (allowVoid && index == 0 && base == "V")
                base.length >= 3 && base.first() == 'L' && base.last() == ';' -> {
                    val name = base.substring(1, base.length - 1)
                    name.none { it in ".;[()" }
                }
                else -> false
            }
        }
        /**
         * Cached lookup; a string is decoded at most once here.
         */
        private fun string(index: Int): String {
            check(index in 0 until stringCount)
            return strings[index] ?: readString(index).also {
                strings[index] = it
            }
        }

        // Decodes a MUTF-8 string_data_item
        private fun readString(index: Int): String {
            check(index in 0 until stringCount)
            val cursor = Cursor(number(stringOffset + index * 4))
            val units = uleb(cursor)
            check(units <= 1_000_000)
            decodedUnits += units
            // Caps total decoding work, as string() may decode a string already read by the
            // matching loop.
            check(decodedUnits <= limits.maxDexBytes * 2L + 1_000_000)
            // The capacity hint is capped so a large declared count does not preallocate.
            return buildString(units.coerceAtMost(256)) {
                repeat(units) {
                    var code = byteAt(cursor.offset++)
                    if (code == 0 || code >= 0x80) {
                        if (code in 0xC0..0xDF) {
                            val second = byteAt(cursor.offset++)
                            check(second and 0xC0 == 0x80)
                            code = (code and 0x1F shl 6) or (second and 0x3F)
                            check(code == 0 && byteAt(cursor.offset - 2) == 0xC0 && second == 0x80 || code >= 0x80)
                        } else if (code in 0xE0..0xEF) {
                            val second = byteAt(cursor.offset++)
                            val third = byteAt(cursor.offset++)
                            check(second and 0xC0 == 0x80 && third and 0xC0 == 0x80)
                            code = ((code and 0x0F) shl 12) or ((second and 0x3F) shl 6) or (third and 0x3F)
                            check(code >= 0x800)
                        } else fail()
                    }
                    append(code.toChar())
                }
                check(byteAt(cursor.offset) == 0)
            }
        }
        /**
         * A mutable offset shared by uleb and readString, so each read advances the caller's
         * position.
         */
        private class Cursor(var offset: Int)
    }
}
