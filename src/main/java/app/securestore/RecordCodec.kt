package app.securestore

/**
 * Encodes / decodes a stored secret as a single `ivB64:ctB64` string.
 */
object RecordCodec {
  /** Pack a GCM iv + ciphertext (both base64) into one stored value. */
  fun pack(ivB64: String, ciphertextB64: String): String {
    return "$ivB64:$ciphertextB64"
  }

  /**
   * Unpack a stored value into [ivB64, ctB64]. Returns null on a malformed
   * record (too few parts or an empty segment).
   */
  fun unpack(record: String): Pair<String, String>? {
    // Split at the first colon only. Base64 never contains ':', so any later colon is left in the
    // ciphertext part.
    val parts = record.split(":", limit = 2)
    if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
      return null
    }
    return Pair(parts[0], parts[1])
  }
}
