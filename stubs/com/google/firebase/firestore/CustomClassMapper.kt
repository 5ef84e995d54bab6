// Stands in for Firestore's CustomClassMapper: turns written values into Firestore's stored types (Long, Double,
// maps for objects, read through their getters) and stored maps back into classes with a no-argument constructor
// (Kotlin data classes whose parameters all have defaults), field by field; missing fields keep their defaults.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal fun toFirestoreValue(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> value
    is Int, is Short, is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toFirestoreValue(v) }
    is Iterable<*> -> value.map(::toFirestoreValue)
    is Enum<*> -> value.name
    else -> value.javaClass.methods
        .filter { it.parameterCount == 0 && it.declaringClass != Any::class.java && !Modifier.isStatic(it.modifiers) }
        .mapNotNull { getter ->
            val name = when {
                getter.name.startsWith("get") && getter.name.length > 3 -> getter.name.substring(3)
                getter.name.startsWith("is") && getter.name.length > 2 && getter.returnType == Boolean::class.javaPrimitiveType -> getter.name.substring(2)
                else -> return@mapNotNull null
            }
            name.replaceFirstChar { it.lowercase() } to toFirestoreValue(getter.invoke(value))
        }.toMap()
}

internal fun fromFirestoreValue(value: Any?, type: Type): Any? {
    val raw = (if (type is ParameterizedType) type.rawType else type) as Class<*>
    return when {
        value == null -> null
        raw == Any::class.java -> value
        // Out-of-range numbers are silently truncated by toInt here, where Firestore throws for
        // values outside the 32-bit range.
        raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
        raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
        raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
        raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> (value as Number).toFloat()
        raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as Boolean
        // Any stored value becomes its text here, where Firestore throws when a non-string is read
        // into a String field.
        raw == String::class.java -> value.toString()
        List::class.java.isAssignableFrom(raw) -> (value as List<*>).map { fromFirestoreValue(it, elementType(type)) }
        value is Map<*, *> && !Map::class.java.isAssignableFrom(raw) -> {
            val instance = raw.getDeclaredConstructor().newInstance()
            raw.declaredFields.filter { !Modifier.isStatic(it.modifiers) && value.containsKey(it.name) }.forEach { field ->
                fromFirestoreValue(value[field.name], field.genericType)?.let {
                    field.isAccessible = true
                    field.set(instance, it)
                }
            }
            instance
        }
        else -> value
    }
}

private fun elementType(listType: Type): Type {
    val argument = (listType as? ParameterizedType)?.actualTypeArguments?.first() ?: return Any::class.java
    return if (argument is WildcardType) argument.upperBounds.first() else argument
}
