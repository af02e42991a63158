package app.util.threads

import java.util.Random

/** Gives each thread its own java.util.Random; [index] names the slot. */
class IndexedThreadLocal(val index: Int) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = Random()
}
