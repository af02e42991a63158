package app.attestation

/** The DER certificate chain of an attested key, leaf first, and whether the leaf carries the attestation extension. */
class AttestationResult(
    val chain: List<ByteArray>,
    val hasAttestationExtension: Boolean,
)
