package com.radiusnetworks.flybuy.sdk.util

/**
 * Holds one lazily created instance per class, built by [creator] with the first argument given.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    /**
     * The creator is cleared after the first build, so the lambda and anything it captures can be
     * collected.
     */
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    /**
     * Java callers of a Unit holder pass null, which stands for Unit.
     */
    @Suppress("UNCHECKED_CAST")
    fun getInstance(arg: A): T {
        // This is the fast path with no lock. @Volatile makes an instance published by another
        // thread visible here.
        instance?.let { return it }
        // Checking again under the lock means two racing callers build one instance. Arguments
        // passed after the first build are ignored.
        return synchronized(this) {
            instance ?: creator!!(arg ?: Unit as A).also {
                instance = it
                creator = null
            }
        }
    }

    /**
     * For holders whose argument is Unit.
     */
    fun getInstance(): T = getInstance(Unit as A)
}
