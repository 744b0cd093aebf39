package app.exceptions.recovery

/**
 * Tells whether Kotlin's full reflection (kotlin-reflect) is on the class path.
 */
internal object KotlinReflectionCheck {
    /**
     * runCatching catches any Throwable, so a linkage error also counts as unavailable, not only a
     * missing class.
     */
    fun isAvailable(): Boolean =
        runCatching { Class.forName("kotlin.reflect.full.KClasses") }.isSuccess
}
