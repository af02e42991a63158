// Stand-in for the device keystore: a JCA provider named "AndroidKeyStore" with software EC keys
// and a two-certificate chain whose leaf carries the attestation extension with the challenge.
// The host installs it before the app runs, as a device has it.
package devicekeystore

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date

/**
 * Registers only an EC KeyPairGenerator, while the device keystore also generates RSA keys and
 * symmetric keys.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "device keystore stand-in") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    private class Entry(val key: PrivateKey, val chain: Array<Certificate>, val created: Date)

    class Store : KeyStoreSpi() {
        /**
         * Hands out the software key, whose material can be read, unlike a device key, whose
         * getEncoded gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>) {
            entries[alias] = Entry(key as PrivateKey, arrayOf(*chain), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>) =
            throw UnsupportedOperationException("wrapped keys are not supported")
        /**
         * Throws, though AndroidKeyStore does store trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.chain.first() == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the device keystore is not exported")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val curve = (spec.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
            val software = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }
            val pair = software.generateKeyPair()
            val root = software.generateKeyPair()
            val rootName = X500Name("CN=Device Keystore Stand-in Root")
            val rootCert = certificate(rootName, root.public, rootName, root.private, null)
            // The spec's certificate subject, serial, validity and purposes are ignored, and the
            // leaf is signed by a fresh self-signed root, so the chain has two certificates even
            // without a challenge, where a device gives one self-signed certificate.
            val leafCert = certificate(X500Name("CN=Android Keystore Key"), pair.public, rootName, root.private, spec.attestationChallenge)
            entries[spec.keystoreAlias] = Entry(pair.private, arrayOf(leafCert, rootCert), Date())
            return pair
        }

        private fun certificate(subject: X500Name, key: PublicKey, issuer: X500Name, signer: PrivateKey, challenge: ByteArray?): Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                issuer, BigInteger.valueOf(now).add(BigInteger.valueOf(serial++)), Date(now - 60_000), Date(now + 3_650L * 86_400_000), subject, key,
            )
            if (challenge != null) {
                // KeyDescription: attestation and keymaster versions, software security level, the
                // challenge, an empty unique id and empty authorization lists.
                val description = arrayOf<ASN1Encodable>(
                    ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                    DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
                )
                builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, DERSequence(description))
            }
            val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer))
            return JcaX509CertificateConverter().getCertificate(holder)
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
        /**
         * Keys live only in this process's memory and are gone when it ends, where the device
         * keystore keeps them across restarts.
         */
        private val entries: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())
        private var serial = 1L

        /** Installs the provider, replacing one that another class loader installed. */
        @JvmStatic
        fun install() {
            val present = Security.getProvider(NAME)
            if (present != null && present.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (present != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
