package com.ralvavex.app.network

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

/** Collector that hands each event from WebSocketManager to the service. */
internal class EventForwarder(private val service: WebSocketService) : FlowCollector<JSONObject> {
    /**
     * Events are handled one at a time: emit suspends until handleEvent returns.
     */
    override suspend fun emit(value: JSONObject) { service.handleEvent(value) }
}
