/*
 * Decides what a hook may return in place of a method's real result. accepts checks a candidate
 * against the declared return type. neutral gives false for both boolean forms and null for void
 * and reference types. For numeric and char primitives it returns no Neutral at all, meaning there
 * is no safe default.
 */
package io.github.norvivan.yandexgopatcher

/**
 * Checks and defaults for values that a hook returns in place of the
 * original method's result.
 */
object HookReturnTypes {

    /** A value a hook may return: `false` for Boolean returns, `null` otherwise. */
    data class Neutral(val value: Any?)

    /**
     * Whether [value] can be returned from a method declared to return
     * [returnType]: only null for `void`, null or an instance for reference
     * types, and exactly the matching box for primitives.
     */
    fun accepts(returnType: Class<*>, value: Any?): Boolean {
        /**
         * Void.TYPE counts as primitive, so it has to be checked before the primitive branch; a
         * void method can yield only null.
         */
        if (returnType == Void.TYPE) return value == null
        /**
         * For a reference type such as boxed Integer, null or an Integer instance passes, but a
         * Long does not.
         */
        if (!returnType.isPrimitive) return value == null || returnType.isInstance(value)
        return when (returnType) {
            java.lang.Boolean.TYPE -> value is Boolean
            java.lang.Byte.TYPE -> value is Byte
            java.lang.Character.TYPE -> value is Char
            java.lang.Short.TYPE -> value is Short
            java.lang.Integer.TYPE -> value is Int
            java.lang.Long.TYPE -> value is Long
            java.lang.Float.TYPE -> value is Float
            java.lang.Double.TYPE -> value is Double
            else -> false
        }
    }

    /**
     * Neutral return value for [returnType]: `false` for `boolean`/`Boolean`,
     * `null` for `void` and reference types, and no value (null) for any
     * other primitive.
     */
    fun neutral(returnType: Class<*>): Neutral? = when {
        // Wrapping the default in Neutral lets a caller tell "the default is null" apart from
        // "there is no default", which is the null return.
        returnType == java.lang.Boolean.TYPE || returnType == java.lang.Boolean::class.java -> Neutral(false)
        returnType != Void.TYPE && returnType.isPrimitive -> null
        else -> Neutral(null)
    }
}
