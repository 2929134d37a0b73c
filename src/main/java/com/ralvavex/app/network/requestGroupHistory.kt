/*
 * Passes a group history request on to WebSocketManager; a null group id throws.
 */
package com.ralvavex.app.network

fun WebSocketService.requestGroupHistory(groupId: String?) {
    WebSocketManager.requestGroupHistory(groupId!!)
}
