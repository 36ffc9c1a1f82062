/*
 * Message holder pairing a key with a string payload, plus nested types for view size and
 * orientation, keyboard state and clipboard text.
 */
package io.dcloud.uniplugin.bean

data class RtcMessageBean(
    val key: String,
    val data: String
) {

    data class LoadRtc(
        val height: Int,
        val isVertical: Boolean,
        val refreshType: String,
        val width: Int
    )

    data class KeyBoardStats(
        val isOpen:Boolean,
        val imeOptions:Int = -1
    )


    data class Clipboard(
        val content: String
    )
}
