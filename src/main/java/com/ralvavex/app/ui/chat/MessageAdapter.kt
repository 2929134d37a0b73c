/*
 * Turns a list of chat Message objects into RecyclerView rows, picking one of nine row layouts per
 * message from whether its payload is a JSON object with a "_sys" key, its attachment MIME type
 * and its sent flag. Lists arrive through submitSearchableList, which keeps the unfiltered copy so
 * that setFilter can later filter by plaintextPreview without the caller sending the list again.
 * Each inner view holder binds one row type and draws on shared adapter helpers: preference-driven
 * font, size, padding and bubble tint, drawn delivery ticks, and the thumbScope coroutines, HTTP
 * client and bitmap cache that fetch link previews and video thumbnails. Holders keep the Job they
 * started and cancel it at their next bind. Audio holders join AudioPlayerManager's listeners on
 * bind and leave on recycle, so only bound rows react to playback events.
 */
package com.ralvavex.app.ui.chat

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.request.CachePolicy
import coil.util.CoilUtils

import com.ralvavex.app.R
import com.ralvavex.app.databinding.ItemMessageAttachmentReceivedBinding
import com.ralvavex.app.databinding.ItemMessageAttachmentSentBinding
import com.ralvavex.app.databinding.ItemMessageAudioReceivedBinding
import com.ralvavex.app.databinding.ItemMessageAudioSentBinding
import com.ralvavex.app.databinding.ItemMessageCallReceivedBinding
import com.ralvavex.app.databinding.ItemMessageCallSentBinding
import com.ralvavex.app.databinding.ItemMessageReceivedBinding
import com.ralvavex.app.databinding.ItemMessageSentBinding
import com.ralvavex.app.model.Message
import com.ralvavex.app.network.MediaAuth
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.utils.LinkPreviewHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.formatTimestamp

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Every callback defaults to a no-op, so callers pass only the ones they need. onOpenUrl is public
 * and nullable because each LinkSpan made in applyLinksAndPreview gets a reference to this
 * adapter.
 */
@Suppress("PrivatePropertyName")
class MessageAdapter(
    private val currentUser: String,
    private val contactUsername: String = "",          // for per-contact bubble color and font
    val isGroupChat: Boolean = false,
    private val onDownload: (Message) -> Unit = {},
    private val onTapMedia: (Message) -> Unit = {},
    private val onLongPress: (Message) -> Unit = {},
    private val onCallBack: (String) -> Unit = {},    // user to call back
    private val onReplyJump: (Message) -> Unit = {},  // tap a quoted reply to jump to the original
    private val onApkDownload: (Message) -> Unit = {},
    val onOpenUrl: ((String) -> Unit)? = null
) : ListAdapter<Message, RecyclerView.ViewHolder>(DIFF) {

    // Color override for message text; changing it rebinds every row.
    var messageTextColor: Int? = null
        set(v) { field = v; notifyDataSetChanged() }

    // The unfiltered list from the last submitSearchableList call. setFilter always filters this
    // copy, not currentList, so clearing the query brings back hidden rows.
    private var fullList:    List<Message> = emptyList()
    // A blank query means no filtering. It is kept so that lists submitted later are filtered the
    // same way.
    private var activeQuery: String        = ""
    // Runs on the main thread so finished jobs can write to views directly, while network work
    // switches to Dispatchers.IO. With SupervisorJob, one failed preview or thumbnail job does not
    // cancel the others.
    private val thumbScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    // Built on first use, with a 15 s connect timeout and a 30 s read timeout.
    // applyLinksAndPreview uses it to fetch page HTML.
    internal val thumbHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    // LruCache counts entries unless sizeOf is overridden, so this holds up to 30 bitmaps keyed by
    // media URL. The least recently used bitmap is evicted first.
    internal val thumbCache = android.util.LruCache<String, Bitmap>(30)

    companion object {
        // Rows match by messageId, and any other difference in equality makes DiffUtil rebind the
        // matched row in place.
        val DIFF = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(a: Message, b: Message) = a.messageId == b.messageId
            override fun areContentsTheSame(a: Message, b: Message) = a == b
        }
        // These values only need to be distinct. getItemViewType returns them and
        // onCreateViewHolder maps them back to holder classes.
        private const val VIEW_SENT               = 1
        private const val VIEW_RECEIVED           = 2
        private const val VIEW_ATTACHMENT_SENT    = 3
        private const val VIEW_ATTACHMENT_RECEIVED = 4
        private const val VIEW_AUDIO_SENT         = 5
        private const val VIEW_AUDIO_RECEIVED     = 6
        private const val VIEW_CALL_SENT          = 7
        private const val VIEW_CALL_RECEIVED      = 8
        private const val VIEW_SYSTEM             = 9
        // An attachment with this MIME type is a call record, not a file. Call rows read the
        // direction from attachmentName and the length in seconds from attachmentSize.
        private const val MIME_CALL               = "ralvavex/call"
        // Single check ✓
        private const val TICK                    = "✓"
    }

    // Applies the active query to the incoming list so that messages arriving during a search stay
    // filtered. For example, query "hi" over previews "Hi there", "ok" and "this" keeps "Hi there"
    // and "this", because the match is a case-insensitive substring. commitCallback goes to
    // submitList and runs once the diff is applied.
    fun submitSearchableList(list: List<Message>, commitCallback: Runnable? = null) {
        fullList = list
        val filtered = if (activeQuery.isBlank()) list
                       else list.filter { it.plaintextPreview.contains(activeQuery, ignoreCase = true) }
        submitList(filtered, commitCallback)
    }

    // Stores the query for later submitSearchableList calls, then filters fullList with the same
    // case-insensitive substring test. A blank query submits the whole list.
    fun setFilter(query: String) {
        activeQuery = query
        val list = if (query.isBlank()) fullList
                   else fullList.filter { it.plaintextPreview.contains(query, ignoreCase = true) }
        submitList(list)
    }

    // Async video thumbnail — loads with OkHttp (includes MediaAuth headers) + caches with LRU
    private fun loadVideoThumbnail(url: String, imageView: ImageView): Job {
        // Shows a grey placeholder right away, so a reused view never keeps the previous row's
        // thumbnail while loading.
        imageView.setImageResource(android.R.color.darker_gray)
        val cached = thumbCache.get(url)
        if (cached != null) {
            // A cache hit is applied synchronously. The empty launch below still returns a Job, so
            // the holder can always cancel the result the same way.
            imageView.setImageBitmap(cached)
            return thumbScope.launch { }
        }
        // A miss starts the three-argument loadVideoThumbnail overload in thumbScope. The holder
        // keeps the returned Job and cancels it when the row is rebound.
        return thumbScope.launch { loadVideoThumbnail(imageView, this@MessageAdapter, url) }
    }

    // Must run after the TextView's text is set, because the linkify and span steps work on the
    // current text. It returns null when the text has no URL; otherwise it returns the Job that
    // fetches and fills the preview card, which the caller cancels before rebinding the row.
    private fun applyLinksAndPreview(
        text:            String,
        tvMessageText:   TextView,
        layoutLinkPreview: ViewGroup,
        ivLinkImage:     ImageView,
        tvLinkDomain:    TextView,
        tvLinkTitle:     TextView,
        tvLinkDesc:      TextView
    ): Job? {
        // Auto-linkify URLs in the text
        LinkPreviewHelper.linkifyTextView(tvMessageText)
        // A fixed link color is applied on every bind, so links look the same whatever the text
        // color override is.
        tvMessageText.setLinkTextColor(0xFF4EA1FF.toInt())

        // Replace standard URLSpans with spans that hand taps to onOpenUrl when it is set.
        tvMessageText.movementMethod = SafeLinkMovementMethod()
        (tvMessageText.text as? Spannable)?.let { spannable ->
            spannable.getSpans(0, spannable.length, URLSpan::class.java)?.forEach { span ->
                val start = spannable.getSpanStart(span)
                val end   = spannable.getSpanEnd(span)
                val flags = spannable.getSpanFlags(span)
                val url   = span.url
                spannable.removeSpan(span)
                spannable.setSpan(LinkSpan(url, this@MessageAdapter), start, end, flags)
            }
        }

        // Hides the card before anything else, so a reused row does not show the previous
        // message's preview while the fetch runs or when this text has no URL.
        layoutLinkPreview.visibility = View.GONE
        ivLinkImage.visibility       = View.GONE

        // Only the first URL in the text gets a preview.
        val url = LinkPreviewHelper.firstUrl(text) ?: return null

        return thumbScope.launch {
            // The HTML fetch and parsing run on the IO dispatcher. Everything after this block is
            // back on the main thread.
            val data = withContext(Dispatchers.IO) {
                try {
                    val req = Request.Builder()
                        .url(url).header("User-Agent", "Mozilla/5.0")
                        .build()
                    // A missing response body makes the whole block return null, so the launch
                    // ends and the card stays hidden.
                    val html = thumbHttpClient.newCall(req).execute().use { it.body?.string() }
                        ?: return@withContext null
                    // Looks for a meta tag's content in both attribute orders, property or name
                    // before content and then content before property. Each order takes the first
                    // match, trimmed. Pattern.quote makes the dots and colons in names like
                    // "og:title" match literally.
                    fun meta(prop: String): String? {
                        val p = java.util.regex.Pattern.quote(prop)
                        return Regex("""(?i)<meta[^>]+(?:property|name)=["']$p["'][^>]+content=["']([^"']+)["']""")
                            .find(html)?.groupValues?.get(1)?.trim()
                            ?: Regex("""(?i)<meta[^>]+content=["']([^"']+)["'][^>]+(?:property|name)=["']$p""")
                                .find(html)?.groupValues?.get(1)?.trim()
                    }
                    // The title falls back from og:title to twitter:title to the text of the
                    // page's title element. Description and image fall back through their own tag
                    // names in the same way.
                    val title = meta("og:title") ?: meta("twitter:title")
                        ?: Regex("(?i)<title[^>]*>([^<]+)</title>").find(html)
                            ?.groupValues?.get(1)?.trim()
                    LinkPreviewHelper.PreviewData(
                        title       = title,
                        description = meta("og:description") ?: meta("twitter:description")
                            ?: meta("description"),
                        imageUrl    = meta("og:image") ?: meta("twitter:image"),
                        domain      = try { java.net.URL(url).host.removePrefix("www.") } catch (_: Exception) { null }
                    )
                } catch (_: Exception) { null }
            } ?: return@launch

            // A domain alone is not enough: the card appears only if a title, a description or an
            // image was found.
            if (data.title == null && data.description == null && data.imageUrl == null) return@launch

            layoutLinkPreview.visibility = View.VISIBLE
            tvLinkDomain.text = data.domain ?: ""
            if (data.title != null) { tvLinkTitle.text = data.title; tvLinkTitle.visibility = View.VISIBLE }
            else tvLinkTitle.visibility = View.GONE
            if (data.description != null) { tvLinkDesc.text = data.description; tvLinkDesc.visibility = View.VISIBLE }
            else tvLinkDesc.visibility = View.GONE

            // The image view was hidden above, so it becomes visible only when an image URL
            // exists. Coil's shared image loader fetches it straight into ivLinkImage.
            if (data.imageUrl != null) {
                ivLinkImage.visibility = View.VISIBLE
                coil.Coil.imageLoader(ivLinkImage.context).enqueue(
                    coil.request.ImageRequest.Builder(ivLinkImage.context)
                        .data(data.imageUrl).target(ivLinkImage).build()
                )
            }
        }
    }

    // True only for a text message, neither an attachment nor deleted, whose payload has the APK
    // download path or the [APK_DOWNLOAD] marker and whose sender matches one fixed name exactly.
    // ReceivedVH then shows a download button in place of links and a preview.
    private fun isApkUpdateNotice(msg: Message): Boolean {
        if (msg.isAttachment || msg.isDeleted) return false
        val text = msg.encryptedPayload
        val mentionsApk = text.contains("/download/silvershire-inn.apk") ||
            text.contains("[APK_DOWNLOAD]")
        return mentionsApk && msg.fromUser == "Silvershire Updates"
    }

    private fun stripApkDownloadMarkup(text: String): String {
        var t = text
        // Full URLs ending in the APK path are removed first. If the bare path were removed first,
        // the URL's scheme and host would be left in the text.
        t = t.replace(Regex("https?://\\S*/download/silvershire-inn\\.apk"), "")
        t = t.replace("/download/silvershire-inn.apk", "")
        t = t.replace("[APK_DOWNLOAD]", "")
        // Example: "New version!\nDownload: [APK_DOWNLOAD]" loses the marker, then the
        // case-insensitive "Download: " label, and after trim becomes "New version!".
        t = t.replace(Regex("(?i)Download:\\s*"), "")
        t = t.replace(Regex("[ \\t]+\\n"), "\n").trim()
        // If nothing but markup was left, a fixed notice is shown instead of an empty bubble.
        return t.ifBlank { "Android app update available." }
    }

    /** Drawn ✓ / ✓✓ ticks for outgoing messages. */
    private fun bindOutgoingTicks(tv: TextView, msg: Message) {
        // Untinted baked-in ticks (see tickImageSpan) so both colors always show.
        val pendingGrey  = 0xFF9A9AA3.toInt() // single check until server ACK (grey)
        val sentBlue     = 0xFF5B9BD5.toInt() // server ACK — single tick, blue
        val deliveredGrey = 0xFF888880.toInt() // double tick, grey = delivered
        val doneGold     = 0xFFD4AF37.toInt() // double tick, gold = read
        // The status text is a single space carrying an image span. Letter spacing is reset and
        // the text color is set to 0, which is fully transparent, so only the bitmap's own colors
        // show.
        tv.letterSpacing = 0f
        tv.setTextColor(0)
        // The first matching state wins, so read beats delivered and delivered beats server ACK. A
        // message flagged both delivered and acknowledged gets the blue-and-grey double tick.
        when {
            msg.isRead -> tv.text = tickImageSpan(tv, doneGold,     doneGold)
            msg.isDelivered -> tv.text = tickImageSpan(tv, sentBlue, deliveredGrey)
            msg.isServerAck -> tv.text = tickImageSpan(tv, sentBlue, null)
            else            -> tv.text = tickImageSpan(tv, pendingGrey, null)
        }
    }

    // Tick colors are baked into the bitmap, not tinted at draw time.
    private fun tickImageSpan(tv: TextView, firstColor: Int, secondColor: Int?): CharSequence {
        // The bitmap is sized from screen density, and a new bitmap and span are built on every
        // bind.
        val dp = tv.resources.displayMetrics.density
        val bmp = drawTicksBitmap(dp, firstColor, secondColor)
        // One space character is covered by an ImageSpan aligned to the text baseline.
        val s = SpannableString(" ")
        s.setSpan(
            ImageSpan(tv.context, bmp, ImageSpan.ALIGN_BASELINE),
            0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return s
    }

    private fun drawTicksBitmap(dp: Float, firstColor: Int, secondColor: Int?): Bitmap {
        // At density 2.0, h is 24 px and tickW is 20 px. coerceAtLeast keeps sizes of at least 12
        // px and 10 px on screens below density 1.
        val h = (12 * dp).toInt().coerceAtLeast(12)
        val tickW = (10 * dp).toInt().coerceAtLeast(10)
        val gap = if (secondColor != null) (2 * dp).toInt() else 0
        // A double tick at density 2.0 is 20 + 4 + 20 = 44 px wide, and its second check starts at
        // x = 24. A single tick is 20 px wide.
        val w = if (secondColor != null) tickW * 2 + gap else tickW
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawCheck(h, canvas, dp, 0f, firstColor)
        if (secondColor != null) drawCheck(h, canvas, dp, (tickW + gap).toFloat(), secondColor)
        return bmp
    }

    // A stroke of 1.6 dp with round caps and joins, so the check's ends and corner are rounded.
    private fun strokePaint(dp: Float, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(color)
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * dp
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private fun drawCheck(h: Int, canvas: Canvas, dp: Float, offsetX: Float, color: Int) {
        val p = strokePaint(dp, color)
        val path = Path()
        // Points are fractions of the bitmap height. At h = 24 the path runs from (2.88, 12.48)
        // down to (9.12, 18.72) and up to (21.12, 5.28), each x shifted by offsetX.
        val s = h.toFloat()
        path.moveTo(offsetX + s * 0.12f, s * 0.52f)
        path.lineTo(offsetX + s * 0.38f, s * 0.78f)
        path.lineTo(offsetX + s * 0.88f, s * 0.22f)
        canvas.drawPath(path, p)
    }

    // Returning null clears the tint, so the bubble's layout background shows. A saved color
    // applies only to messages at or after the saved "since" time, so older bubbles keep the
    // default. An unparseable hex value also gives null.
    private fun sentBubbleTint(msg: Message): ColorStateList? {
        val hex   = PreferenceManager.getMyBubbleColor() ?: return null
        val since = PreferenceManager.getMyBubbleColorSince()
        if (since != null && msg.timestamp < since) return null
        return try { ColorStateList.valueOf(Color.parseColor(hex)) } catch (_: Exception) { null }
    }

    // A per-contact color, when contactUsername is set and has one, beats the global color for
    // received bubbles. The "since" time is read from the same source as the chosen color, so a
    // contact color set later does not use the global start time.
    private fun receivedBubbleTint(msg: Message): ColorStateList? {
        val contactColor = if (contactUsername.isNotBlank())
            PreferenceManager.getContactBubbleColor(contactUsername) else null
        val hex   = contactColor ?: PreferenceManager.getTheirBubbleColor() ?: return null
        val since = if (contactColor != null)
            PreferenceManager.getContactBubbleColorSince(contactUsername)
        else
            PreferenceManager.getTheirBubbleColorSince()
        if (since != null && msg.timestamp < since) return null
        return try { ColorStateList.valueOf(Color.parseColor(hex)) } catch (_: Exception) { null }
    }

    // Preference 0 gives 12 sp, 2 gives 20 sp, and 1 or any other value gives 15 sp.
    private fun fontSizeSp(): Float = when (PreferenceManager.getFontSize()) {
        0    -> 12f
        2    -> 20f
        else -> 15f
    }

    private fun applyFontSize(tv: TextView) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp())
    }

    // The font family is resolved per contact first, then from global preferences. Then, in order:
    // the default typeface, a named system family, any family Typeface.create resolves to
    // something other than the default, and finally a downloadable-font request. Each step returns
    // once it applies a typeface.
    private fun applyFont(tv: TextView) {
        val effectiveFamily = (if (contactUsername.isNotBlank())
            ChatSettingsActivity.getFontFamily(tv.context, contactUsername) else null)
            ?: PreferenceManager.getFontFamily()

        if (effectiveFamily == "sans-serif") {
            tv.typeface = Typeface.DEFAULT
            return
        }

        // Built-in Android system font families — fast path, no network or SDK 26 required.
        val systemFamilies = setOf(
            "serif", "monospace", "cursive",
            "sans-serif-condensed", "sans-serif-light",
            "sans-serif-thin", "sans-serif-medium", "sans-serif-black"
        )
        if (effectiveFamily in systemFamilies) {
            try { tv.typeface = Typeface.create(effectiveFamily, Typeface.NORMAL) }
            catch (_: Exception) { tv.typeface = Typeface.DEFAULT }
            return
        }

        // Try the family by name first; a result equal to the default means it isn't available.
        try {
            val typeface = Typeface.create(effectiveFamily, Typeface.NORMAL)
            if (typeface != null && typeface != Typeface.DEFAULT) {
                tv.typeface = typeface
                return
            }
        } catch (_: Exception) {}

        // Otherwise download asynchronously via Google Fonts (API 26+) and apply it to the TextView.
        // Silent failure if device doesn't support downloadable fonts — system default remains.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            try {
                // The request goes to the Google Fonts provider with the certificate array from
                // resources. Passing a main-looper Handler means the result callback runs on the
                // UI thread, where it may touch tv.
                FontsContractCompat.requestFont(
                    tv.context,
                    FontRequest(
                        "com.google.android.gms.fonts",
                        "com.google.android.gms",
                        effectiveFamily,
                        R.array.com_google_android_gms_fonts_certs
                    ),
                    FontCallback(tv),
                    android.os.Handler(android.os.Looper.getMainLooper())
                )
            } catch (_: Exception) { /* GMS unavailable or content provider error — system default kept */ }
        }
    }

    // setPadding takes raw pixels, so these are 3 px or 14 px, not dp. The same value is used for
    // top and bottom.
    private fun compactVertPadding(): Int = if (PreferenceManager.getCompactBubbles()) 3 else 14

    // A null attachmentId is passed to MediaAuth.fileUrl as an empty string.
    private fun mediaUrl(msg: Message): String =
        MediaAuth.fileUrl(msg.attachmentId ?: "")

    // Replaces file emojis garbled by decoding UTF-8 as Windows-1252 with "[file]"
    // and strips U+FFFD replacement characters. Display-only.
    private fun scrubMojibake(s: String): String {
        // The two exact sequences are replaced first, then the regex catches other sequences with
        // the same prefix followed by any one character, and lastly every U+FFFD is removed.
        if (s.isEmpty()) return s
        return s.replace("\u00f0\u0178\u201c\u017d", "[file]")
            .replace("\u00f0\u0178\u201c\u017e", "[file]")
            .replace(Regex("\u00f0\u0178[\u201c\u201d\"]."), "[file]")
            .replace("\ufffd", "")
    }

    // Renders a "> quote\n\nreply" payload as a small lead-in above the full body.
    // Returns the message text to show below it; with no "> " prefix the payload
    // is a plain message, so the quote row stays hidden.
    private fun bindReplyQuote(quoteView: TextView, msg: Message): String {
        val raw = scrubMojibake(msg.encryptedPayload)
        // A quote needs both the "> " prefix and a blank-line separator. Without the prefix, sep
        // is -1 and the whole payload is the body.
        val sep = if (raw.startsWith("> ")) raw.indexOf("\n\n") else -1
        if (sep <= 0) {
            quoteView.visibility = View.GONE
            // The click listener is cleared as well as hidden, so a reused row cannot jump to the
            // message it showed before.
            quoteView.setOnClickListener(null)
            return raw
        }
        // Unwrap the blockquote
        val quoteText = raw.substring(0, sep).removePrefix("> ").replace("\n> ", "\n")
        quoteView.text = quoteText
        quoteView.visibility = View.VISIBLE
        // Tapping the lead-in jumps to the original message in the chat
        quoteView.setOnClickListener { onReplyJump(msg) }
        return raw.substring(sep + 2)
    }

    // The order of the checks matters. System messages win over everything, call records are
    // checked before audio, and audio before other attachments. Within each pair the sent variant
    // is tested first. An attachment with MIME "audio/ogg" and isSent true becomes
    // VIEW_AUDIO_SENT.
    override fun getItemViewType(position: Int): Int {
        val msg = getItem(position)
        val mime = msg.attachmentMime ?: ""
        return when {
            isSystemMessage(msg)                           -> VIEW_SYSTEM
            msg.isAttachment && mime == MIME_CALL && msg.isSent -> VIEW_CALL_SENT
            msg.isAttachment && mime == MIME_CALL          -> VIEW_CALL_RECEIVED
            msg.isAttachment && mime.startsWith("audio/") && msg.isSent -> VIEW_AUDIO_SENT
            msg.isAttachment && mime.startsWith("audio/")  -> VIEW_AUDIO_RECEIVED
            msg.isAttachment && msg.isSent                 -> VIEW_ATTACHMENT_SENT
            msg.isAttachment                               -> VIEW_ATTACHMENT_RECEIVED
            msg.isSent                                     -> VIEW_SENT
            else                                           -> VIEW_RECEIVED
        }
    }

    private fun isSystemMessage(msg: Message): Boolean {
        // The whole payload is parsed as JSON on every call. A payload that is not a JSON object
        // throws and counts as a normal message.
        return try { JSONObject(msg.encryptedPayload).has("_sys") } catch (_: Exception) { false }
    }

    // System rows are plain TextViews built in code and styled in SystemVH's init. Every other
    // type inflates its own binding, and an unknown type falls back to the sent-text layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_SENT -> SentVH(ItemMessageSentBinding.inflate(inf, parent, false))
            VIEW_RECEIVED -> ReceivedVH(ItemMessageReceivedBinding.inflate(inf, parent, false))
            VIEW_ATTACHMENT_SENT -> AttachmentSentVH(ItemMessageAttachmentSentBinding.inflate(inf, parent, false))
            VIEW_ATTACHMENT_RECEIVED -> AttachmentReceivedVH(ItemMessageAttachmentReceivedBinding.inflate(inf, parent, false))
            VIEW_AUDIO_SENT -> AudioSentVH(ItemMessageAudioSentBinding.inflate(inf, parent, false))
            VIEW_AUDIO_RECEIVED -> AudioReceivedVH(ItemMessageAudioReceivedBinding.inflate(inf, parent, false))
            VIEW_CALL_SENT -> CallSentVH(ItemMessageCallSentBinding.inflate(inf, parent, false))
            VIEW_CALL_RECEIVED -> CallReceivedVH(ItemMessageCallReceivedBinding.inflate(inf, parent, false))
            VIEW_SYSTEM -> SystemVH(TextView(parent.context))
            else -> SentVH(ItemMessageSentBinding.inflate(inf, parent, false))
        }
    }

    // Each holder class has its own bind. Since onCreateViewHolder creates only these nine
    // classes, every holder matches one branch.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = getItem(position)
        when (holder) {
            is SystemVH               -> holder.bind(msg)
            is SentVH                   -> holder.bind(msg)
            is ReceivedVH               -> holder.bind(msg)
            is AttachmentSentVH         -> holder.bind(msg)
            is AttachmentReceivedVH     -> holder.bind(msg)
            is AudioSentVH              -> holder.bind(msg)
            is AudioReceivedVH          -> holder.bind(msg)
            is CallSentVH               -> holder.bind(msg)
            is CallReceivedVH           -> holder.bind(msg)
        }
    }

    // Audio holders leave AudioPlayerManager's listener list here, so a recycled row does not keep
    // reacting to playback of the message it used to show.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is AudioSentVH     -> holder.unbind()
            is AudioReceivedVH -> holder.unbind()
        }
        super.onViewRecycled(holder)
    }

    // 125 seconds gives "2m 5s" and 45 gives "45s". The minutes part is left out only when it is
    // 0.
    private fun formatDuration(secs: Int): String {
        val m = secs / 60; val s = secs % 60
        return if (m > 0) "${m}m ${s}s" else "${s}s"
    }

    // Checks run in order, so a MIME containing "zip" or "rar" gets the archive icon before the
    // package-archive test. "application/vnd.android.package-archive" matches neither and reaches
    // the phone icon.
    private fun emojiForMime(mime: String?): String = when {
        mime == null                      -> "📎"
        mime.startsWith("image/")         -> "🖼"
        mime.startsWith("video/")         -> "🎬"
        mime.startsWith("audio/")         -> "🎵"
        mime == "application/pdf"         -> "📄"
        mime.startsWith("text/")          -> "📝"
        mime.contains("zip") ||
        mime.contains("rar")              -> "📦"
        mime.contains("apk") ||
        mime.contains("android.package-archive") -> "📱"
        else                              -> "📎"
    }

    inner class SentVH(val binding: ItemMessageSentBinding) : RecyclerView.ViewHolder(binding.root) {
        private var linkJob: Job? = null
        fun bind(msg: Message) {
            // Cancels the preview fetch started for this row's previous message, so its result
            // cannot fill this message's card.
            linkJob?.cancel(); linkJob = null
            binding.root.setOnLongClickListener { onLongPress(msg); true }
            // The long-press handler is also set on the text view, since it handles its own
            // touches once it has a movement method.
            binding.tvMessageText.setOnLongClickListener { onLongPress(msg); true }
            binding.root.setPadding(binding.root.paddingLeft, compactVertPadding(),
                binding.root.paddingRight, compactVertPadding())
            applyFont(binding.tvMessageText)
            applyFontSize(binding.tvMessageText)
            // Rows are reused, so the text color is set again on each bind. Without an override,
            // it falls back to the theme's primary text color.
            binding.tvMessageText.setTextColor(messageTextColor ?: binding.root.context.getColor(R.color.color_text_primary))
            if (msg.isDeleted) {
                binding.tvReplyQuote.visibility = View.GONE
                binding.tvMessageText.text  = "Message deleted"
                binding.tvMessageText.alpha = 0.45f
                // Deleted messages drop link handling and the preview. linkJob stays null because
                // nothing was started.
                binding.tvMessageText.movementMethod = null
                binding.layoutLinkPreview.visibility = View.GONE
            } else {
                binding.tvMessageText.alpha = 1f
                // The quote row is filled first, and only the remaining body is shown, linkified
                // and checked for a URL.
                val body = bindReplyQuote(binding.tvReplyQuote, msg)
                binding.tvMessageText.text = body
                linkJob = applyLinksAndPreview(
                    body,
                    binding.tvMessageText,
                    binding.layoutLinkPreview,
                    binding.ivLinkPreviewImage,
                    binding.tvLinkDomain,
                    binding.tvLinkTitle,
                    binding.tvLinkDescription
                )
            }
            binding.tvTimestamp.text = formatTimestamp(msg.timestamp)
            bindOutgoingTicks(binding.tvDeliveryStatus, msg)
            // Assigning null also clears a tint left over from the row's previous message.
            binding.bubbleSent.backgroundTintList = sentBubbleTint(msg)
        }
    }

    // LinkMovementMethod that swallows the release of a long press, so long-pressing
    // a link doesn't also open it.
    private inner class SafeLinkMovementMethod : LinkMovementMethod() {
        /**
         * Time of the current gesture's ACTION_DOWN, or 0 when no press is being tracked.
         */
        private var downTime = 0L
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downTime = event.downTime
                MotionEvent.ACTION_UP -> {
                    val held = event.eventTime - downTime
                    // If the long-press timeout is 500 ms, a press held 620 ms is consumed here,
                    // so LinkMovementMethod never clicks the span. A press held 200 ms passes to
                    // super and opens the link. A missing down (downTime 0) also passes through.
                    if (downTime != 0L && held >= android.view.ViewConfiguration.getLongPressTimeout()) {
                        android.text.Selection.removeSelection(buffer)
                        downTime = 0L
                        return true
                    }
                    downTime = 0L
                }
                // A cancelled gesture resets tracking, so the next ACTION_UP is not measured from
                // a stale press.
                MotionEvent.ACTION_CANCEL -> downTime = 0L
            }
            return super.onTouchEvent(widget, buffer, event)
        }
    }

    inner class ReceivedVH(val binding: ItemMessageReceivedBinding) : RecyclerView.ViewHolder(binding.root) {
        private var linkJob: Job? = null
        fun bind(msg: Message) {
            linkJob?.cancel(); linkJob = null
            binding.root.setOnLongClickListener { onLongPress(msg); true }
            binding.tvMessageText.setOnLongClickListener { onLongPress(msg); true }
            binding.root.setPadding(binding.root.paddingLeft, compactVertPadding(),
                binding.root.paddingRight, compactVertPadding())
            applyFont(binding.tvMessageText)
            applyFontSize(binding.tvMessageText)
            // The sender's name appears only in group chats. It is hidden otherwise, so reused
            // rows don't keep a name.
            if (isGroupChat) {
                binding.tvSenderName.visibility = View.VISIBLE
                binding.tvSenderName.text = msg.fromUser
            } else {
                binding.tvSenderName.visibility = View.GONE
            }
            binding.tvMessageText.setTextColor(messageTextColor ?: binding.root.context.getColor(R.color.color_text_primary))
            if (msg.isDeleted) {
                binding.tvReplyQuote.visibility = View.GONE
                binding.tvMessageText.text  = "Message deleted"
                binding.tvMessageText.alpha = 0.45f
                binding.tvMessageText.movementMethod = null
                binding.layoutLinkPreview.visibility = View.GONE
                binding.btnApkDownload.visibility = View.GONE
                // The listener is cleared as well as the button hidden, so a reused row cannot
                // start an APK download for another message.
                binding.btnApkDownload.setOnClickListener(null)
            } else {
                binding.tvMessageText.alpha = 1f
                val body = bindReplyQuote(binding.tvReplyQuote, msg)
                val isApkNotice = isApkUpdateNotice(msg)
                // The visible text has the download markup removed, but isApkUpdateNotice checks
                // the raw payload.
                val display = if (isApkNotice) stripApkDownloadMarkup(body) else body
                if (isApkNotice) {
                    binding.btnApkDownload.visibility = View.VISIBLE
                    binding.btnApkDownload.setOnClickListener { onApkDownload(msg) }
                } else {
                    binding.btnApkDownload.visibility = View.GONE
                    binding.btnApkDownload.setOnClickListener(null)
                }
                binding.tvMessageText.text = display
                // Update notices skip link handling and the preview, so the button is their only
                // action. linkJob is already cancelled at the top of bind.
                if (isApkNotice) {
                    binding.layoutLinkPreview.visibility = View.GONE
                    binding.tvMessageText.movementMethod = null
                    linkJob = null
                } else {
                    linkJob = applyLinksAndPreview(
                        display,
                        binding.tvMessageText,
                        binding.layoutLinkPreview,
                        binding.ivLinkPreviewImage,
                        binding.tvLinkDomain,
                        binding.tvLinkTitle,
                        binding.tvLinkDescription
                    )
                }
            }
            binding.tvTimestamp.text = formatTimestamp(msg.timestamp)
            // A null tint restores the default received bubble.
            binding.bubbleReceived.backgroundTintList = receivedBubbleTint(msg)
        }
    }

    inner class SystemVH(private val tv: TextView) : RecyclerView.ViewHolder(tv) {
        init {
            // Built once per holder. The padding is in raw pixels, and the textSize setter takes
            // sp.
            tv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tv.gravity = android.view.Gravity.CENTER
            tv.setPadding(0, 12, 0, 12)
            tv.textSize = 12f
            tv.setTextColor(0xFF888888.toInt())
        }
        fun bind(msg: Message) {
            // Shows the "_sys" value as the whole row text. optString turns non-string values into
            // text, and a failed parse leaves an empty row.
            tv.text = try {
                JSONObject(msg.encryptedPayload).optString("_sys", "")
            } catch (_: Exception) { "" }
        }
    }

    // Binds one of three states, deleted, uploading or ready, and returns early from the first
    // two. Each state sets every view it shows or hides, because rows are reused across messages
    // and states.
    inner class AttachmentSentVH(val binding: ItemMessageAttachmentSentBinding) : RecyclerView.ViewHolder(binding.root) {
        private var thumbJob: Job? = null
        fun bind(msg: Message) {
            // Cancels the previous message's video-thumbnail fetch before anything else, so it
            // cannot fill this row's preview.
            thumbJob?.cancel(); thumbJob = null
            binding.root.setOnLongClickListener { onLongPress(msg); true }
            binding.root.setPadding(binding.root.paddingLeft, compactVertPadding(),
                binding.root.paddingRight, compactVertPadding())

            if (msg.isDeleted) {
                binding.frameMediaPreview.visibility = View.GONE
                binding.rowFileInfo.visibility       = View.VISIBLE
                binding.tvFileEmoji.visibility       = View.VISIBLE
                binding.progressUpload.visibility    = View.GONE
                binding.tvFileEmoji.text             = "🗑"
                binding.tvAttachmentName.text        = "Message deleted"
                binding.tvAttachmentName.alpha       = 0.45f
                binding.tvAttachmentSize.text        = ""
                binding.btnDownloadAttachment.visibility = View.GONE
                binding.tvTimestamp.text             = formatTimestamp(msg.timestamp)
                binding.tvDeliveryStatus.text        = ""
                return
            }

            binding.tvAttachmentName.alpha           = 1f
            // Undoes the deleted state's hidden button and faded name when a reused row shows a
            // live attachment.
            binding.btnDownloadAttachment.visibility = View.VISIBLE

            // While uploading, a spinner replaces the file icon and the button's click listener is
            // removed, so a tap does nothing.
            if (msg.isUploading) {
                binding.frameMediaPreview.visibility = View.GONE
                binding.rowFileInfo.visibility       = View.VISIBLE
                binding.tvFileEmoji.visibility       = View.GONE
                binding.progressUpload.visibility    = View.VISIBLE
                binding.tvAttachmentName.text        = msg.attachmentName ?: "Uploading…"
                binding.tvAttachmentSize.text        = "Uploading…"
                binding.btnDownloadAttachment.text   = "Hold to cancel"
                binding.btnDownloadAttachment.setOnClickListener(null)
                binding.tvTimestamp.text             = formatTimestamp(msg.timestamp)
                bindOutgoingTicks(binding.tvDeliveryStatus, msg)
                return
            }

            binding.tvFileEmoji.visibility    = View.VISIBLE
            binding.progressUpload.visibility = View.GONE

            val mime = msg.attachmentMime ?: ""
            val isImage = mime.startsWith("image/")
            val isVideo = mime.startsWith("video/")
            val isMedia = isImage || isVideo

            if (isMedia) {
                binding.frameMediaPreview.visibility = View.VISIBLE
                binding.rowFileInfo.visibility       = View.GONE
                binding.tvPlayOverlay.visibility     = if (isVideo) View.VISIBLE else View.GONE
                if (isImage) {
                    // Images load through Coil with MediaAuth headers and disk caching enabled,
                    // and fade in.
                    binding.ivMediaPreview.load(mediaUrl(msg)) {
                        crossfade(true)
                        diskCachePolicy(CachePolicy.ENABLED)
                        MediaAuth.headers().forEach { (k, v) -> addHeader(k, v) }
                    }
                } else if (isVideo) {
                    // Cancels any Coil request still aimed at this view, so an earlier image load
                    // cannot replace the video thumbnail.
                    CoilUtils.dispose(binding.ivMediaPreview)
                    thumbJob = loadVideoThumbnail(mediaUrl(msg), binding.ivMediaPreview)
                }
                // Tapping an image or video preview goes to onTapMedia. The button below still
                // calls onDownload.
                binding.frameMediaPreview.setOnClickListener { onTapMedia(msg) }
                binding.btnDownloadAttachment.text = if (isImage) "Open" else "Play"
            } else {
                binding.frameMediaPreview.visibility = View.GONE
                binding.rowFileInfo.visibility       = View.VISIBLE
                binding.tvFileEmoji.text             = emojiForMime(mime)
                binding.btnDownloadAttachment.text   = "Download"
            }

            binding.tvAttachmentName.text = msg.attachmentName ?: "File"
            // attachmentSize is shown as a formatted size for files. Call rows read the same field
            // as seconds.
            binding.tvAttachmentSize.text = FileRepository.formatSize(msg.attachmentSize)
            binding.tvTimestamp.text = formatTimestamp(msg.timestamp)
            bindOutgoingTicks(binding.tvDeliveryStatus, msg)

            binding.btnDownloadAttachment.setOnClickListener { onDownload(msg) }
        }
    }

    // The click and seek listeners are set once in init and read msg when they fire, so they
    // always act on the message bound at that moment. msg is null between unbind and the next
    // bind, which turns both into no-ops.
    inner class AudioSentVH(val binding: ItemMessageAudioSentBinding) : RecyclerView.ViewHolder(binding.root), AudioPlayerManager.Listener {
        private var msg: Message? = null
        init {
            binding.btnPlayPause.setOnClickListener { togglePlayback() }
            binding.waveformAudio.setOnSeekStop { frac -> msg?.let { AudioPlayerManager.seekFraction(it.messageId, frac) } }
        }
        fun bind(m: Message) {
            // Removes this holder before adding it again further down, so repeated binds never
            // register it twice.
            AudioPlayerManager.removeListener(this)
            msg = m
            binding.root.setOnLongClickListener { onLongPress(m); true }
            binding.tvTimestamp.text = formatTimestamp(m.timestamp)
            binding.waveformAudio.setSeed(m.messageId)
            if (m.isDeleted) {
                // Deleting a message stops its playback if it is the active clip. The early return
                // also keeps deleted rows off the listener list.
                if (AudioPlayerManager.isActive(m.messageId)) AudioPlayerManager.stopCurrent()
                binding.btnPlayPause.isEnabled        = false
                binding.waveformAudio.isEnabled       = false
                binding.tvAudioDuration.text          = "Deleted"
                binding.tvDeliveryStatus.text         = ""
                binding.waveformAudio.setProgressFraction(0f)
                return
            }
            binding.btnPlayPause.isEnabled  = true
            binding.waveformAudio.isEnabled = true
            bindOutgoingTicks(binding.tvDeliveryStatus, m)
            AudioPlayerManager.addListener(this)
            // Draws the current playback state right away, so a row bound while its clip plays or
            // is paused shows the right icon and position.
            syncPlaybackUI(m.messageId)
        }
        fun unbind() {
            AudioPlayerManager.removeListener(this)
            msg = null
        }
        /**
         * Every registered row gets every progress event, so each filters by its own messageId.
         */
        override fun onProgress(messageId: String, positionMs: Int, durationMs: Int, fraction: Float) {
            val m = msg ?: return
            if (messageId != m.messageId) return
            binding.waveformAudio.setProgressFraction(fraction)
            binding.tvAudioDuration.text = "${AudioPlayerManager.formatMs(positionMs)} / ${AudioPlayerManager.formatMs(durationMs)}"
        }
        override fun onStateChanged(messageId: String, playing: Boolean, paused: Boolean) {
            val m = msg ?: return
            if (messageId != m.messageId) {
                // When another clip changes state and this one is no longer active, the row
                // resets. For example, a clip that was playing goes back to the play icon and 0:00
                // once a different clip starts.
                if (!AudioPlayerManager.isActive(m.messageId)) syncPlaybackUI(m.messageId)
                return
            }
            binding.btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        }
        override fun onCompleted(messageId: String) {
            val m = msg ?: return
            if (messageId != m.messageId) return
            binding.btnPlayPause.setImageResource(R.drawable.ic_play)
            binding.waveformAudio.setProgressFraction(0f)
            binding.tvAudioDuration.text = "0:00"
        }
        private fun syncPlaybackUI(id: String) {
            val playing = AudioPlayerManager.isPlaying(id)
            val paused  = AudioPlayerManager.isPaused(id)
            binding.btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
            // Position is shown only for the active clip. It reads "pos / dur" when a duration is
            // known and just the position while the duration is still 0.
            if (playing || paused) {
                val pos = AudioPlayerManager.positionMs(id)
                val dur = AudioPlayerManager.durationMs(id)
                binding.waveformAudio.setProgressFraction(AudioPlayerManager.progressFraction(id))
                binding.tvAudioDuration.text = if (dur > 0)
                    "${AudioPlayerManager.formatMs(pos)} / ${AudioPlayerManager.formatMs(dur)}"
                else
                    AudioPlayerManager.formatMs(pos)
            } else {
                binding.waveformAudio.setProgressFraction(0f)
                binding.tvAudioDuration.text = "0:00"
            }
        }
        private fun togglePlayback() {
            val m = msg ?: return
            // The UI updates right away after toggling instead of waiting for a listener callback.
            AudioPlayerManager.toggle(m.messageId, mediaUrl(m))
            syncPlaybackUI(m.messageId)
        }
    }

    // Same playback wiring as AudioSentVH, but without delivery ticks, so a deleted row leaves the
    // status untouched.
    inner class AudioReceivedVH(val binding: ItemMessageAudioReceivedBinding) : RecyclerView.ViewHolder(binding.root), AudioPlayerManager.Listener {
        private var msg: Message? = null
        init {
            binding.btnPlayPause.setOnClickListener { togglePlayback() }
            binding.waveformAudio.setOnSeekStop { frac -> msg?.let { AudioPlayerManager.seekFraction(it.messageId, frac) } }
        }
        fun bind(m: Message) {
            AudioPlayerManager.removeListener(this)
            msg = m
            binding.root.setOnLongClickListener { onLongPress(m); true }
            binding.tvTimestamp.text = formatTimestamp(m.timestamp)
            binding.waveformAudio.setSeed(m.messageId)
            if (m.isDeleted) {
                if (AudioPlayerManager.isActive(m.messageId)) AudioPlayerManager.stopCurrent()
                binding.btnPlayPause.isEnabled  = false
                binding.waveformAudio.isEnabled = false
                binding.tvAudioDuration.text    = "Deleted"
                binding.waveformAudio.setProgressFraction(0f)
                return
            }
            binding.btnPlayPause.isEnabled  = true
            binding.waveformAudio.isEnabled = true
            AudioPlayerManager.addListener(this)
            syncPlaybackUI(m.messageId)
        }
        fun unbind() {
            AudioPlayerManager.removeListener(this)
            msg = null
        }
        override fun onProgress(messageId: String, positionMs: Int, durationMs: Int, fraction: Float) {
            val m = msg ?: return
            if (messageId != m.messageId) return
            binding.waveformAudio.setProgressFraction(fraction)
            binding.tvAudioDuration.text = "${AudioPlayerManager.formatMs(positionMs)} / ${AudioPlayerManager.formatMs(durationMs)}"
        }
        override fun onStateChanged(messageId: String, playing: Boolean, paused: Boolean) {
            val m = msg ?: return
            if (messageId != m.messageId) {
                if (!AudioPlayerManager.isActive(m.messageId)) syncPlaybackUI(m.messageId)
                return
            }
            binding.btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        }
        override fun onCompleted(messageId: String) {
            val m = msg ?: return
            if (messageId != m.messageId) return
            binding.btnPlayPause.setImageResource(R.drawable.ic_play)
            binding.waveformAudio.setProgressFraction(0f)
            binding.tvAudioDuration.text = "0:00"
        }
        private fun syncPlaybackUI(id: String) {
            val playing = AudioPlayerManager.isPlaying(id)
            val paused  = AudioPlayerManager.isPaused(id)
            binding.btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
            if (playing || paused) {
                val pos = AudioPlayerManager.positionMs(id)
                val dur = AudioPlayerManager.durationMs(id)
                binding.waveformAudio.setProgressFraction(AudioPlayerManager.progressFraction(id))
                binding.tvAudioDuration.text = if (dur > 0)
                    "${AudioPlayerManager.formatMs(pos)} / ${AudioPlayerManager.formatMs(dur)}"
                else
                    AudioPlayerManager.formatMs(pos)
            } else {
                binding.waveformAudio.setProgressFraction(0f)
                binding.tvAudioDuration.text = "0:00"
            }
        }
        private fun togglePlayback() {
            val m = msg ?: return
            AudioPlayerManager.toggle(m.messageId, mediaUrl(m))
            syncPlaybackUI(m.messageId)
        }
    }

    // A missing direction counts as an outgoing call. "missed" gets its own icon and label color,
    // "rejected" only changes the label, and any other value reads "Voice call". Call back targets
    // toUser, the other party on a sent record.
    inner class CallSentVH(val binding: ItemMessageCallSentBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(msg: Message) {
            val direction = msg.attachmentName ?: "outgoing"
            val duration  = msg.attachmentSize.toInt()
            val isMissed  = direction == "missed"
            binding.ivCallIcon.setColorFilter(if (isMissed) 0xFFCC3333.toInt() else 0xFFC9A84C.toInt())
            binding.tvCallLabel.text = when (direction) {
                "missed"   -> "Missed call"
                "rejected" -> "Call declined"
                else       -> "Voice call"
            }
            binding.tvCallLabel.setTextColor(if (isMissed) 0xFFCC3333.toInt() else 0xFFFFC107.toInt())
            // Duration is in seconds, and 0 or less hides it. 125 becomes "2m 5s".
            binding.tvCallDuration.text = if (duration > 0) formatDuration(duration) else ""
            binding.tvTimestamp.text = formatTimestamp(msg.timestamp)
            bindOutgoingTicks(binding.tvDeliveryStatus, msg)
            binding.btnCallBack.setOnClickListener { onCallBack(msg.toUser) }
        }
    }

    // Same as CallSentVH, except a missing direction counts as incoming, there are no delivery
    // ticks, and call back targets fromUser, the sender of the received record.
    inner class CallReceivedVH(val binding: ItemMessageCallReceivedBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(msg: Message) {
            val direction = msg.attachmentName ?: "incoming"
            val duration  = msg.attachmentSize.toInt()
            val isMissed  = direction == "missed"
            binding.ivCallIcon.setColorFilter(if (isMissed) 0xFFCC3333.toInt() else 0xFFC9A84C.toInt())
            binding.tvCallLabel.text = when (direction) {
                "missed"   -> "Missed call"
                "rejected" -> "Call declined"
                else       -> "Voice call"
            }
            binding.tvCallLabel.setTextColor(if (isMissed) 0xFFCC3333.toInt() else 0xFFFFC107.toInt())
            binding.tvCallDuration.text = if (duration > 0) formatDuration(duration) else ""
            binding.tvTimestamp.text = formatTimestamp(msg.timestamp)
            binding.btnCallBack.setOnClickListener { onCallBack(msg.fromUser) }
        }
    }

    // Same states as AttachmentSentVH minus uploading and delivery ticks. The deleted state sets
    // the trash icon text but leaves the icon's visibility as it is.
    inner class AttachmentReceivedVH(val binding: ItemMessageAttachmentReceivedBinding) : RecyclerView.ViewHolder(binding.root) {
        private var thumbJob: Job? = null
        fun bind(msg: Message) {
            thumbJob?.cancel(); thumbJob = null
            binding.root.setOnLongClickListener { onLongPress(msg); true }
            binding.root.setPadding(binding.root.paddingLeft, compactVertPadding(),
                binding.root.paddingRight, compactVertPadding())

            if (msg.isDeleted) {
                binding.frameMediaPreview.visibility = View.GONE
                binding.rowFileInfo.visibility       = View.VISIBLE
                binding.tvFileEmoji.text             = "🗑"
                binding.tvAttachmentName.text        = "Message deleted"
                binding.tvAttachmentName.alpha       = 0.45f
                binding.tvAttachmentSize.text        = ""
                binding.btnDownloadAttachment.visibility = View.GONE
                binding.tvTimestamp.text             = formatTimestamp(msg.timestamp)
                return
            }

            binding.tvAttachmentName.alpha           = 1f
            binding.btnDownloadAttachment.visibility = View.VISIBLE

            val mime    = msg.attachmentMime ?: ""
            val isImage = mime.startsWith("image/")
            val isVideo = mime.startsWith("video/")
            val isMedia = isImage || isVideo

            if (isMedia) {
                binding.frameMediaPreview.visibility = View.VISIBLE
                binding.rowFileInfo.visibility       = View.GONE
                binding.tvPlayOverlay.visibility     = if (isVideo) View.VISIBLE else View.GONE
                if (isImage) {
                    binding.ivMediaPreview.load(mediaUrl(msg)) {
                        crossfade(true)
                        diskCachePolicy(CachePolicy.ENABLED)
                        MediaAuth.headers().forEach { (k, v) -> addHeader(k, v) }
                    }
                } else if (isVideo) {
                    CoilUtils.dispose(binding.ivMediaPreview)
                    thumbJob = loadVideoThumbnail(mediaUrl(msg), binding.ivMediaPreview)
                }
                binding.frameMediaPreview.setOnClickListener { onTapMedia(msg) }
                binding.btnDownloadAttachment.text = if (isImage) "Open" else "Play"
            } else {
                binding.frameMediaPreview.visibility = View.GONE
                binding.rowFileInfo.visibility       = View.VISIBLE
                binding.tvFileEmoji.text             = emojiForMime(mime)
                binding.btnDownloadAttachment.text   = "Download"
            }

            binding.tvAttachmentName.text  = msg.attachmentName ?: "File"
            binding.tvAttachmentSize.text  = FileRepository.formatSize(msg.attachmentSize)
            binding.tvTimestamp.text       = formatTimestamp(msg.timestamp)
            binding.btnDownloadAttachment.setOnClickListener { onDownload(msg) }
        }
    }
}
