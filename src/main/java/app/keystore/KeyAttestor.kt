/*
 * Creates EC P-256 signing keys in the Android keystore under a caller-chosen alias, optionally
 * StrongBox-backed and bound to an attestation challenge. It then reports the key's certificate
 * chain and signs data with the key. attest and generateProbeKey both go through the private
 * generate, and sign later finds the key by the same alias. One lazily loaded keystore instance
 * serves all calls.
 */
package app.keystore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.attestation.AttestationResult
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

/** EC P-256 signing keys in the Android keystore, attested with a challenge. */
class KeyAttestor(val context: Context) {
    /**
     * An AndroidKeyStore instance must be loaded before it can be queried; lazy makes this happen
     * once per KeyAttestor.
     */
    val keyStore: KeyStore by lazy { KeyStore.getInstance(PROVIDER).apply { load(null) } }

    /** Generates and drops a throwaway key, which proves that the keystore works. */
    fun generateProbeKey() {
        // No challenge is passed, so no attestation is requested, and the entry is deleted right
        // after generation.
        generate(PROBE_ALIAS, strongBox = false, challenge = null)
        keyStore.deleteEntry(PROBE_ALIAS)
    }

    fun attest(alias: String, strongBox: Boolean, challenge: ByteArray): AttestationResult {
        generate(alias, strongBox, challenge)
        // A missing chain becomes an empty list with hasAttestationExtension false, not an error.
        val chain = keyStore.getCertificateChain(alias) ?: emptyArray()
        val leaf = chain.firstOrNull() as? X509Certificate
        return AttestationResult(
            chain.map { it.encoded },
            leaf?.getExtensionValue(ATTESTATION_OID) != null,
        )
    }

    /** SHA256withECDSA over [data], or null when [alias] holds no key. */
    fun sign(alias: String, data: ByteArray): ByteArray? {
        // Keystore keys are read with a null password; a missing alias or a non-private entry
        // returns null.
        val key = keyStore.getKey(alias, null) as? PrivateKey ?: return null
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(data)
            sign()
        }
    }

    private fun generate(alias: String, strongBox: Boolean, challenge: ByteArray?) {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (strongBox) spec.setIsStrongBoxBacked(true)
        if (challenge != null) spec.setAttestationChallenge(challenge)
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER).run {
            initialize(spec.build())
            // The returned pair is discarded; the key stays in the keystore under alias.
            generateKeyPair()
        }
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val PROBE_ALIAS = "9f_devkey_probe"
        /**
         * The extension OID whose presence on the leaf sets hasAttestationExtension.
         */
        const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
    }
}
