package app.devicekey

import java.security.SecureRandom

/** Class name and message, as error replies and logs show a throwable. */
internal fun Throwable.format(): String = javaClass.simpleName + ": " + (message ?: "")

internal fun secureRandomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }
