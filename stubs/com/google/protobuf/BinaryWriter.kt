// Stand-in for protobuf's BinaryWriter, which protobuf-java keeps package-private: writes varints
// into a buffer and counts the bytes written.
package com.google.protobuf

import java.io.ByteArrayOutputStream

class BinaryWriter {
    private val buffer = ByteArrayOutputStream()

    val totalBytesWritten: Int
        get() = buffer.size()

    /** Writes value as an unsigned varint, as a length is written. */
    fun writeVarint32(value: Int) {
        var rest = value
        while (rest and 0x7F.inv() != 0) {
            buffer.write(rest and 0x7F or 0x80)
            rest = rest ushr 7
        }
        buffer.write(rest)
    }

    fun writeTag(fieldNumber: Int, wireType: Int) {
        writeVarint32(fieldNumber shl 3 or wireType)
    }
}
