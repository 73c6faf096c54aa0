/*
 * Lazily scans a dex image's class_def table and yields each class that satisfies a ClassQuery. A
 * class passes through the checks in order of cost: package prefix and name regex, then
 * superclass, then interfaces, then field counts from the class_data header, and last each method
 * query against the decoded direct and virtual methods. The string pre-filter runs once, before
 * any class is read, so a dex that fails it yields nothing. Each match carries the query id, the
 * type name after DexFinder.cleanType, and a map from method-query id to the matched method's real
 * name.
 */
package io.github.norvivan.yandexgopatcher

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun DexFinder.DexReader.findClasses(query: DexFinder.ClassQuery): Sequence<DexFinder.ClassMatch> = sequence {
    // Strings from all method queries are merged. If none are given, the pre-filter is skipped
    // entirely.
    val usedStrings = query.methods.flatMap { it.usedStrings }.toSet()
    if (usedStrings.isNotEmpty() && !passesStringPreFilter(usedStrings)) {
        return@sequence
    }

    // Dex files are little-endian, so every getInt below uses that order. wrap shares the bytes
    // array rather than copying it.
    val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    for (classIndex in 0 until classCount) {
        // Each class_def_item is 32 bytes long.
        val base = classOffset + classIndex * 32
        val type = DexFinder.cleanType(readType(data.getInt(base)))
        val packagePrefix = query.packagePrefix
        if (packagePrefix != null) {
            // An empty prefix keeps only classes whose name has no dot. A non-empty prefix needs
            // the trailing dot, so prefix "a.b" matches "a.b.X" but not "a.bc.X".
            val matchesPrefix = if (packagePrefix.isEmpty()) {
                '.' !in type
            } else {
                type.startsWith(packagePrefix + ".")
            }
            if (!matchesPrefix) {
                continue
            }
        }
        if (query.classNameRegex != null && !query.classNameRegex.matches(type)) {
            continue
        }

        // superclass_idx sits at offset 8. A negative value is NO_INDEX read as -1, meaning the
        // class has no superclass.
        val superTypeIndex = data.getInt(base + 8)
        val superClass = if (superTypeIndex >= 0) {
            DexFinder.cleanType(readType(superTypeIndex))
        } else {
            ""
        }
        val requiredSuperclass = query.superclass
        if (requiredSuperclass != null) {
            val cleanSuperclass = DexFinder.cleanType(requiredSuperclass)
            // The required superclass may be a short name: "Foo" matches "a.b.Foo" through the
            // dotted-suffix check, but not "a.b.BarFoo".
            if (superClass != cleanSuperclass && !superClass.endsWith(".$cleanSuperclass")) {
                continue
            }
        }

        if (query.interfaces.isNotEmpty()) {
            // interfaces_off sits at offset 12. Every required interface must appear, matched
            // exactly or by dotted suffix, so order and extra interfaces do not matter.
            val interfaces = readTypeList(data.getInt(base + 12)).map(DexFinder::cleanType)
            val matches = query.interfaces.all { required ->
                val cleanInterface = DexFinder.cleanType(required)
                interfaces.any { value -> value == cleanInterface || value.endsWith(".$cleanInterface") }
            }
            if (!matches) {
                continue
            }
        }

        // class_data_off sits at offset 24. Without class data the class can match only a query
        // with no method queries, and the field-count limits are not checked in that case.
        val classDataOffset = data.getInt(base + 24)
        if (classDataOffset <= 0 || classDataOffset >= bytes.size) {
            if (query.methods.isEmpty()) {
                yield(DexFinder.ClassMatch(query.id, type, emptyMap()))
            }
            continue
        }

        var cursor = classDataOffset
        // class_data_item starts with four ULEB128 counts. uleb returns the value and the offset
        // just past it, which becomes the new cursor.
        val (staticFields, afterStaticFields) = uleb(cursor)
        cursor = afterStaticFields
        val (instanceFields, afterInstanceFields) = uleb(cursor)
        cursor = afterInstanceFields
        val (directMethods, afterDirectMethods) = uleb(cursor)
        cursor = afterDirectMethods
        val (virtualMethods, afterVirtualMethods) = uleb(cursor)
        cursor = afterVirtualMethods

        if (query.minInstanceFields != null && instanceFields < query.minInstanceFields) {
            continue
        }
        if (query.maxInstanceFields != null && instanceFields > query.maxInstanceFields) {
            continue
        }
        if (query.minStaticFields != null && staticFields < query.minStaticFields) {
            continue
        }

        // Each encoded_field is two ULEB128 values. They are read only to move the cursor to the
        // method lists.
        repeat(staticFields) {
            cursor = uleb(cursor).second
            cursor = uleb(cursor).second
        }
        repeat(instanceFields) {
            cursor = uleb(cursor).second
            cursor = uleb(cursor).second
        }

        val methodNames = HashMap<String, String>()
        val methods = ArrayList<DexFinder.DexReader.MethodData>()
        // Method indices are delta-encoded: diffs 5, 2 and 1 give indices 5, 7 and 8.
        var methodIndex = 0
        repeat(directMethods) {
            val (diff, afterDiff) = uleb(cursor)
            methodIndex += diff
            cursor = afterDiff
            val (accessFlags, afterAccessFlags) = uleb(cursor)
            cursor = afterAccessFlags
            val (codeOffset, afterCodeOffset) = uleb(cursor)
            cursor = afterCodeOffset
            val (_, methodName, protoIndex) = readMethodInfo(methodIndex)
            val (returnType, parameterTypes) = readProto(protoIndex)
            methods += DexFinder.DexReader.MethodData(
                index = methodIndex,
                name = methodName,
                returnType = returnType,
                paramTypes = parameterTypes,
                // 0x8 is ACC_STATIC
                isStatic = accessFlags and 8 != 0,
                codeOffset = codeOffset
            )
        }

        // The virtual method list starts its own delta chain from zero.
        methodIndex = 0
        repeat(virtualMethods) {
            val (diff, afterDiff) = uleb(cursor)
            methodIndex += diff
            cursor = afterDiff
            val (accessFlags, afterAccessFlags) = uleb(cursor)
            cursor = afterAccessFlags
            val (codeOffset, afterCodeOffset) = uleb(cursor)
            cursor = afterCodeOffset
            val (_, methodName, protoIndex) = readMethodInfo(methodIndex)
            val (returnType, parameterTypes) = readProto(protoIndex)
            methods += DexFinder.DexReader.MethodData(
                index = methodIndex,
                name = methodName,
                returnType = returnType,
                paramTypes = parameterTypes,
                // 0x8 is ACC_STATIC
                isStatic = accessFlags and 8 != 0,
                codeOffset = codeOffset
            )
        }

        // Each method query must match exactly one method. Zero or several matches make
        // singleOrNull return null and reject the class.
        val methodsMatch = query.methods.all { methodQuery ->
            val matchedMethod = methods.asSequence()
                .filter { method -> matchesMethod(method, methodQuery) }
                .singleOrNull()
                ?: return@all false
            // The key falls back from the query id to the query name and then to the matched
            // method's name.
            val methodId = methodQuery.id.ifEmpty { methodQuery.name ?: matchedMethod.name }
            methodNames[methodId] = matchedMethod.name
            true
        }
        if (methodsMatch) {
            yield(DexFinder.ClassMatch(query.id, type, methodNames))
        }
    }
}
