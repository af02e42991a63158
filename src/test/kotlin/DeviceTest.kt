/*
 * Drives the device key, device identity and runtime channels of MainActivity through Dart and
 * checks their answers. It then tests the integrity verifier, the emulator probe, the chain check
 * and the Base64 codec directly. Every test installs AndroidKeyStoreStandIn first. The channel
 * tests each open a fresh Dart session and close it with use.
 */
import android.provider.Settings
import app.attestation.AttestationResult
import app.devicekey.Base64Codec
import app.devicekey.DeviceKeyException
import app.devicekey.DeviceKeyStore
import app.integrity.EnvironmentProbe
import app.integrity.IntegrityVerifier
import devicekeystore.AndroidKeyStoreStandIn
import java.io.ByteArrayInputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import start.Dart

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val deviceKey = "com.velmevo/devicekey"
    private val b64 = Base64.getEncoder()

    /**
     * Runs before every test, ahead of any Dart session creating the activity.
     */
    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    /**
     * Sends the hash as Base64 under clientDataHash. A successful answer is a map carrying alias
     * and certChain.
     */
    private fun Dart.generate(hash: ByteArray) = call(deviceKey, "generateAndAttest", mapOf("clientDataHash" to b64.encodeToString(hash)))

    private fun Dart.sign(alias: String, data: ByteArray) = call(deviceKey, "sign", mapOf("key" to alias, "data" to b64.encodeToString(data)))

    @Test
    fun deviceKeyIsAttestedSignsAndIsDeleted() = Dart().use { dart ->
        assertEquals(Dart.Answer("success", true), dart.call(deviceKey, "isSupported"))
        // Byte i is 7*i, wrapping past 127, so the hash has a recognisable pattern. 32 bytes is
        // the accepted length, as deviceKeyRejectsBadInput shows.
        val hash = ByteArray(32) { (it * 7).toByte() }
        val first = dart.generate(hash)!!.value as Map<*, *>
        val alias = first["alias"] as String
        // The alias must be the fixed prefix followed by 32 lowercase hex digits. The alias itself
        // serves as the failure message.
        assertTrue(alias, Regex("9f_devkey_v1_[0-9a-f]{32}").matches(alias))
        val chain = (first["certChain"] as List<*>).map {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(it as String))) as X509Certificate
        }
        assertEquals(2, chain.size)
        // verify throws, failing the test, unless the leaf certificate was signed by the second
        // certificate's key.
        chain[0].verify(chain[1].publicKey)
        val extension = chain[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17")
        // The hash only has to appear as 32 consecutive bytes somewhere in the extension value.
        // The extension's structure is not parsed.
        assertTrue(extension.toList().windowed(32).any { it == hash.toList() })

        val data = "payload".toByteArray()
        val signature = (dart.sign(alias, data)!!.value as Map<*, *>)["signature"] as String
        // The signature must verify as SHA256withECDSA under the attested leaf's public key, which
        // ties the signing key to the attested one.
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(chain[0].publicKey); update(data) }
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))

        // A new key replaces the managed one.
        val second = (dart.generate(hash)!!.value as Map<*, *>)["alias"] as String
        // Generating again gives a new alias and makes the old one unusable. sign then answers
        // error key_missing, and Answer carries the code in value.
        assertNotEquals(alias, second)
        assertEquals("key_missing", dart.sign(alias, data)?.value)
        // deleteKey answers true when it removed the key and false for an alias it does not hold.
        assertEquals(Dart.Answer("success", true), dart.call(deviceKey, "deleteKey", mapOf("key" to second)))
        assertEquals("key_missing", dart.sign(second, data)?.value)
        assertEquals(Dart.Answer("success", false), dart.call(deviceKey, "deleteKey", mapOf("key" to "other")))
    }

    @Test
    fun deviceKeyRejectsBadInput() = Dart().use { dart ->
        assertEquals(Dart.Answer("error", "attest_failed", "clientDataHash is not valid base64"),
            dart.call(deviceKey, "generateAndAttest", mapOf("clientDataHash" to "%%")))
        // The hash length is checked exactly: 31 bytes fails, and the message gives the length
        // received.
        assertEquals(Dart.Answer("error", "attest_failed", "clientDataHash must be 32 bytes, got 31"), dart.generate(ByteArray(31)))
        val alias = (dart.generate(ByteArray(32))!!.value as Map<*, *>)["alias"] as String
        assertEquals(Dart.Answer("error", "key_missing", "key is not a device key alias"), dart.sign("someone_else", byteArrayOf(1)))
        assertEquals(Dart.Answer("error", "sign_failed", "data is empty"), dart.sign(alias, ByteArray(0)))
        // The data limit is inclusive. 65536 bytes signs, while 65537 fails and reports its size.
        assertEquals("success", dart.sign(alias, ByteArray(65536))?.kind)
        assertEquals(Dart.Answer("error", "sign_failed", "data too large: 65537 bytes"), dart.sign(alias, ByteArray(65537)))
    }

    @Test
    fun androidIdIsTheDeviceIdOrNull() = Dart().use { dart ->
        val identity = "com.velmevo/device_identity"
        // While no ANDROID_ID is set in the settings, the answer is success with null.
        assertEquals(Dart.Answer("success", null), dart.call(identity, "androidId"))
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals(Dart.Answer("success", "9774d56d682e549c"), dart.call(identity, "androidId"))
        assertEquals(Dart.Answer("notImplemented"), dart.call(identity, "serial"))
    }

    @Test
    fun collectAnswersEveryProbe() = Dart().use { dart ->
        val results = dart.call("com.velmevo/runtime", "collect")!!.value as Map<*, *>
        assertTrue(results.keys.toString(), results.keys.containsAll(listOf("debugger", "emulator", "root", "hook")))
        // root must equal whether rootHints holds any entry other than test_keys. A missing list
        // counts as empty, so root is then false.
        assertEquals(results["root"], (results["rootHints"] as List<*>?).orEmpty().any { it != "test_keys" })
        assertEquals(Dart.Answer("notImplemented"), dart.call("com.velmevo/runtime", "other"))
    }

    @Test
    fun probesPastTheDeadlineLeaveTheirKeysOut() {
        // budgetMillis is shared static state, so finally restores it for later tests. A zero
        // budget leaves hook out while debugger, emulator and root are still reported.
        IntegrityVerifier.budgetMillis = 0
        try {
            val results = IntegrityVerifier.verify(RuntimeEnvironment.getApplication())
            assertFalse("hook" in results)
            assertTrue(listOf("debugger", "emulator", "root").all { it in results })
        } finally {
            IntegrityVerifier.budgetMillis = 2000
        }
    }

    @Test
    fun emulatorMarkersInBuildFields() {
        // Runs a fresh EnvironmentProbe into an empty map and reads its emulator entry.
        fun emulator() = HashMap<String, Any>().also { EnvironmentProbe(1, it)() }["emulator"]
        assertEquals(false, emulator())
        ShadowBuild.setHardware("ranchu")
        assertEquals(true, emulator())
        // Hardware is set back to a non-emulator value so that the fingerprint alone must trigger
        // the emulator result.
        ShadowBuild.setHardware("qcom")
        ShadowBuild.setFingerprint("generic/sdk_phone/x86:15")
        assertEquals(true, emulator())
    }

    @Test
    fun chainNeedsTwoCertificatesAndTheExtension() {
        // One certificate fails with code attest_failed. Two certificates with the flag false fail
        // too. Two one-byte certificates with the flag true pass, so the certificate bytes
        // themselves are not parsed here.
        val one = assertThrows(DeviceKeyException::class.java) { DeviceKeyStore.checkChain(AttestationResult(listOf(ByteArray(1)), true)) }
        assertEquals("attest_failed", one.code)
        assertThrows(DeviceKeyException::class.java) { DeviceKeyStore.checkChain(AttestationResult(listOf(ByteArray(1), ByteArray(1)), false)) }
        DeviceKeyStore.checkChain(AttestationResult(listOf(ByteArray(1), ByteArray(1)), true))
    }

    @Test
    fun base64PaddingIsOptionalAndHexIsLowercase() {
        // Padding is optional when decoding, but encode always pads. Invalid characters and null
        // both decode to null.
        assertArrayEquals(byteArrayOf(1, 2), Base64Codec.decode("AQI"))
        assertArrayEquals(byteArrayOf(1, 2), Base64Codec.decode("AQI="))
        assertNull(Base64Codec.decode("A*I="))
        assertNull(Base64Codec.decode(null))
        assertEquals("AQI=", Base64Codec.encode(byteArrayOf(1, 2)))
        assertEquals("ab0f", Base64Codec.hex(byteArrayOf(0xAB.toByte(), 0x0F)))
    }
}
