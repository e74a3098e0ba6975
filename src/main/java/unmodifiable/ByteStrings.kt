/*
 * Copies the array into a ByteString, so later writes to the array are not seen.
 */
package unmodifiable

import com.google.protobuf.ByteString

inline fun ByteArray.toByteString(): ByteString = ByteString.copyFrom(this)
