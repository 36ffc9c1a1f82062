/*
 * Checks that AnnexBAvc reads the picture size from an SPS. It also checks that normalize drops
 * repeated SPS and PPS units, counts them and flags IDR frames. When normalize has nothing to
 * drop, it must return the very array it was given. The annexB helper joins NAL units, putting a
 * 3-byte or 4-byte start code before each.
 */
package io.dcloud.uniplugin

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnnexBAvcTest {

    // SPS (id 0) for 1920x1080: baseline profile, 120x68 macroblocks, frame cropping bottom 4.
    private val sps1080 = bytes(0x67, 0x42, 0xC0, 0x28, 0xDA, 0x01, 0xE0, 0x08, 0x9F, 0x95)
    private val pps = bytes(0x68, 0xCE, 0x3C, 0x80)
    private val idr = bytes(0x65, 0x88, 0x84, 0x00)

    @Test
    fun parseSpsSizeReadsCroppedSize() {
        assertEquals(1920 to 1080, AnnexBAvc.parseSpsSize(sps1080))
        // A truncated SPS, its first 5 bytes only, parses to null instead of a size.
        assertNull(AnnexBAvc.parseSpsSize(sps1080.copyOf(5)))
    }

    @Test
    fun normalizeDropsRepeatedParameterSetsKeepingTheLast() {
        val secondPps = bytes(0x68, 0xCE, 0x3C, 0x81)
        // Input of SPS, PPS, SPS, second PPS, IDR. Two units are dropped, and the output keeps the
        // SPS, the later PPS and the IDR, in that order.
        val packet = AnnexBAvc.normalize(annexB(sps1080, pps, sps1080, secondPps, idr, startCode = 4))
        assertEquals(2, packet.duplicateParameterSets)
        assertTrue(packet.hasIdr)
        assertArrayEquals(annexB(sps1080, secondPps, idr, startCode = 4), packet.data)
        val (foundSps, foundPps) = AnnexBAvc.extractParameterSets(packet.data)
        assertArrayEquals(sps1080, foundSps)
        assertArrayEquals(secondPps, foundPps)
    }

    @Test
    fun normalizeKeepsThreeByteStartCodesWhenNothingIsDropped() {
        val input = annexB(sps1080, pps, idr, startCode = 3)
        val packet = AnnexBAvc.normalize(input)
        assertEquals(0, packet.duplicateParameterSets)
        assertTrue(packet.hasIdr)
        // Identity, not equality: unchanged input is passed through without a copy, and so keeps
        // its 3-byte start codes.
        assertTrue(packet.data === input)
        // A packet without the IDR unit reports hasIdr as false.
        assertFalse(AnnexBAvc.normalize(annexB(bytes(0x41, 0x9A), startCode = 4)).hasIdr)
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun annexB(vararg nals: ByteArray, startCode: Int): ByteArray {
        val prefix = if (startCode == 4) bytes(0, 0, 0, 1) else bytes(0, 0, 1)
        // For example, two units with startCode 3 give 00 00 01, unit 1, 00 00 01, unit 2.
        return nals.fold(ByteArray(0)) { out, nal -> out + prefix + nal }
    }
}
