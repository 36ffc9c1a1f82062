/*
 * Engine event handler subclass that overrides nothing and adds no behaviour of its own.
 */
package io.dcloud.uniplugin

import com.ss.bytertc.engine.handler.IRTCEngineEventHandler

internal class RTCVideoActivityEngineEventHandler : IRTCEngineEventHandler()
