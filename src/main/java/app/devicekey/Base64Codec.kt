package app.devicekey

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

// Standard base64 alphabet. Decoding accepts input with or without `=`
// padding; encoding pads.
@OptIn(ExperimentalEncodingApi::class)
internal object Base64Codec {
    val codec: Base64 = Base64.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)

    // Returns null for missing or malformed input.
    fun decode(text: String?): ByteArray? =
        if (text == null) {
            null
        } else {
            try {
                codec.decode(text)
            } catch (_: IllegalArgumentException) {
                null
            }
        }

    // Lowercase hex, two digits per byte.
    fun hex(bytes: ByteArray): String {
        val builder = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // For byte 0xAB (-85 as a Byte), masking gives 171. The high nibble 10 maps to 'a' and
            // the low nibble 11 maps to 'b'.
            builder.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
            builder.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return builder.toString()
    }

    fun encode(bytes: ByteArray): String =
        Base64.encode(bytes)
}
