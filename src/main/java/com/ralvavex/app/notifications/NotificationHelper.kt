/*
 * Builds and posts the app's notifications: channels, incoming voice and video call alerts,
 * per-conversation message notifications, friend requests and the ongoing connection notification.
 * The direct, group and outgoing-reply message paths each derive a notification ID, conversation
 * key, shortcut ID and chat intent, then hand them to showNotificationInternal. That method keeps
 * a rolling six-message history per conversation key in a shared map and rebuilds a MessagingStyle
 * notification from the whole history on every post. cancelMessageNotifications clears both the
 * posted notification and that history. SecurityExceptions from posting, such as a missing
 * notification permission, are swallowed, so a failed post does nothing.
 */
package com.ralvavex.app.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.ralvavex.app.R
import com.ralvavex.app.receivers.NotificationReplyReceiver
import com.ralvavex.app.ui.call.CallActivity
import com.ralvavex.app.ui.call.VideoCallActivity
import com.ralvavex.app.ui.chat.ChatActivity
import com.ralvavex.app.ui.chat.ChatSettingsActivity
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.utils.PreferenceManager
import java.util.concurrent.ConcurrentHashMap

/**
 * A process-wide singleton, so messageHistories is shared by every caller and lasts until a
 * conversation is cancelled or the process ends.
 */
object NotificationHelper {

    const val CHANNEL_BUBBLES = "ralvavex_bubbles"
    /**
     * A single fixed ID means each new friend request replaces the one already shown, and
     * cancelFriendRequestNotification clears whichever is showing.
     */
    private const val FRIEND_REQ_NOTIF_ID = 777

    // Channels
    const val CHANNEL_MESSAGES = "ralvavex_messages"
    const val CHANNEL_SERVICE  = "ralvavex_service"
    const val CHANNEL_CALLS    = "ralvavex_calls"
    const val CHANNEL_FRIEND_REQ = "ralvavex_friend_requests"

    // Notification IDs
    private const val CALL_NOTIF_ID        = 888
    /**
     * Call IDs are posted without a tag while message posts use TAG_MESSAGE; the system identifies
     * a notification by tag plus ID, so these cannot clash with hash-derived message IDs.
     */
    private const val VIDEO_CALL_NOTIF_ID  = 889
    private var msgNotifId = 1000
    /**
     * Every message post uses this tag, so any cancel must pass the same tag together with the
     * same hash-derived ID.
     */
    const val TAG_MESSAGE = "msg"

    fun createChannel(context: Context) {
        // Channels exist only from API 26; older versions fall back to the priority set on each
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not duplicate it, so calling this on
            // every start is harmless.
            val nm = context.getSystemService(NotificationManager::class.java)

            // Messages channel — high importance so heads-up shows
            val messages = NotificationChannel(
                CHANNEL_MESSAGES, "Silvershire Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New message notifications"
                enableLights(true)
                enableVibration(true)
            }
            nm.createNotificationChannel(messages)

            // Service channel — low importance, no sound
            val service = NotificationChannel(
                CHANNEL_SERVICE, "Silvershire Connection",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Background connection service"
            }
            nm.createNotificationChannel(service)

            // Calls channel — high importance, public on the lock screen
            val calls = NotificationChannel(
                CHANNEL_CALLS, "Silvershire Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming voice and video calls"
                enableLights(true)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(calls)

            // Bubbles channel — high importance with bubbles allowed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // setAllowBubbles needs API 30, so on API 26 to 29 this channel is never created.
                val bubbles = NotificationChannel(
                    CHANNEL_BUBBLES, "Silvershire Bubbles",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Chat head bubbles for active conversations"
                    enableLights(true)
                    enableVibration(true)
                    setAllowBubbles(true)
                }
                nm.createNotificationChannel(bubbles)
            }

            // Friend requests channel — high importance
            val friendReq = NotificationChannel(
                CHANNEL_FRIEND_REQ, "Silvershire Friend Requests",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming friend requests"
                enableLights(true)
                enableVibration(true)
            }
            nm.createNotificationChannel(friendReq)
        }
    }

    /**
     * Posts the voice-call alert with three PendingIntents, all opening CallActivity: tap or
     * full-screen, Accept carrying the auto-accept extra, and Decline carrying the auto-reject
     * extra.
     */
    fun showIncomingCallNotification(context: Context, fromUser: String) {
        val acceptIntent = CallActivity.incomingIntent(context, fromUser)
        // The full-screen and accept intents differ only in extras, which PendingIntent matching
        // ignores; distinct request codes 888, 889 and 890 keep them from collapsing into one
        // PendingIntent whose extras FLAG_UPDATE_CURRENT would overwrite.
        val fullScreenPi = PendingIntent.getActivity(
            context, CALL_NOTIF_ID, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val acceptAction = CallActivity.incomingIntent(context, fromUser).also {
            it.putExtra(CallActivity.EXTRA_AUTO_ACCEPT, true)
        }
        val acceptPi = PendingIntent.getActivity(
            context, CALL_NOTIF_ID + 1, acceptAction,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Reject is handled inside CallActivity via auto_reject extra
        val rejectIntent = Intent(context, CallActivity::class.java).apply {
            putExtra(CallActivity.EXTRA_REMOTE_USER, fromUser)
            putExtra(CallActivity.EXTRA_IS_INCOMING, true)
            putExtra(CallActivity.EXTRA_AUTO_REJECT, true)
            // SINGLE_TOP hands the decline to a CallActivity already on top as a new intent
            // instead of stacking a second call screen.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val rejectPi = PendingIntent.getActivity(
            context, CALL_NOTIF_ID + 2, rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The full-screen intent plus max priority can open the call screen directly on a locked
        // device; setOngoing keeps the alert from being swiped away, so cancelCallNotification is
        // what removes it.
        val notif = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle("📞 Incoming call")
            .setContentText("$fromUser is calling…")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .addAction(R.drawable.ic_call_end, "Decline", rejectPi)
            .addAction(R.drawable.ic_call, "Accept", acceptPi)
            .setAutoCancel(true)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(CALL_NOTIF_ID, notif)
        } catch (_: SecurityException) {}
    }

    /**
     * Both IDs are cancelled every time; cancelling an ID that is not showing does nothing.
     */
    fun cancelCallNotification(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        nm.cancel(CALL_NOTIF_ID)
        // This cancels any incoming video call notification as well as the voice one.
        nm.cancel(VIDEO_CALL_NOTIF_ID)
    }

    /**
     * Mirrors the voice alert but targets VideoCallActivity, reusing CallActivity's extra keys;
     * request codes 889 to 891 overlap the voice ones numerically, yet the different target
     * component keeps the PendingIntents separate.
     */
    fun showIncomingVideoCallNotification(context: Context, fromUser: String) {
        val intent = VideoCallActivity.incomingIntent(context, fromUser)
        val fullScreenPi = PendingIntent.getActivity(
            context, VIDEO_CALL_NOTIF_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val acceptAction = VideoCallActivity.incomingIntent(context, fromUser).also {
            it.putExtra(CallActivity.EXTRA_AUTO_ACCEPT, true)
        }
        val acceptPi = PendingIntent.getActivity(
            context, VIDEO_CALL_NOTIF_ID + 1, acceptAction,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val declineAction = VideoCallActivity.incomingIntent(context, fromUser).also {
            it.putExtra(CallActivity.EXTRA_AUTO_REJECT, true)
        }
        val declinePi = PendingIntent.getActivity(
            context, VIDEO_CALL_NOTIF_ID + 2, declineAction,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_video_call)
            .setContentTitle("📹 Incoming video call")
            .setContentText("$fromUser is video calling…")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .addAction(R.drawable.ic_call_end, "Decline", declinePi)
            .addAction(R.drawable.ic_video_call, "Accept", acceptPi)
            .setAutoCancel(true)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(VIDEO_CALL_NOTIF_ID, notif)
        } catch (_: SecurityException) {}
    }

    fun showMessageNotification(context: Context, fromUser: String, preview: String) {
        val senderName = PreferenceManager.displayNameFor(fromUser)
        // Hashing the username gives each contact a stable ID, so later messages from the same
        // person update one notification instead of stacking new ones.
        val notifId = fromUser.hashCode()
        // This intent serves both as the tap target and as the conversation shortcut's intent.
        val intent  = Intent(context, ChatActivity::class.java).apply {
            putExtra(ChatActivity.EXTRA_CONTACT, fromUser)
            action = Intent.ACTION_VIEW
            flags  = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        showNotificationInternal(
            context, notifId, fromUser, senderName, preview,
            senderName = senderName, senderKey = fromUser,
            chatIntent = intent, shortcutId = "chat_$fromUser",
            contactId = fromUser, groupId = null, groupName = null
        )
    }

    fun showGroupMessageNotification(
        context: Context,
        groupId: String,
        groupName: String,
        fromUser: String,
        preview: String
    ) {
        val title = groupName.ifBlank { "Group" }
        // Fallback chain for the message sender: display name, then raw username, then the group
        // title; for example, a blank display name and a blank fromUser show the group title.
        val sender = PreferenceManager.displayNameFor(fromUser).ifBlank { fromUser.ifBlank { title } }
        // Keyed by the group, so messages from every member update one notification.
        val notifId = groupId.hashCode()

        val intent = Intent(context, ChatActivity::class.java).apply {
            putExtra(ChatActivity.EXTRA_CONTACT, groupId)
            putExtra(ChatActivity.EXTRA_GROUP_ID, groupId)
            putExtra(ChatActivity.EXTRA_GROUP_NAME, title)
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The "group_" prefix keeps a group's history apart from a direct chat's history with the
        // same string; the sender Person's key falls back to groupId when fromUser is blank.
        showNotificationInternal(
            context, notifId, "group_$groupId", title, preview,
            senderName = sender, senderKey = fromUser.ifBlank { groupId },
            chatIntent = intent, shortcutId = "chat_group_$groupId",
            contactId = groupId, groupId = groupId, groupName = title
        )
    }

    // Recent message history per conversation, used to build MessagingStyle notifications
    private val messageHistories = ConcurrentHashMap<String, MutableList<NotificationCompat.MessagingStyle.Message>>()

    /**
     * Append a self-sent reply to the conversation's message history
     * and re-post the message notification with it.
     */
    fun appendOutgoingReply(
        context: Context,
        contactId: String,
        groupId: String?,
        groupName: String?,
        text: String
    ) {
        // Must use the same key rule as the incoming paths so the reply joins the existing
        // history; for example, groupId "g1" gives "group_g1", and a blank or null groupId gives
        // contactId.
        val convId = if (!groupId.isNullOrBlank()) "group_$groupId" else contactId
        val meName = PreferenceManager.getUsername().ifBlank { "Me" }
        // Creates an empty history when nothing has arrived yet, so a reply can start a
        // conversation's notification.
        val history = messageHistories.getOrPut(convId) { mutableListOf() }
        // With previews off, the reply is stored as the same placeholder as other messages.
        val meMsg = NotificationCompat.MessagingStyle.Message(
            if (PreferenceManager.getNotificationPreview()) text else "New message", System.currentTimeMillis(),
            Person.Builder().setName(meName).setKey(meName).build()
        )
        history.add(meMsg)
        // Caps history at six: adding a seventh message removes index 0, the oldest, leaving the
        // newest six.
        while (history.size > 6) history.removeAt(0)

        val isGroup = !groupId.isNullOrBlank()
        val title = if (isGroup) groupName ?: "Group" else PreferenceManager.displayNameFor(contactId)
        // isGroup is true only when groupId is non-blank, so the non-null assertions hold; the IDs
        // match the incoming paths so this repost replaces the existing notification.
        val notifId = if (isGroup) groupId!!.hashCode() else contactId.hashCode()
        val senderKey = if (isGroup) groupId!! else contactId

        val intent = Intent(context, ChatActivity::class.java).apply {
            putExtra(ChatActivity.EXTRA_CONTACT, if (isGroup) groupId else contactId)
            if (isGroup) {
                putExtra(ChatActivity.EXTRA_GROUP_ID, groupId)
                putExtra(ChatActivity.EXTRA_GROUP_NAME, title)
            }
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // skipIncomingAppend is true because the reply was already stored as the user's own
        // message; without it, the reply would be added a second time as if sent by the title
        // person.
        showNotificationInternal(
            context, notifId, convId, title, text,
            senderName = title, senderKey = senderKey,
            chatIntent = intent,
            shortcutId = if (isGroup) "chat_group_$groupId" else "chat_$contactId",
            contactId = if (isGroup) groupId!! else contactId,
            groupId = groupId,
            groupName = groupName,
            skipIncomingAppend = true
        )
    }

    /**
     * Shared builder for all message notifications; conversationKey selects the history, and
     * notifId with TAG_MESSAGE selects the posted notification.
     */
    private fun showNotificationInternal(
        context: Context,
        notifId: Int,
        conversationKey: String,
        title: String,
        preview: String,
        senderName: String,
        senderKey: String,
        chatIntent: Intent,
        shortcutId: String,
        contactId: String,
        groupId: String?,
        groupName: String?,
        skipIncomingAppend: Boolean = false
    ) {
        // Honour the user's notification toggles and a muted chat
        if (!PreferenceManager.getNotificationsEnabled()) return
        // For groups contactId is the groupId, so muting is per group; these early returns come
        // before the history append, so messages arriving while notifications are off or the chat
        // is muted are never recorded.
        if (ChatSettingsActivity.isMuted(context, contactId)) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

        // Using notifId as the request code gives each conversation its own tap PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context, notifId, chatIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The placeholder is applied before storing, so a message received with previews off stays
        // hidden in history even if previews are turned on later.
        val showText = if (PreferenceManager.getNotificationPreview()) preview else "New message"

        // The key identifies the sender across messages, so in groups MessagingStyle can attribute
        // each line to the right member.
        val sender = Person.Builder().setName(senderName).setKey(senderKey).build()
        val history = messageHistories.getOrPut(conversationKey) { mutableListOf() }
        if (!skipIncomingAppend) {
            history.add(NotificationCompat.MessagingStyle.Message(showText, System.currentTimeMillis(), sender))
            while (history.size > 6) history.removeAt(0)
        }

        // The user's own Person is built the same way as in appendOutgoingReply, keyed by username
        // or "Me".
        val meName = PreferenceManager.getUsername().ifBlank { "Me" }
        val me = Person.Builder().setName(meName).setKey(meName).build()

        // Conversation title and group mode are set only when groupId is non-null; direct chats
        // get a null conversation title.
        val style = NotificationCompat.MessagingStyle(me)
            .setConversationTitle(if (groupId != null) title else null)
            .setGroupConversation(groupId != null)
        // The whole stored history is re-added on each post, so the notification always shows up
        // to the six latest lines.
        history.forEach { style.addMessage(it) }

        // A long-lived conversation shortcut matching setShortcutId lets the system treat this as
        // a conversation notification; any failure is ignored so the notification still posts
        // without it.
        try {
            // In groups the shortcut's Person is the group itself, keyed by groupId; in direct
            // chats it is the sender.
            val scPerson = if (groupId != null) Person.Builder().setName(title).setKey(groupId).build() else sender
            val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(title.ifBlank { senderName })
                .setLongLabel(title.ifBlank { senderName })
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_flame))
                .setIntent(chatIntent)
                .setPerson(scPerson)
                .setLongLived(true)
                .setCategories(setOf("android.shortcut.conversation"))
                .build()
            // Pushing with an existing shortcut ID updates that shortcut instead of adding
            // another.
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        } catch (_: Exception) {}

        // Inline reply action
        val replyLabel = "Reply"
        // The reply text is stored under this key in the RemoteInput results that
        // NotificationReplyReceiver receives.
        val remoteInput = RemoteInput.Builder(NotificationReplyReceiver.KEY_REPLY)
            .setLabel(replyLabel)
            .build()
        val replyIntent = NotificationReplyReceiver.replyPendingIntent(
            context, notifId, contactId, groupId, groupName
        )
        // The reply semantic action, with no UI shown, lets the reply be sent from the
        // notification without opening the app; generated replies allow system-suggested answers.
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_send, replyLabel, replyIntent
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

        // Mark-as-read action
        val markReadIntent = NotificationReplyReceiver.markReadPendingIntent(context, notifId, contactId, groupId)
        // The mark-as-read semantic action lets system surfaces recognise this button, and it also
        // runs without opening the app.
        val markReadAction = NotificationCompat.Action.Builder(
            R.drawable.ic_close, "Mark as read", markReadIntent
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

        // setOnlyAlertOnce means a repost of the same tag and ID updates the content without
        // sounding or vibrating again.
        val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(title)
            .setContentText(showText)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setShortcutId(shortcutId)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .addAction(replyAction)
            .addAction(markReadAction)
            // Accent colour for Android Auto
            .extend(NotificationCompat.CarExtender().setColor(0xFFC9A227.toInt()))

        // Silent posts still use the high-importance channel but suppress sound and vibration for
        // this notification only.
        if (!PreferenceManager.getNotificationSounds()) {
            builder.setSilent(true)
        }

        try {
            NotificationManagerCompat.from(context).notify(TAG_MESSAGE, notifId, builder.build())
        } catch (_: SecurityException) {}
    }

    /**
     * Callers pass either a username or a groupId; the hash matches both paths' IDs, and both
     * possible history keys are removed, so for "g1" the keys "g1" and "group_g1" go and the next
     * message starts a fresh history.
     */
    fun cancelMessageNotifications(context: Context, fromUser: String) {
        NotificationManagerCompat.from(context).cancel(TAG_MESSAGE, fromUser.hashCode())
        messageHistories.remove(fromUser)
        messageHistories.remove("group_$fromUser")
    }

    fun cancelFriendRequestNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(FRIEND_REQ_NOTIF_ID)
    }

    /**
     * Only the app's own notifications toggle is checked here, not per-chat mute; the fixed ID
     * replaces any earlier request notification.
     */
    fun showFriendRequestNotification(context: Context, fromUser: String) {
        if (!PreferenceManager.getNotificationsEnabled()) return
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("open_tab", "contacts")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            context, FRIEND_REQ_NOTIF_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Approve and decline are handled by NotificationReplyReceiver through its PendingIntent
        // factories, keyed by the requesting user.
        val approvePi = NotificationReplyReceiver.friendAcceptPendingIntent(context, fromUser)
        val declinePi = NotificationReplyReceiver.friendDeclinePendingIntent(context, fromUser)
        val notif = NotificationCompat.Builder(context, CHANNEL_FRIEND_REQ)
            .setSmallIcon(R.drawable.ic_contacts)
            .setContentTitle("Friend request")
            .setContentText("${PreferenceManager.displayNameFor(fromUser)} (@$fromUser) wants to add you")
            .addAction(R.drawable.ic_contacts, "Approve", approvePi)
            .addAction(R.drawable.ic_close, "Decline", declinePi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Without notification permission the request is dropped silently.
        try {
            NotificationManagerCompat.from(context).notify(FRIEND_REQ_NOTIF_ID, notif)
        } catch (_: SecurityException) {}
    }

    /**
     * Builds without posting and returns the notification for the caller to show; it is ongoing
     * and low priority on the quiet service channel.
     */
    fun buildServiceNotification(context: Context, statusText: String = "Connected and secure"): Notification {
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(statusText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }
}
