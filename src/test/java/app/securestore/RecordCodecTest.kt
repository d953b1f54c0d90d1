/*
 * Checks that RecordCodec round-trips an IV and a ciphertext split at the first colon, and gives
 * null for a record with no colon or with either side empty.
 */
package app.securestore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecordCodecTest {
  @Test
  fun laterColonStaysInCiphertext() {
    assertEquals("aXY=" to "Y3Q=:x", RecordCodec.unpack(RecordCodec.pack("aXY=", "Y3Q=:x")))
  }

  @Test
  fun malformedRecordsUnpackToNull() {
    for (record in listOf("aXY=", ":Y3Q=", "aXY=:")) {
      assertNull(RecordCodec.unpack(record))
    }
  }
}
