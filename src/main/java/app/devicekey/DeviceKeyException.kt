/*
 * Carries an optional channel error code alongside the message and cause.
 */
package app.devicekey

internal class DeviceKeyException(
    val code: String?,
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
