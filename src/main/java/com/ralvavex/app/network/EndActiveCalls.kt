/*
 * Ends the calls in CallManager and VideoCallManager whose state is not IDLE, checking each one on
 * its own.
 */
package com.ralvavex.app.network

internal fun endActiveCalls() {
    if (CallManager.state != CallManager.State.IDLE) CallManager.endCall()
    if (VideoCallManager.state != VideoCallManager.State.IDLE) VideoCallManager.endCall()
}
