package com.zalvefen.keystrokesender

import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32

/**
 * InputStick packet framing and keyboard HID report generation.
 *
 * Packet format:
 * byte[0] = 0x55 (start tag)
 * byte[1] = flags (bit7 = request response / response, bit6 = encrypted, bits0-4 = package count)
 * byte[2..5] = CRC32 (4 bytes, big-endian) over bytes[6..end]
 * byte[6] = command code
 * byte[7] = parameter / status code / first data byte
 * byte[8..] = remaining data
 */
object InputStickProtocol {

    const val START_TAG = 0x55

    // Commands used in this app
    const val CMD_QUEUE_KEYBOARD_REPORTS = 0x21
    const val CMD_RUN_FIRMWARE = 0x04
    const val CMD_GET_FIRMWARE_INFO = 0x10
    const val CMD_USB_HID_STATUS_UPDATE = 0x2F

    private const val MAX_PAYLOAD_PARTS = 17

    /** The empty (key-up) keyboard report: 8 zero bytes per USB HID spec. */
    val EMPTY_KEYBOARD_REPORT = ByteArray(8)

    /**
     * Build a full packet ready to send over the bluetooth/serial stream.
     */
    fun buildPacket(cmd: Int, param: Int, data: ByteArray = ByteArray(0), requestResponse: Boolean = false): ByteArray {
        // 16-byte packages needed for CRC, cmd, param and data: (data.size + 21) / 16, min 1
        var packageCount = (data.size + 21) / 16
        if (packageCount < 1) packageCount = 1
        // The limit of 17 packages gives a 272-byte body, so data can be at most 266 bytes.
        if (packageCount > MAX_PAYLOAD_PARTS) {
            throw IllegalArgumentException("Packet too large: ${data.size} bytes of data")
        }
        val bodySize = 16 * packageCount  // packet length without start tag and header byte

        // Build body: [0..3]=CRC placeholder, [4]=cmd, [5]=param, [6..]=data
        val body = ByteArray(bodySize)
        body[4] = cmd.toByte()
        body[5] = param.toByte()
        // The copy always fits because bodySize is at least data.size + 6. The bytes after the
        // data stay zero as padding.
        System.arraycopy(data, 0, body, 6, data.size)

        // CRC32 over body[4..end] (i.e. starting at cmd byte)
        val crc = CRC32()
        // The zero padding after the data is part of the checksum, so the receiver must check the
        // full padded length.
        crc.update(body, 4, bodySize - 4)
        val crcVal = crc.value
        // The CRC32 value is in the range 0..2^32-1 and is stored most significant byte first.
        body[0] = ((crcVal shr 24) and 0xFF).toByte()
        body[1] = ((crcVal shr 16) and 0xFF).toByte()
        body[2] = ((crcVal shr 8) and 0xFF).toByte()
        body[3] = (crcVal and 0xFF).toByte()

        // Header byte: package count in bits 0-4, bit 7 = request response
        var header = packageCount and 0x1F
        // packageCount is at most 17, so it fits in the 5-bit field without touching bits 6 and 7.
        if (requestResponse) header = header or 0x80

        // Final packet: [START_TAG, header, ...body]
        val packet = ByteArray(bodySize + 2)
        packet[0] = START_TAG.toByte()
        packet[1] = header.toByte()
        System.arraycopy(body, 0, packet, 2, bodySize)
        return packet
    }

    /**
     * Build a 8-byte HID keyboard report.
     * byte[0] = modifier bitmask, byte[1] = reserved (0x00), byte[2..7] = up to 6 key codes
     */
    fun keyboardReport(modifiers: Int, key: Int = 0): ByteArray {
        val report = ByteArray(8)
        // Only the low 8 bits are kept, which are the eight modifier flags.
        report[0] = modifiers.toByte()
        // Only the first of the six key slots is used. The other slots stay 0, meaning no key.
        report[2] = key.toByte()
        return report
    }

    /**
     * Modifiers are pressed in a report of their own before the key, so the host sees shift held
     * when the key arrives.
     */
    fun reportsForChar(modifiers: Int, key: Int): List<ByteArray> = listOf(
        keyboardReport(modifiers),           // modifiers down
        keyboardReport(modifiers, key),      // key down
        EMPTY_KEYBOARD_REPORT               // release all
    )

    data class IncomingPacket(
        val resp: Boolean,
        val encrypted: Boolean,
        val cmd: Int,
        val codeOrFirstDataByte: Int,
        val data: ByteArray
    )

    /**
     * Read a complete packet from the given [InputStream].
     * Blocks until a full packet is received or an error occurs.
     * Returns null on error/disconnect.
     */
    @Throws(IOException::class)
    fun readPacket(input: InputStream): IncomingPacket? {
        // Scan for start tag
        while (true) {
            // Bytes read before a start tag are discarded until framing is found.
            val headRead = input.read()
            if (headRead == -1) return null // disconnected
            if (headRead == START_TAG) {
                val flags = input.read()
                if (flags == -1) return null
                val resp = (flags and (1 shl 7)) != 0
                val encrypted = (flags and (1 shl 6)) != 0
                // The header holds only the package count, so the body length is count times 16.
                val packageCount = flags and 0x1F
                val size = packageCount * 16
                val packet = ByteArray(size)
                var offset = 0
                // read may return fewer bytes than asked, so keep reading until the whole body has
                // arrived.
                while (offset < size) {
                    val n = input.read(packet, offset, size - offset)
                    if (n == -1) return null
                    offset += n
                }
                // A package count of 0 gives an empty body, and such a packet returns null.
                if (packet.size < 6) return null
                val cmd = packet[4].toInt() and 0xFF
                val codeOrFirstByte = packet[5].toInt() and 0xFF
                // data includes any zero padding up to the end of the last package.
                val data = packet.copyOfRange(6, packet.size)
                return IncomingPacket(resp, encrypted, cmd, codeOrFirstByte, data)
            }
        }
    }
}
