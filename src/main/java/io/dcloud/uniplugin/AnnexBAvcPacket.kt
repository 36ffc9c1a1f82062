/*
 * Result of normalize: the output bytes, whether an IDR is present, and the count of dropped
 * parameter sets.
 */
package io.dcloud.uniplugin

data class AnnexBAvcPacket(
    val data: ByteArray,
    val hasIdr: Boolean,
    val duplicateParameterSets: Int
)
