package com.ralvavex.app.utils

import android.text.util.Linkify
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Links in message text: turns web addresses into tappable links, finds the first http(s) URL of a
 * message and fetches the page's Open Graph / Twitter / <title> metadata for a preview card.
 */
object LinkPreviewHelper {

    /** Preview metadata of one page; each field is null when the page does not give it. */
    data class PreviewData(
        val title: String?,
        val description: String?,
        val imageUrl: String?,
        val domain: String?
    )

    private val URL_REGEX = Regex("""(?i)\bhttps?://[^\s<>"']+""")

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** Adds URLSpans for the web addresses in the view's text (the text becomes spannable). */
    fun linkifyTextView(tv: TextView) {
        Linkify.addLinks(tv, Linkify.WEB_URLS)
    }

    /** The first http(s) URL in [text] without trailing punctuation, or null when there is none. */
    fun firstUrl(text: String): String? =
        URL_REGEX.find(text)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']')

    /**
     * Downloads the page at [url] on the IO dispatcher and reads its preview metadata. Returns
     * null on a failed request, or when the page has no title, description or image.
     */
    suspend fun fetch(url: String): PreviewData? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build()
            val html = client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
                ?: return@withContext null
            fun meta(prop: String): String? {
                val p = Regex.escape(prop)
                return (Regex("""(?i)<meta[^>]+(?:property|name)=["']$p["'][^>]+content=["']([^"']+)["']""").find(html)
                    ?: Regex("""(?i)<meta[^>]+content=["']([^"']+)["'][^>]+(?:property|name)=["']$p["']""").find(html))
                    ?.groupValues?.get(1)?.trim()
            }
            val data = PreviewData(
                title = meta("og:title") ?: meta("twitter:title")
                    ?: Regex("(?i)<title[^>]*>([^<]+)</title>").find(html)?.groupValues?.get(1)?.trim(),
                description = meta("og:description") ?: meta("twitter:description") ?: meta("description"),
                imageUrl = meta("og:image") ?: meta("twitter:image"),
                domain = try { java.net.URL(url).host.removePrefix("www.") } catch (_: Exception) { null }
            )
            data.takeIf { it.title != null || it.description != null || it.imageUrl != null }
        } catch (_: Exception) { null }
    }
}
