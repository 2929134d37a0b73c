/*
 * Handles the actions attached to message and friend-request notifications: the companion builds
 * the PendingIntents that point at this receiver, and onReceive routes each arriving broadcast by
 * its action to one handler. Each handler reads its ids from the extras on the main thread, then
 * calls goAsync and does its database writes and WebSocket sends on a shared IO coroutine scope,
 * finishing the pending result in a finally block. Replies are stored as outgoing rows before
 * anything is sent, and a direct reply goes out only when encryptForContact returns a ciphertext.
 */
package com.ralvavex.app.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.notifications.NotificationHelper
import com.ralvavex.app.repository.ContactRepository
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Inline reply, mark-read, friend-request actions from notifications.
 */
class NotificationReplyReceiver : BroadcastReceiver() {

    /**
     * Each factory below sets one of these actions, and onReceive ignores any other action, so a
     * new action needs both a factory and a branch there.
     */
    companion object {
        const val ACTION_REPLY = "com.ralvavex.app.ACTION_NOTIFICATION_REPLY"
        const val ACTION_MARK_READ = "com.ralvavex.app.ACTION_NOTIFICATION_MARK_READ"
        const val ACTION_FRIEND_ACCEPT = "com.ralvavex.app.ACTION_FRIEND_ACCEPT"
        const val ACTION_FRIEND_DECLINE = "com.ralvavex.app.ACTION_FRIEND_DECLINE"

        /**
         * handleReply reads the typed text under this key, so the RemoteInput attached to the
         * reply action must be built with the same key.
         */
        const val KEY_REPLY = "key_notification_reply"
        const val EXTRA_CONTACT_ID = "contact_id"
        /** Non-null when the notification is for a group message. */
        const val EXTRA_GROUP_ID = "group_id"
        /** Display name of the group. */
        const val EXTRA_GROUP_NAME = "group_name"
        /**
         * Read back with -1 as the default, so an absent id makes handleMarkRead skip the direct
         * cancel by id.
         */
        const val EXTRA_NOTIF_ID = "notif_id"

        private const val TAG = "NotifReply"
        /**
         * Lives in the companion, so it outlives each receiver instance; SupervisorJob keeps one
         * failed launch from cancelling the others, and every launch here also catches its own
         * exceptions and finishes its goAsync result.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** PendingIntent for inline reply. Pass [groupId] + [groupName] for group chats. */
        fun replyPendingIntent(
            context: Context,
            notifId: Int,
            contactId: String,
            groupId: String? = null,
            groupName: String? = null
        ): PendingIntent {
            // Null group extras are put as well; handleReply then reads a null group id and falls
            // back to "Group" for the name.
            val intent = Intent(context, NotificationReplyReceiver::class.java).apply {
                action = ACTION_REPLY
                putExtra(EXTRA_CONTACT_ID, contactId)
                putExtra(EXTRA_GROUP_ID, groupId)
                putExtra(EXTRA_GROUP_NAME, groupName)
                putExtra(EXTRA_NOTIF_ID, notifId)
            }
            // FLAG_MUTABLE lets the system add the RemoteInput results to this intent for
            // handleReply to read, and FLAG_UPDATE_CURRENT replaces the extras of an existing
            // matching PendingIntent; for notifId 5 the request code is 5 xor 0x11 = 20.
            return PendingIntent.getBroadcast(
                context, notifId xor 0x11, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }

        fun markReadPendingIntent(
            context: Context,
            notifId: Int,
            contactId: String,
            groupId: String? = null
        ): PendingIntent {
            val intent = Intent(context, NotificationReplyReceiver::class.java).apply {
                action = ACTION_MARK_READ
                putExtra(EXTRA_CONTACT_ID, contactId)
                putExtra(EXTRA_GROUP_ID, groupId)
                putExtra(EXTRA_NOTIF_ID, notifId)
            }
            // Immutable, since nothing is filled in by the system; for notifId 5 the request code
            // is 5 xor 0x22 = 39, unlike 20 for the reply action of the same notification.
            return PendingIntent.getBroadcast(
                context, notifId xor 0x22, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun friendAcceptPendingIntent(context: Context, fromUser: String): PendingIntent {
            val intent = Intent(context, NotificationReplyReceiver::class.java).apply {
                action = ACTION_FRIEND_ACCEPT
                putExtra(EXTRA_CONTACT_ID, fromUser)
            }
            // The request code comes from the user name's hash, so it can be negative; the same
            // user always yields the same code, so a repeated request for that user updates the
            // existing PendingIntent instead of adding one.
            return PendingIntent.getBroadcast(
                context, fromUser.hashCode() xor 0x33, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun friendDeclinePendingIntent(context: Context, fromUser: String): PendingIntent {
            val intent = Intent(context, NotificationReplyReceiver::class.java).apply {
                action = ACTION_FRIEND_DECLINE
                putExtra(EXTRA_CONTACT_ID, fromUser)
            }
            return PendingIntent.getBroadcast(
                context, fromUser.hashCode() xor 0x44, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    /**
     * Any other action falls through with no work and no goAsync taken.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_REPLY -> handleReply(context, intent)
            ACTION_MARK_READ -> handleMarkRead(context, intent)
            ACTION_FRIEND_ACCEPT -> handleFriendResponse(context, intent, true)
            ACTION_FRIEND_DECLINE -> handleFriendResponse(context, intent, false)
        }
    }

    private fun handleReply(context: Context, intent: Intent) {
        val results = RemoteInput.getResultsFromIntent(intent)
        // Trimmed before the blank check, so a reply of only spaces stores and sends nothing.
        val replyText = results?.getCharSequence(KEY_REPLY)?.toString()?.trim().orEmpty()
        if (replyText.isBlank()) return

        val contactId = intent.getStringExtra(EXTRA_CONTACT_ID) ?: return
        val groupId = intent.getStringExtra(EXTRA_GROUP_ID)       // null for DMs
        val groupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: "Group"
        val me = PreferenceManager.getUsername()
        // Without a stored own user name the reply is dropped before goAsync, so no row is
        // inserted.
        if (me.isBlank()) return

        // goAsync keeps the broadcast alive after onReceive returns; the finish call in the
        // finally block has to run on every path, or the broadcast stays pending.
        val pendingResult = goAsync()
        scope.launch {
            try {
                // One timestamp and one message id are shared by the stored row and the sent
                // frame, so both describe the same message.
                val timestamp = nowIso()
                val messageId = UUID.randomUUID().toString()
                val repo = MessageRepository(RalvavexApp.database)

                // A blank group id counts as a direct reply, the same as a null one.
                if (!groupId.isNullOrBlank()) {
                    // ── Group reply: plain text over WebSocket ────────────────
                    repo.insertGroupOutgoing(
                        from = me, groupId = groupId, groupName = groupName,
                        text = replyText, timestamp = timestamp, messageId = messageId
                    )
                    WebSocketManager.sendGroupMessage(
                        groupId = groupId, payload = replyText,
                        messageId = messageId, timestamp = timestamp
                    )
                } else {
                    // ── DM reply: encrypt with peer's public key ──────────────
                    repo.insertOutgoing(
                        from = me, to = contactId, plaintext = replyText,
                        timestamp = timestamp, messageId = messageId
                    )
                    // Nothing goes out unencrypted: the row stays pending for the resend at the next login.
                    val encrypted = encryptForContact(contactId, replyText)
                    if (encrypted != null) WebSocketManager.sendPrivateMessage(
                        from = me, to = contactId,
                        payload = encrypted, messageId = messageId, timestamp = timestamp
                    )
                }
                // Add the sent reply to the notification
                NotificationHelper.appendOutgoingReply(
                    context = context,
                    contactId = contactId,
                    groupId = groupId,
                    groupName = groupName,
                    text = replyText
                )
            } catch (e: Exception) {
                // Any exception, including one from the insert, skips the remaining steps, so the
                // notification is then not updated with the reply.
                Log.e(TAG, "Reply failed: ${e.message}", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun handleMarkRead(context: Context, intent: Intent) {
        val contactId = intent.getStringExtra(EXTRA_CONTACT_ID) ?: return
        val groupId = intent.getStringExtra(EXTRA_GROUP_ID)     // null for DMs
        // -1 is the default when the extra is absent; then only the per-contact cancel below runs.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1)
        if (notifId != -1) {
            // Notifications are cancelled synchronously before the database work, so they
            // disappear even if that work later fails.
            NotificationManagerCompat.from(context).cancel(NotificationHelper.TAG_MESSAGE, notifId)
        }
        NotificationHelper.cancelMessageNotifications(context, contactId)
        // The group's notification is cancelled by the group id's hashCode under the same tag; the
        // inequality check skips a second cancel of the same id when the group id equals the
        // contact id.
        if (!groupId.isNullOrBlank() && groupId != contactId) {
            NotificationManagerCompat.from(context).cancel(NotificationHelper.TAG_MESSAGE, groupId.hashCode())
            NotificationHelper.cancelMessageNotifications(context, groupId)
        }
        // Marks the conversation read; read receipts go only for DMs, and only with the setting on
        val pendingResult = goAsync()
        scope.launch {
            try {
                val repo = MessageRepository(RalvavexApp.database)
                // One receipt is sent per returned id; for example, three ids returned here
                // produce three sendReadReceipt calls.
                val ids = repo.markAllReadAndGetUnread(contactId)
                val me = PreferenceManager.getUsername()
                if (groupId.isNullOrBlank() && PreferenceManager.getReadReceipts())
                    ids.forEach { id -> WebSocketManager.sendReadReceipt(me, contactId, id) }
            } catch (e: Exception) {
                Log.e(TAG, "Mark-read receipts failed: ${e.message}", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun handleFriendResponse(context: Context, intent: Intent, accepted: Boolean) {
        val fromUser = intent.getStringExtra(EXTRA_CONTACT_ID) ?: return
        val pendingResult = goAsync()
        scope.launch {
            try {
                val repo = ContactRepository(RalvavexApp.database)
                // Local contact state changes first and the response is sent after; an exception
                // in either jumps to the catch, so the friend-request notification is cancelled
                // only when both succeed.
                if (accepted) {
                    repo.confirmFriend(fromUser)
                    WebSocketManager.sendFriendResponse(PreferenceManager.getUsername(), fromUser, true)
                } else {
                    repo.deleteContact(fromUser)
                    WebSocketManager.sendFriendResponse(PreferenceManager.getUsername(), fromUser, false)
                }
                NotificationHelper.cancelFriendRequestNotification(context)
            } catch (e: Exception) {
                Log.e(TAG, "Friend response failed: ${e.message}", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * The ciphertext for [contactId], or null when it cannot be encrypted (no stored peer key, no own
     * key pair, or encryption fails); a missing peer key is asked of the server for later sends.
     */
    private suspend fun encryptForContact(contactId: String, plaintext: String): String? {
        return try {
            // A blank stored key is treated the same as no key.
            val peerKey = RalvavexApp.database.contactDao().getContact(contactId)?.publicKey?.takeIf { it.isNotBlank() }
            when {
                // Both the peer's public key and an own key pair are required to encrypt.
                peerKey != null && CryptoManager.hasRsaKeyPair() ->
                    CryptoManager.encryptE2E(plaintext, peerKey)
                else -> {
                    // Only a missing peer key triggers the request; when just the own key pair is
                    // missing, nothing is asked of the server and null is returned.
                    if (peerKey == null) {
                        WebSocketManager.sendRaw(JSONObject().apply {
                            put("type", "get_public_key"); put("target", contactId)
                        }.toString())
                    }
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
