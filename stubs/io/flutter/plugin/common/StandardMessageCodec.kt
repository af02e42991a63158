// Stand-in for Flutter's StandardMessageCodec: null, Boolean, Int, Long, Double, String, ByteArray,
// List and Map as a type byte followed by the value; subclasses add types through writeValue and
// readValueOfType.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.rewind()
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    /**
     * Numbers are written big-endian and doubles get no padding, while Flutter's codec uses the
     * host's byte order and aligns doubles to eight bytes.
     */
    open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL.toInt())
            true -> stream.write(TRUE.toInt())
            false -> stream.write(FALSE.toInt())
            is Int -> { stream.write(INT.toInt()); writeBytes(stream, ByteBuffer.allocate(4).putInt(value)) }
            is Long -> { stream.write(LONG.toInt()); writeBytes(stream, ByteBuffer.allocate(8).putLong(value)) }
            is Double -> { stream.write(DOUBLE.toInt()); writeBytes(stream, ByteBuffer.allocate(8).putDouble(value)) }
            is String -> { stream.write(STRING.toInt()); writeSized(stream, value.toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(BYTES.toInt()); writeSized(stream, value) }
            is List<*> -> {
                stream.write(LIST.toInt())
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP.toInt())
                writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    open fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    /**
     * Typed arrays and big integers have no codes here, so their bytes fail as corrupted.
     */
    open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> String(readSized(buffer), Charsets.UTF_8)
        BYTES -> readSized(buffer)
        LIST -> List(buffer.getInt()) { readValue(buffer) }
        MAP -> LinkedHashMap<Any?, Any?>().apply { repeat(buffer.getInt()) { put(readValue(buffer), readValue(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeBytes(stream: ByteArrayOutputStream, buffer: ByteBuffer) = stream.write(buffer.array())

    /**
     * Each size takes four bytes, while Flutter's codec writes sizes below 254 in one byte and
     * uses 254 and 255 to mark two- and four-byte sizes.
     */
    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = writeBytes(stream, ByteBuffer.allocate(4).putInt(size))

    private fun writeSized(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(stream, bytes.size)
        stream.write(bytes)
    }

    private fun readSized(buffer: ByteBuffer): ByteArray = ByteArray(buffer.getInt()).also { buffer.get(it) }

    private companion object {
        const val NULL: Byte = 0
        const val TRUE: Byte = 1
        const val FALSE: Byte = 2
        const val INT: Byte = 3
        const val LONG: Byte = 4
        const val DOUBLE: Byte = 6
        const val STRING: Byte = 7
        const val BYTES: Byte = 8
        const val LIST: Byte = 12
        const val MAP: Byte = 13
    }
}
