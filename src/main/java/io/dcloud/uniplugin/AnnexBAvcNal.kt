/*
 * One NAL unit: its type comes from the low 5 header bits, and its payload includes the header
 * byte.
 */
package io.dcloud.uniplugin

data class AnnexBAvcNal(
    val type: Int,
    val payload: ByteArray
)
