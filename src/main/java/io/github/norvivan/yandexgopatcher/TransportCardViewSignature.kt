/*
 * Uses reflection to find, on a controller class, a void one-argument method whose argument type
 * has a three-parameter constructor led by cardType. It also finds no-argument getters on that
 * argument type that return each constructor parameter type. A candidate counts only if every
 * lookup succeeds.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Constructor
import java.lang.reflect.Method

internal object TransportCardViewSignature {
    data class Result(
        val renderer: Method,
        val constructor: Constructor<*>,
        val card: Method,
        val metro: Method,
        val carsharing: Method,
    )

    /**
     * Yields null when zero or several methods qualify; take(2) stops scanning once a second match
     * proves ambiguity.
     */
    fun resolve(controller: Class<*>, cardType: Class<*>): Result? {
        val result = controller.declaredMethods.asSequence()
            .filter { !it.isSynthetic && !it.isBridge && it.parameterCount == 1 && it.returnType == Void.TYPE }
            .mapNotNull { resolveResult(cardType, it) }
            .take(2)
            .toList()
            .singleOrNull()

        return result
    }

    private fun resolveResult(cardType: Class<*>, method: Method): Result? {
        val viewState = method.parameterTypes[0]
        val constructor = HookConstructorSignatures.resolveUnique(viewState) {
            // The last two parameter types must differ from each other and from cardType, so each
            // getter below is found by a distinct return type.
            it.parameterTypes.let { parameters ->
                parameters.size == 3 &&
                    parameters[0] == cardType &&
                    parameters[1] != parameters[2] &&
                    parameters[1] != cardType &&
                    parameters[2] != cardType
            }
        } ?: return null
        val parameters = constructor.parameterTypes
        val card = resolveGetter(viewState, parameters[0]) ?: return null
        val metro = resolveGetter(viewState, parameters[1]) ?: return null
        val canBook = resolveGetter(viewState, parameters[2]) ?: return null

        // The getter for the third constructor parameter fills the carsharing field.
        return Result(method, constructor, card, metro, canBook)
    }

    private fun resolveGetter(holder: Class<*>, type: Class<*>): Method? {
        return HookMethodSignatures.resolveUnique(holder) {
            it.parameterCount == 0 && it.returnType == type
        }
    }
}
