package com.cyvazo.sdk.smartlook.util

/**
 * Reaches framework members that are not public.
 */
internal object ReflectionUtils {

    /**
     * Calls a static method with no arguments; a null result passes the cast, while any other type
     * throws ClassCastException.
     */
    fun invokeStaticMethod(className: String, methodName: String, resultType: Class<*>): Any? {
        val method = Class.forName(className).getDeclaredMethod(methodName)
        method.isAccessible = true
        return resultType.cast(method.invoke(null))
    }

    /**
     * Looks for the field in the target's class and then in its superclasses.
     */
    fun getFieldValue(name: String, target: Any): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                val field = type.getDeclaredField(name)
                field.isAccessible = true
                return field.get(target)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        // Reached only when no class up the chain declares the field.
        throw NoSuchFieldException(name)
    }
}
