/*
 * Mutable holder for a simulated input event: pointer count with per-pointer properties and
 * coordinates, screen size, action and key codes, text, a swipe amount, and keyboard and rotation
 * flags.
 */
package io.dcloud.uniplugin.bean

import android.view.MotionEvent

import java.util.ArrayList

class SimulationBean(

    var pointCount: Int = 0,

    var properties: ArrayList<MotionEvent.PointerProperties> = ArrayList(),

    var coords: ArrayList<MotionEvent.PointerCoords> = ArrayList(),

    var widthPixels: Int = 0,

    var heightPixels: Int = 0,

    var action: Int = 0,
    var keyCode: Int = 0,

    var touchType: String = "",

    var text: String = "",
    val content: String = "",

    var swipe: Float = 0f,

    var isLocalKeyBoard: Boolean? = null,
    val isOpenScreenFollowRotation: Boolean = false

)
