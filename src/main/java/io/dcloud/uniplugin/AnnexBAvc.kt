/*
 * Splits an H.264 Annex B buffer into NAL units at start codes, then drops repeated SPS/PPS units,
 * extracts parameter sets, or reads the picture size from an SPS. parameterSetId and parseSpsSize
 * strip emulation-prevention bytes and read fields with AvcBitReader. Reads past the end throw,
 * and runCatching turns that into null. join rebuilds a stream with 4-byte start codes.
 */
package io.dcloud.uniplugin

object AnnexBAvc {
    private val startCode = byteArrayOf(0, 0, 0, 1)

    // Drops repeated SPS/PPS NAL units, keeping only the last one for each parameter set id.
    fun normalize(data: ByteArray): AnnexBAvcPacket {
        val nalUnits = parse(data)
        // Input without a start code at index 0 comes back untouched with hasIdr false.
        if (nalUnits.isEmpty()) {
            return AnnexBAvcPacket(data, hasIdr = false, duplicateParameterSets = 0)
        }

        // Maps (type, id) to the last index holding it, since toMap keeps the later value for a
        // repeated key. Keying on type keeps SPS id 0 and PPS id 0 apart. Example: SPS0, PPS0,
        // slice, SPS0 gives (7,0)→3 and (8,0)→1.
        val lastParameterSetIndex = nalUnits
            .withIndex()
            .mapNotNull { (index, nal) ->
                val id = parameterSetId(nal) ?: return@mapNotNull null
                (nal.type to id) to index
            }
            .toMap()

        val normalized = ArrayList<AnnexBAvcNal>(nalUnits.size)
        var duplicates = 0
        nalUnits.forEachIndexed { index, nal ->
            val id = parameterSetId(nal)
            // A parsed set is dropped when a later unit has the same type and id, even with
            // different bytes, so index 0 in the example goes. An SPS/PPS whose id cannot be read
            // is dropped only if a later unit of its type has identical bytes.
            val isDuplicate = if (id != null) {
                lastParameterSetIndex[nal.type to id]?.let { it != index } ?: true
            } else {
                (nal.type == 7 || nal.type == 8) &&
                    nalUnits.drop(index + 1).any { it.type == nal.type && it.payload.contentEquals(nal.payload) }
            }
            if (isDuplicate) {
                duplicates++
            } else {
                normalized.add(nal)
            }
        }

        // When nothing is dropped the original array is returned, so its start codes stay as they
        // were. Type 5 (IDR slice) sets hasIdr.
        return if (duplicates == 0) {
            AnnexBAvcPacket(data, normalized.any { it.type == 5 }, duplicates)
        } else {
            AnnexBAvcPacket(join(normalized), normalized.any { it.type == 5 }, duplicates)
        }
    }

    /**
     * Payloads keep their header byte, and later SPS/PPS units overwrite earlier ones.
     */
    fun extractParameterSets(data: ByteArray): Pair<ByteArray?, ByteArray?> {
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        parse(data).forEach { nal ->
            when (nal.type) {
                7 -> sps = nal.payload
                8 -> pps = nal.payload
            }
        }
        return sps to pps
    }

    fun parseSpsSize(sps: ByteArray): Pair<Int, Int>? {
        return runCatching {
            // Skips the header byte so reading starts at profile_idc. The next skips pass the
            // constraint flags, the level and the SPS id.
            val rbsp = removeEmulationPreventionBytes(sps, nalHeaderSize = 1)
            val reader = AvcBitReader(rbsp)
            val profileIdc = reader.readBits(8)
            reader.skipBits(16)
            reader.readUnsignedExpGolomb()
            if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 ||
                profileIdc == 244 || profileIdc == 44 || profileIdc == 83 ||
                profileIdc == 86 || profileIdc == 118 || profileIdc == 128 ||
                profileIdc == 134 || profileIdc == 135 || profileIdc == 138 ||
                profileIdc == 139
            ) {
                val chromaFormatIdc = reader.readUnsignedExpGolomb()
                if (chromaFormatIdc == 3) reader.skipBits(1)
                reader.readUnsignedExpGolomb()
                reader.readUnsignedExpGolomb()
                reader.skipBits(1)
                // When the scaling-matrix flag is set, the method returns null rather than parse
                // the lists.
                if (reader.readBit() == 1) return@runCatching null
            }
            reader.readUnsignedExpGolomb()
            // Picture-order-count types 0 and 1 carry extra fields, and other types carry none.
            when (val picOrderCntType = reader.readUnsignedExpGolomb()) {
                0 -> reader.readUnsignedExpGolomb()
                1 -> {
                    reader.skipBits(1)
                    reader.readSignedExpGolomb()
                    reader.readSignedExpGolomb()
                    repeat(reader.readUnsignedExpGolomb()) { reader.readSignedExpGolomb() }
                }
            }
            reader.readUnsignedExpGolomb()
            reader.skipBits(1)

            val widthMbsMinus1 = reader.readUnsignedExpGolomb()
            val heightMapUnitsMinus1 = reader.readUnsignedExpGolomb()
            val frameMbsOnly = reader.readBit()
            // Skips mb_adaptive_frame_field_flag, which is present only for field coding.
            if (frameMbsOnly == 0) reader.skipBits(1)
            reader.skipBits(1)

            var cropLeft = 0
            var cropRight = 0
            var cropTop = 0
            var cropBottom = 0
            if (reader.readBit() == 1) {
                cropLeft = reader.readUnsignedExpGolomb()
                cropRight = reader.readUnsignedExpGolomb()
                cropTop = reader.readUnsignedExpGolomb()
                cropBottom = reader.readUnsignedExpGolomb()
            }
            // Crop offsets count 2 pixels each, and height doubles for field coding. Example:
            // widthMbsMinus1 79 gives 1280, and heightMapUnitsMinus1 67 with frameMbsOnly 1 and
            // cropBottom 4 gives 68*16 - 8 = 1080.
            val width = (widthMbsMinus1 + 1) * 16 - (cropLeft + cropRight) * 2
            val height = ((2 - frameMbsOnly) * (heightMapUnitsMinus1 + 1) * 16) -
                ((2 - frameMbsOnly) * 2 * (cropTop + cropBottom))
            if (width > 0 && height > 0) width to height else null
        }.getOrNull()
    }

    /**
     * An SPS id follows 24 bits of profile, flags and level, while a PPS id comes first. Other
     * types or truncated units give null.
     */
    private fun parameterSetId(nal: AnnexBAvcNal): Int? {
        if (nal.type != 7 && nal.type != 8) return null
        val rbsp = removeEmulationPreventionBytes(nal.payload, nalHeaderSize = 1)
        return runCatching {
            val reader = AvcBitReader(rbsp)
            if (nal.type == 7) {
                reader.skipBits(24)
            }
            reader.readUnsignedExpGolomb()
        }.getOrNull()
    }

    /**
     * Drops each 0x03 that follows two zero bytes and resets the count, so 00 00 03 01 becomes 00
     * 00 01.
     */
    private fun removeEmulationPreventionBytes(data: ByteArray, nalHeaderSize: Int): ByteArray {
        val rbsp = ArrayList<Byte>(data.size - nalHeaderSize)
        var zeroRun = 0
        data.forEachIndexed { index, byte ->
            if (index < nalHeaderSize) return@forEachIndexed
            if (zeroRun >= 2 && byte == 3.toByte()) {
                zeroRun = 0
                return@forEachIndexed
            }
            rbsp.add(byte)
            zeroRun = if (byte == 0.toByte()) zeroRun + 1 else 0
        }
        return rbsp.toByteArray()
    }

    /**
     * Each payload runs to the next start code or the end of the buffer. Empty payloads are
     * skipped, and the type is the low 5 bits of the first byte.
     */
    private fun parse(data: ByteArray): List<AnnexBAvcNal> {
        var cursor = findStartCode(data, 0) ?: return emptyList()
        if (cursor.first != 0) return emptyList()

        val nals = mutableListOf<AnnexBAvcNal>()
        while (true) {
            val payloadStart = cursor.first + cursor.second
            val next = findStartCode(data, payloadStart)
            val payloadEnd = next?.first ?: data.size
            if (payloadStart < payloadEnd) {
                val payload = data.copyOfRange(payloadStart, payloadEnd)
                nals.add(AnnexBAvcNal(payload[0].toInt() and 0x1f, payload))
            }
            cursor = next ?: break
        }
        return nals
    }

    /**
     * Returns the index and the length, 3 or 4. For 00 00 00 01 the 3-byte test fails on the third
     * zero, so the 4-byte form is reported from the first zero.
     */
    private fun findStartCode(data: ByteArray, fromIndex: Int): Pair<Int, Int>? {
        for (index in fromIndex.coerceAtLeast(0) until data.size - 2) {
            if (data[index].toInt() == 0 && data[index + 1].toInt() == 0) {
                if (data[index + 2].toInt() == 1) return index to 3
                if (index + 3 < data.size && data[index + 2].toInt() == 0 && data[index + 3].toInt() == 1) {
                    return index to 4
                }
            }
        }
        return null
    }

    private fun join(nals: List<AnnexBAvcNal>): ByteArray {
        val out = ByteArray(nals.sumOf { startCode.size + it.payload.size })
        var offset = 0
        nals.forEach { nal ->
            startCode.copyInto(out, offset)
            offset += startCode.size
            nal.payload.copyInto(out, offset)
            offset += nal.payload.size
        }
        return out
    }

    /**
     * Reads bits most-significant first.
     */
    private class AvcBitReader(private val data: ByteArray) {
        private var bitOffset = 0

        fun skipBits(count: Int) {
            require(bitOffset + count <= data.size * 8)
            bitOffset += count
        }

        fun readBits(count: Int): Int {
            var value = 0
            repeat(count) {
                value = (value shl 1) or readBit()
            }
            return value
        }

        /**
         * Example: bits 00111 give zeros 2 and suffix 3, so the result is 3+3 = 6. Capping zeros
         * below 31 keeps 1 shl zeros within Int.
         */
        fun readUnsignedExpGolomb(): Int {
            var zeros = 0
            while (readBit() == 0) {
                zeros++
                require(zeros < 31)
            }
            var suffix = 0
            repeat(zeros) {
                suffix = (suffix shl 1) or readBit()
            }
            return (1 shl zeros) - 1 + suffix
        }

        /**
         * Codes 1, 2, 3 and 4 map to 1, -1, 2 and -2.
         */
        fun readSignedExpGolomb(): Int {
            val value = readUnsignedExpGolomb()
            val magnitude = (value + 1) / 2
            return if (value % 2 == 0) -magnitude else magnitude
        }

        fun readBit(): Int {
            require(bitOffset < data.size * 8)
            val value = (data[bitOffset / 8].toInt() shr (7 - bitOffset % 8)) and 1
            bitOffset++
            return value
        }
    }
}
