/*
 * Rebuilds an exception as a new instance of its own runtime class, with the original as its
 * cause. recoverException asks a WrappedThrowable to recreate itself, and hands any other
 * exception to the factory chosen once at load time. recoveryFor walks a class's public
 * constructors and returns the first matching function, or NullRecoveryFunction. It gives up early
 * when the class has more instance fields than Throwable.
 */
package app.exceptions.recovery

import app.exceptions.WrappedThrowable
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier

/**
 * Computed once; -1 on failure, while a failed count for the other class gives 0, so a failure on
 * either side never matches.
 */
private val throwableFieldCount = safeFieldCount(Throwable::class.java, -1)

/**
 * If the availability check itself throws, FallbackRecoveryFactory is used.
 */
private val recoveryFactory = runCatching {
    if (KotlinReflectionCheck.isAvailable()) {
        FallbackRecoveryFactory
    } else {
        ReflectiveRecoveryFactory
    }
}.getOrDefault(FallbackRecoveryFactory)

/**
 * Creates a new instance of the same exception class with [exception] as its origin, or returns
 * null when that is not possible.
 */
fun <E : Throwable> recoverException(exception: E): E? {
    return if (exception is WrappedThrowable) {
        // A recreated value is kept only if it is an instance of the original's runtime class; any
        // throw from recreate gives null.
        runCatching { exception.recreate()?.takeIf(exception.javaClass::isInstance) as? E }.getOrNull()
    } else {
        // Otherwise build a new instance through a public constructor taking a message and cause,
        // a cause, a message or nothing.
        recoveryFactory.create(exception::class.java)(exception) as? E
    }
}

/**
 * Recomputes the constructor scan on every call, with no caching.
 */
fun recoveryFor(exceptionClass: Class<*>): (Throwable) -> Throwable? = findRecovery(exceptionClass)

private fun findRecovery(exceptionClass: Class<*>): (Throwable) -> Throwable? {
    // A subclass that declares even one more non-static field counts one higher than Throwable, so
    // it gets the null function.
    if (throwableFieldCount != safeFieldCount(exceptionClass, 0)) {
        // If the Throwable has other fields, we don't know how to safely recover it, so give up.
        return NullRecoveryFunction
    }

    // Only public constructors; most parameters first, so (String, Throwable) wins over
    // one-argument and no-argument forms.
    val constructors = exceptionClass.constructors.sortedByDescending { it.parameterTypes.size }

    constructors.forEach { constructor ->
        recoveryFromConstructor(constructor)?.let { return it }
    }

    return NullRecoveryFunction
}

private fun recoveryFromConstructor(constructor: Constructor<*>): ((Throwable) -> Throwable?)? {
    val parameters = constructor.parameterTypes

    return when (parameters.size) {
        0 -> {
            object : (Throwable) -> Throwable? {
                override fun invoke(original: Throwable): Throwable? {
                    // initCause throws if a cause is already set; runCatching turns that, or a
                    // failing constructor, into null.
                    return runCatching { (constructor.newInstance() as Throwable).apply { initCause(original) } }
                        .getOrNull()
                }
            }
        }

        1 -> when (parameters[0]) {
            String::class.java -> {
                object : (Throwable) -> Throwable? {
                    override fun invoke(original: Throwable): Throwable? {
                        return runCatching {
                            (constructor.newInstance(original.message) as Throwable).apply { initCause(original) }
                        }.getOrNull()
                    }
                }
            }

            Throwable::class.java -> {
                object : (Throwable) -> Throwable? {
                    override fun invoke(original: Throwable): Throwable? {
                        // The cause is given to the constructor, so initCause is not called here.
                        return runCatching { constructor.newInstance(original) as Throwable }.getOrNull()
                    }
                }
            }

            else -> null
        }

        2 -> {
            if (parameters[0] == String::class.java && parameters[1] == Throwable::class.java) {
                object : (Throwable) -> Throwable? {
                    override fun invoke(original: Throwable): Throwable? {
                        return runCatching {
                            constructor.newInstance(original.message, original) as Throwable
                        }.getOrNull()
                    }
                }
            } else {
                null
            }
        }

        else -> null
    }
}

private fun safeFieldCount(clazz: Class<*>, defaultValue: Int): Int {
    return runCatching { countInstanceFields(clazz) }.getOrDefault(defaultValue)
}

/**
 * Counts non-static fields, private ones included, declared on the class and every superclass up
 * to Object.
 */
private fun countInstanceFields(clazz: Class<*>): Int {
    var count = 0
    var currentClass: Class<*>? = clazz

    while (currentClass != null) {
        count += currentClass.declaredFields.count { field ->
            !Modifier.isStatic(field.modifiers)
        }
        currentClass = currentClass.superclass
    }

    return count
}
