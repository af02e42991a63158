package app.devicekey

import android.os.Build
import app.attestation.AttestationResult
import app.keystore.KeyAttestor
import app.prefs.PrefStore
import java.util.regex.Pattern

/**
 * Keystore policy for device keys: the alias format, the API floor,
 * attestation chain checks and cleanup of managed aliases.
 */
internal class DeviceKeyStore(
    val attestor: KeyAttestor,
    val prefs: PrefStore,
    val sdkVersion: Int,
    val logger: (String) -> Unit,
) {
    /**
     * Cleanup, signing and deletion only recognize aliases built from this prefix, so changing it
     * orphans existing keys.
     */
    val aliasPrefix: String = "9f_devkey_v1_"
    val randomBytes: (Int) -> ByteArray = ::secureRandomBytes

    // The alias prefix followed by 32 lowercase hex digits.
    val aliasPattern = Regex("^" + Pattern.quote(aliasPrefix) + "[0-9a-f]{32}$")

    val isSupported: Boolean get() {
        // Below API 24 the probe key is never attempted.
        if (sdkVersion < Build.VERSION_CODES.N) return false
        return try {
            // Support means a probe key can actually be generated. Any throwable reports false.
            attestor.generateProbeKey()
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun requireApi24() {
        if (sdkVersion < Build.VERSION_CODES.N) {
            throw DeviceKeyException("unsupported", "key attestation requires API 24+, device is $sdkVersion", null)
        }
    }

    /**
     * Delete a keystore alias, logging failures instead of propagating them.
     */
    fun deleteAlias(alias: String) {
        try {
            val ks = attestor.keyStore
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        } catch (t: Throwable) {
            logger("delete $alias failed: ${t.format()}")
        }
    }

    companion object {
        fun checkChain(result: AttestationResult) {
            // The chain must hold the leaf plus at least one issuer. A single certificate is
            // rejected.
            if (result.chain.size < 2) {
                throw DeviceKeyException("attest_failed", "incomplete attestation chain: ${result.chain.size} cert(s)", null)
            }
            if (!result.hasAttestationExtension) {
                throw DeviceKeyException("attest_failed", "leaf certificate has no attestation extension", null)
            }
        }
    }
}
