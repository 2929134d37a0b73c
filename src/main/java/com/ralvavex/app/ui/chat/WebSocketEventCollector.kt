/*
 * Handles incoming socket JSON events for the open chat. Message and typing events from anyone but
 * the current contact are ignored. A message clears the typing indicator and, while the chat is
 * visible, marks unread messages read and sends their receipts. Typing shows the indicator until a
 * timeout, and a successful login or registration flushes pending receipts while visible.
 */
package com.ralvavex.app.ui.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class WebSocketEventCollector(private val model: ChatViewModel) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        val type = value.optString("type")
        val from = value.optString("from")
        when (type) {
            "private_message" -> {
                if (from != model.contactUsername) return
                // A message from the contact ends any pending typing indicator
                model.typingTimeoutJob?.cancel()
                model._isContactTyping.value = false
                val msgId = value.optString("messageId")
                if (msgId.isBlank()) return
                // Because emit suspends here, the next event is not collected until this 300 ms
                // pause and the receipts pass finish.
                delay(300)
                // While the chat is on screen, mark everything read and send read receipts
                if (model.chatVisible) {
                    val freshUnread = model.repo.markAllReadAndGetUnread(model.contactUsername)
                    for (s in freshUnread) {
                        model.sendReadReceipt(s)
                    }
                }
            }
            "private_typing", "typing" -> {
                if (from != model.contactUsername) return
                model._isContactTyping.value = true
                // Cancelling the old timeout first keeps the indicator on through a burst of
                // typing events, until 1.5 s after the last one.
                model.typingTimeoutJob?.cancel()
                model.typingTimeoutJob = model.viewModelScope.launch {
                    delay(1500L)
                    model._isContactTyping.value = false
                }
            }
            "register_ok", "login_ok" -> {
                if (model.chatVisible) {
                    model.flushPendingReceipts()
                }
            }
        }
    }
}
