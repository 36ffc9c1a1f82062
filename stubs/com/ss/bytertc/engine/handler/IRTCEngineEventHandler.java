/*
 * Stand-in for the Volcengine RTC SDK's event handler base (com.ss.bytertc.engine.handler): the RTC
 * engine belongs to a larger app that is not here, so no callback is ever made.
 */
package com.ss.bytertc.engine.handler;

public abstract class IRTCEngineEventHandler {
}
