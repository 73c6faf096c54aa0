/*
 * Picks out methods and constructors of app classes by their shape rather than by fixed names,
 * using parameter and return types, generic List element types, field counts, package prefixes and
 * Kotlin metadata names. Each public finder checks structural gates on the owner class and returns
 * null as soon as one fails. It then passes a predicate to HookMethodSignatures.resolveUnique or
 * HookConstructorSignatures.resolveUnique. The private helpers matchesElementIfPresent and
 * uniqueErasedListGetter let getter finders accept both raw and parameterized List signatures, and
 * kotlinMetadataSymbols supplies names to kotlinPropertyGetter. The object keeps no mutable state.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal object MapsExtraSignatures {
    /**
     * Erased java.util.List class, compared with == everywhere, so fields or returns typed
     * ArrayList or another List subtype never match.
     */
    private val javaList = List::class.java
    private const val DISCOVERY_ANCHOR =
        "ru.yandex.yandexmaps.multiplatform.discovery.shutter.api.DiscoveryShutterAnchor"

    /**
     * Matches only when the generic return signature is a ParameterizedType whose single argument
     * equals item; a raw List return or a wildcard argument is rejected.
     */
    fun typedListGetter(owner: Class<*>, item: Class<*>): Method? {
        return HookMethodSignatures.resolveUnique(owner) { method ->
            method.parameterCount == 0 &&
                method.returnType == javaList &&
                !Modifier.isStatic(method.modifiers) &&
                (method.genericReturnType as? ParameterizedType)
                    ?.actualTypeArguments
                    ?.singleOrNull() == item
        }
    }

    /**
     * Accepts List<item> or a raw List; a type variable, wildcard or array type gives false. For a
     * ParameterizedType only the single argument is checked, not the raw type, so callers check
     * the erased type is List first.
     */
    private fun Type.matchesElementIfPresent(item: Class<*>): Boolean {
        return when (this) {
            is ParameterizedType -> actualTypeArguments.singleOrNull() == item
            is Class<*> -> this == javaList
            else -> false
        }
    }

    /**
     * Finds the only instance `List` getter when the owner has a single instance `List` field whose
     * element type, where present, is [item]. The getter's element type must match too, if present.
     */
    private fun uniqueErasedListGetter(owner: Class<*>, item: Class<*>): Method? {
        val listFields = owner.declaredFields.filter { field ->
            !Modifier.isStatic(field.modifiers) && field.type == javaList
        }
        // No List field, or two of them, ends the search before any method is examined.
        if (listFields.size != 1 || !listFields.single().genericType.matchesElementIfPresent(item)) {
            return null
        }
        return HookMethodSignatures.resolveUnique(owner) { method ->
            method.parameterCount == 0 &&
                method.returnType == javaList &&
                !Modifier.isStatic(method.modifiers) &&
                method.genericReturnType.matchesElementIfPresent(item)
        }
    }

    fun kotlinMetadataSymbols(owner: Class<*>): List<String> {
        try {
            // The annotation is found by class name and d2 is read reflectively, so no
            // compile-time reference to kotlin.Metadata is needed; a class without it gives an
            // empty list.
            val metadata = owner.declaredAnnotations.singleOrNull {
                it.annotationClass.java.name == "kotlin.Metadata"
            } ?: return emptyList()
            val values = metadata.annotationClass.java.getDeclaredMethod("d2").invoke(metadata) as? Array<*>
                ?: return emptyList()
            return values.filterIsInstance<String>()
        } catch (e: ReflectiveOperationException) {
            return emptyList()
        } catch (e: LinkageError) {
            return emptyList()
        }
    }

    fun kotlinPropertyGetter(
        owner: Class<*>,
        propertyName: String,
        resultType: Class<*>,
        symbols: List<String> = kotlinMetadataSymbols(owner),
    ): Method? {
        // A property name that is absent or appears twice yields null, since its position can't be
        // fixed.
        val matches = symbols.indices.filter { symbols[it] == propertyName }
        val propertyIndex = matches.singleOrNull() ?: return null
        // Takes the symbol just before the property name, skipping one entry that starts with "(".
        // For ["a", "()Ljava/util/List;", "notifications"], index 2 leads past index 1 to getter
        // "a". A property at index 0 gives null.
        val getterName = symbols.getOrNull(propertyIndex - 1)
            ?.let { if (it.startsWith("(")) symbols.getOrNull(propertyIndex - 2) else it }
            ?: return null
        // If no method carries the derived name, the fallback accepts a zero-argument instance
        // method returning resultType whose name appears anywhere in the symbols.
        return HookMethodSignatures.resolveUnique(owner) { method ->
            method.name == getterName &&
                method.parameterCount == 0 &&
                !Modifier.isStatic(method.modifiers) &&
                method.returnType == resultType
        } ?: HookMethodSignatures.resolveUnique(owner) { method ->
            method.parameterCount == 0 &&
                !Modifier.isStatic(method.modifiers) &&
                method.returnType == resultType &&
                method.name in symbols
        }
    }

    /**
     * Matches the notifications-list response by package, its `(int, List, metadata)` constructor,
     * a unique metadata getter, the `notifications` property getter and a single model-list field.
     */
    fun notificationsGetter(response: Class<*>, model: Class<*>, metadata: Class<*>): Method? {
        // Package-prefix gate; classes from any other package are rejected outright.
        if (!response.name.startsWith("ru.yandex.yandexmaps.multiplatform.notifications.internal.network.")) {
            return null
        }
        // Primitive int, erased List, then metadata: a constructor (int, List, Meta) matches,
        // while (Integer, List, Meta) does not.
        val constructorShape = arrayOf(Int::class.javaPrimitiveType!!, javaList, metadata)
        if (response.declaredConstructors.none { it.parameterTypes.contentEquals(constructorShape) }) {
            return null
        }
        if (!HookMethodSignatures.hasUnique(response) {
                it.parameterCount == 0 && it.returnType == metadata
            }
        ) {
            return null
        }
        // The getter is chosen by property name with an erased List return; its element type is
        // checked only at the end.
        val getter = kotlinPropertyGetter(response, "notifications", javaList) ?: return null
        val listFields = response.declaredFields.count {
            !Modifier.isStatic(it.modifiers) &&
                it.type == javaList &&
                it.genericType.matchesElementIfPresent(model)
        }
        // Both the single model-list field and the getter must be List<model> or raw List.
        return if (listFields == 1 && getter.genericReturnType.matchesElementIfPresent(model)) getter else null
    }

    fun navigationRubricsGetter(block: Class<*>, item: Class<*>): Method? {
        // Only a constructor taking exactly one ArrayList qualifies; one declared with List does
        // not.
        if (block.declaredConstructors.none { it.parameterTypes.contentEquals(arrayOf(ArrayList::class.java)) }) {
            return null
        }
        val listFields = block.declaredFields.count { !Modifier.isStatic(it.modifiers) && it.type == javaList }
        val titleFields = block.declaredFields.count {
            !Modifier.isStatic(it.modifiers) && it.type == String::class.java
        }
        // For example, one List field and one String field pass, but a second String field rejects
        // the block.
        if (listFields != 1 || titleFields != 1) return null
        return uniqueErasedListGetter(block, item)
    }

    fun modernTransitTabsGetter(state: Class<*>, tab: Class<*>): Method? {
        // The single-List constructor serves only as a gate; the value found is discarded.
        HookConstructorSignatures.resolveUnique(state) { constructor ->
            constructor.parameterTypes.contentEquals(arrayOf(javaList))
        } ?: return null
        return uniqueErasedListGetter(state, tab)
    }

    /**
     * Static four-argument factory whose first parameter is the owner itself. The next two
     * parameters are matched by fully qualified name, and the last by simple name against the two
     * listed.
     */
    fun rubricShutterBuilder(owner: Class<*>, shutter: Class<*>): Method? = HookMethodSignatures.resolveUnique(owner) { method ->
        Modifier.isStatic(method.modifiers) &&
            method.returnType == shutter &&
            method.parameterCount == 4 &&
            method.parameterTypes[0] == owner &&
            method.parameterTypes[1].name == "ru.yandex.yandexmaps.uikit.shutter.ShutterView" &&
            method.parameterTypes[2].name == "ru.yandex.maps.uikit.layoutmanagers.header.sliding.Anchor" &&
            method.parameterTypes[3].name.substringAfterLast('.') in arrayOf("q410", "a410")
    }

    fun discoveryItemsConstructor(state: Class<*>, item: Class<*>): Constructor<*>? {
        for (itemConstructor in item.declaredConstructors) {
            val itemTypes = itemConstructor.parameterTypes
            // The first item constructor that has at least ten parameters and starts with (String,
            // List, interface) decides the result. The state lookup below does not use
            // itemConstructor, so later item constructors are never tried.
            if (itemTypes.size < 10 || itemTypes[0] != String::class.java || itemTypes[1] != javaList || !itemTypes[2].isInterface) {
                continue
            }
            // The state constructor needs 20 to 26 parameters and must start (int, Set, Set,
            // List). It needs at least two List parameters, index 3 included, and exactly one
            // DiscoveryShutterAnchor parameter.
            val constructor = HookConstructorSignatures.resolveUnique(state) { constructor ->
                constructor.parameterTypes.let { types ->
                    types.size in 20..26 &&
                        types[0] == Int::class.javaPrimitiveType &&
                        types[1] == Set::class.java &&
                        types[2] == Set::class.java &&
                        types[3] == javaList &&
                        types.count { it == javaList } >= 2 &&
                        types.count { it.name == DISCOVERY_ANCHOR } == 1
                }
            } ?: return null
            return constructor
        }
        // Also reached when item declares no qualifying constructor.
        return null
    }

    /** Requires the discovery state constructor shape before looking for the items getter. */
    fun discoveryItemsGetter(state: Class<*>, item: Class<*>): Method? {
        // A gate only; the constructor found is not used afterwards.
        discoveryItemsConstructor(state, item) ?: return null
        // Prefer the unique `k()` List getter, then fall back to the getter of the single List field.
        HookMethodSignatures.resolveUnique(state) {
            it.name == "k" &&
                it.parameterCount == 0 &&
                it.returnType == javaList &&
                !Modifier.isStatic(it.modifiers)
        }?.let { return it }
        // The fallback requires state to have exactly one instance List field whose element type,
        // if generic, is item.
        return uniqueErasedListGetter(state, item)
    }
}
