/*
 * Implements the three keystore operations behind the device-key channel methods as zero-argument
 * functions run on the plugin's worker. Generate deletes previously managed aliases, creates a
 * fresh random alias, attests a key with StrongBox when the device reports it and TEE otherwise,
 * validates the chain and records the alias in prefs. Sign and Delete accept only aliases matching
 * the managed pattern, so keys in any other format are never touched. Failures surface as
 * DeviceKeyException with a channel code, which ResultReplier turns into an error reply.
 */
package app.devicekey

import android.content.pm.PackageManager
import android.os.Build
import app.attestation.AttestationResult
import io.flutter.plugin.common.MethodCall
import java.util.Collections
import kotlin.jvm.functions.Function0

internal sealed interface DeviceKeyTask : Function0<Any?> {

    class Generate(
        private val plugin: DeviceKeyPlugin,
        private val call: MethodCall,
    ) : DeviceKeyTask {
        override fun invoke(): Any? {
            plugin.keyManager.requireApi24()
            val challenge =
                Base64Codec.decode(DeviceKeyPlugin.argument(call, "clientDataHash") as? String)
                    ?: throw DeviceKeyException("attest_failed", "clientDataHash is not valid base64", null)
            // Only a 32-byte challenge is accepted, which is 44 base64 characters with padding or
            // 43 without.
            if (challenge.size != 32) {
                throw DeviceKeyException(
                    "attest_failed",
                    "clientDataHash must be 32 bytes, got ${challenge.size}",
                    null,
                )
            }
            val manager = plugin.keyManager
            val logger = manager.logger

            // Drop every managed key before generating: the alias tracked in
            // prefs first, then every matching alias found in AndroidKeyStore.
            val stale = LinkedHashSet<String>()
            manager.prefs.alias?.let { stale.add(it) }
            try {
                // If listing fails, the failure is logged and cleanup continues with only the
                // alias tracked in prefs.
                stale.addAll(Collections.list(manager.attestor.keyStore.aliases()))
            } catch (t: Throwable) {
                logger("list aliases failed: ${t.format()}")
            }
            for (old in stale) {
                // Null entries are skipped, and only aliases matching the managed pattern are
                // deleted, so other keys in the store survive.
                if (old != null && manager.aliasPattern.matches(old)) manager.deleteAlias(old)
            }
            // Clearing the tracked alias here means a generation that fails later leaves no alias
            // recorded in prefs.
            manager.prefs.alias = null

            // 16 random bytes become 32 hex digits, so the new alias is the prefix plus 32
            // characters and matches aliasPattern.
            val alias = manager.aliasPrefix + Base64Codec.hex(manager.randomBytes(16))

            val strongBoxAvailable =
                try {
                    // StrongBox is only queried on API 28 and later; an exception while checking
                    // counts as unavailable.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        manager.attestor.context.packageManager
                            .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
                } catch (_: Throwable) {
                    false
                }

            var chain: AttestationResult? = null
            if (strongBoxAvailable) {
                try {
                    val r = manager.attestor.attest(alias, strongBox = true, challenge = challenge)
                    DeviceKeyStore.checkChain(r)
                    logger("generated StrongBox key, chain=${r.chain.size}")
                    chain = r
                } catch (t: Throwable) {
                    // Fall back to a TEE-backed key.
                    logger("StrongBox failed, falling back to TEE: ${t.format()}")
                    // Removing the half-created entry lets the TEE attempt reuse the same alias.
                    manager.deleteAlias(alias)
                }
            }
            if (chain == null) {
                chain =
                    try {
                        val r = manager.attestor.attest(alias, strongBox = false, challenge = challenge)
                        DeviceKeyStore.checkChain(r)
                        logger("generated TEE key, chain=${r.chain.size}")
                        r
                    } catch (t: Throwable) {
                        manager.deleteAlias(alias)
                        // A DeviceKeyException from checkChain keeps its own code; any other
                        // throwable is wrapped as attest_failed.
                        throw if (t is DeviceKeyException) t
                        else DeviceKeyException("attest_failed", t.format(), t)
                    }
            }

            // Remember the alias of the new key before returning its chain.
            manager.prefs.alias = alias
            return mapOf(
                "alias" to alias,
                "certChain" to chain.chain.map(Base64Codec::encode),
            )
        }
    }

    class Sign(
        private val plugin: DeviceKeyPlugin,
        private val call: MethodCall,
    ) : DeviceKeyTask {
        /**
         * Arguments are read before the API check, so a device below API 24 reports unsupported
         * even when the arguments are invalid.
         */
        override fun invoke(): Any? {
            val manager = plugin.keyManager
            val key = DeviceKeyPlugin.argument(call, "key") as? String
            val data = DeviceKeyPlugin.argument(call, "data") as? String
            manager.requireApi24()
            // Only this plugin's own aliases may be used for signing.
            if (key == null || !manager.aliasPattern.matches(key)) {
                throw DeviceKeyException("key_missing", "key is not a device key alias", null)
            }
            val payload = Base64Codec.decode(data)
                ?: throw DeviceKeyException("sign_failed", "data is not valid base64", null)
            // An empty payload is rejected before the size cap, so accepted payloads run from 1 to
            // 65536 bytes.
            if (payload.isEmpty()) {
                throw DeviceKeyException("sign_failed", "data is empty", null)
            }
            // Bound the payload size.
            if (payload.size > 65536) {
                throw DeviceKeyException(
                    "sign_failed",
                    "data too large: ${payload.size} bytes",
                    null,
                )
            }
            // A null signature is reported as key_missing rather than sign_failed, which separates
            // an absent key from a failed signing operation.
            val signature =
                try {
                    manager.attestor.sign(key, payload)
                } catch (t: Throwable) {
                    throw if (t is DeviceKeyException) t
                    else DeviceKeyException("sign_failed", t.format(), t)
                } ?: throw DeviceKeyException("key_missing", "no key for alias", null)
            return mapOf("signature" to Base64Codec.encode(signature))
        }
    }

    class Delete(
        private val plugin: DeviceKeyPlugin,
        private val call: MethodCall,
    ) : DeviceKeyTask {
        override fun invoke(): Any? {
            val manager = plugin.keyManager
            val key = DeviceKeyPlugin.argument(call, "key") as? String
            // A non-device-key alias is ignored, never deleted: this plugin
            // only ever manages its own aliases.
            if (key == null || !manager.aliasPattern.matches(key)) return false
            // Deleting an alias that is not present still returns true; the prefs entry is cleared
            // only when it tracked this alias.
            return try {
                val ks = manager.attestor.keyStore
                if (ks.containsAlias(key)) ks.deleteEntry(key)
                if (manager.prefs.alias == key) manager.prefs.alias = null
                true
            } catch (t: Throwable) {
                manager.logger("deleteKey failed: ${t.format()}")
                false
            }
        }
    }
}
