/*
 * Builds a reader screen for one chapter. The screen is a scrollable column of styled text blocks
 * with inline images, above a fixed navigation area that shows the chapter count and previous,
 * next and next-book buttons. render rebuilds everything only when the work, chapter, revision or
 * display settings change, then scrolls to the requested block and, under touch exploration,
 * focuses it. The restore flag blocks position reports. render sets it, and the scroll listener
 * and each block's focus hook report through onPosition only after two posted callbacks clear it.
 * followSpeech, goTop and goFooter only move scroll or accessibility focus within views already
 * built.
 */
package ru.fenrira.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat

import coil.Coil
import coil.request.ImageRequest

import ru.fenrira.data.OfflineImages
import ru.fenrira.data.ReaderSettings
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.ReadingRules
import ru.fenrira.domain.TextProcessing
import ru.fenrira.domain.Work

class ChapterView(context: Context) : LinearLayout(context) {
    val textScroll = ScrollView(context).apply { isFillViewport = true }
    private val body = LinearLayout(context).apply { orientation = VERTICAL }
    private val navigation = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * One entry per content block in block order, including hidden notes, so a block index from
     * the caller is also a list index; the chapter title is not in this list.
     */
    private val textViews = mutableListOf<TextView>()
    private var footer: View? = null
    /**
     * Signatures of the last rendered content and settings, compared in render to decide whether a
     * rebuild can be skipped.
     */
    private var contentKey = ""
    private var settingsKey = ""
    /**
     * True while a rebuild's scroll and focus are being restored, so that programmatic movement is
     * not reported as the reader's position.
     */
    private var restore = true
    private var onPosition: ((Int) -> Unit)? = null
    fun render(
        content: ReaderContent,
        settings: ReaderSettings,
        block: Int,
        position: (Int) -> Unit,
        listen: (Int) -> Unit,
        previous: (Chapter) -> Unit,
        next: (Chapter) -> Unit,
        nextBook: (Work) -> Unit,
        retry: () -> Unit,
        internalLink: (Int, String) -> Unit = { _,_ -> },
    ) {
        // Stored before the early return so a skipped rebuild still routes reports to the newest
        // callback.
        this.onPosition = position
        val contentSignature = "${content.work.id}:${content.chapter.id}:${content.chapter.revision}"
        val settingsSignature = "${settings.fontSize}:${settings.lineHeight}:${settings.margins}:${settings.theme}"
        val sameContent = contentSignature == contentKey
        // A settings-only change still rebuilds, but sameContent stays true, so the pane title and
        // focus restore below are not repeated.
        if (sameContent && settingsSignature == settingsKey) return
        contentKey = contentSignature; settingsKey = settingsSignature; restore = true
        body.removeAllViews(); textViews.clear(); navigation.removeAllViews()
        val systemDarkTheme = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Example: theme "system" with night mode on gives tone 0xE6, light gray text; any theme
        // other than "dark" or a dark "system" gives 0x1C.
        val tone = if (settings.theme == "dark" || (settings.theme == "system" && systemDarkTheme)) 0xE6 else 0x1C
        val textColor = Color.rgb(tone, tone, tone)
        // The red channel picks the background: 0xE6 is 230, above 128, so the background is dark;
        // 0x1C is 28, so it is light.
        setBackgroundColor(if (Color.red(textColor) > 128) 0xFF151815.toInt() else 0xFFF9FAF5.toInt())
        body.setPadding(dp(settings.margins), dp(16f), dp(settings.margins), dp(32f))
        body.addView(TextView(context).apply { this.text = content.chapter.title; textSize = settings.fontSize + 4; setTextColor(textColor); setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, dp(20f)); ViewCompat.setAccessibilityHeading(this, true) })
        content.blocks.forEachIndexed { index, block ->
            // Reports the block as the reading position when it receives accessibility focus
            val view = object : TextView(context) {
                override fun sendAccessibilityEventUnchecked(event: AccessibilityEvent) {
                    // restoreFocus queues its focus request before the post that clears restore,
                    // so the restored focus event is not reported.
                    if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && !restore) onPosition?.invoke(index)
                    super.sendAccessibilityEventUnchecked(event)
                }
            }
            // Note blocks still go into textViews, only hidden, so indexes stay aligned; the
            // scroll listener skips GONE views.
            if (block.kind == "note") view.visibility = GONE
            view.textSize = settings.fontSize; view.setTextColor(textColor); view.setLineSpacing(0f, settings.lineHeight); view.setPadding(0, 0, 0, dp(14f))
            val parsed = HtmlCompat.fromHtml(block.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            // A mutable copy lets spans be swapped while start and end positions are still read
            // from the unchanged parsed text.
            val clickable = SpannableStringBuilder(parsed)
            // Internal chapter links and footnote anchors are replaced with in-app handlers
            clickable.getSpans(0, parsed.length, URLSpan::class.java).forEach { span ->
                val start = parsed.getSpanStart(span)
                val end = parsed.getSpanEnd(span)
                val id = span.url.substringAfter('#', "")
                val popup = TextProcessing.footnote(content.blocks, id)

                if (span.url.startsWith("fenrira://chapter/")) {
                    // The URL span is removed even when no chapter number parses, leaving that
                    // text unlinked.
                    clickable.removeSpan(span)
                    val internalChapter = span.url
                        .substringAfter("fenrira://chapter/")
                        .substringBefore('#')
                        .toIntOrNull()
                    if (internalChapter != null) {
                        clickable.setSpan(
                            object : ClickableSpan() {
                                override fun onClick(widgetView: View) {
                                    internalLink(internalChapter, id)
                                }
                            },
                            start,
                            end,
                            0
                        )
                    }
                } else if (popup != null && (span.url.startsWith("#") ||
                        span.url.contains("#") && span.url.startsWith("https://author.today"))) {
                    // Fragment links only become footnote popups when TextProcessing.footnote
                    // finds a target; otherwise the URLSpan stays and LinkMovementMethod handles
                    // it as an ordinary link.
                    clickable.removeSpan(span)
                    clickable.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widgetView: View) {
                                FootnoteDialog.show(
                                    view.context,
                                    popup,
                                    widgetView
                                )
                            }
                        },
                        start,
                        end,
                        0
                    )
                }
            }
            // Text blocks fall back to block.text when the parsed HTML is blank; image blocks show
            // only block.text, so their parsed HTML and links are not used.
            view.text = if (block.image == null) {
                if (clickable.toString().isBlank()) block.text ?: clickable else clickable
            } else {
                block.text
            }; view.movementMethod = LinkMovementMethod.getInstance()
            // Any two-character kind starting with "h", such as "h2", is marked as a heading and
            // shown bold.
            if (block.kind.startsWith("h") && block.kind.length == 2) {
                ViewCompat.setAccessibilityHeading(view, true)
                view.setTypeface(view.typeface, Typeface.BOLD)
            }
            // The custom action hands this block's index to listen; returning true marks the
            // action handled.
            ViewCompat.addAccessibilityAction(view, "Слушать отсюда") { _, _ -> listen(index); true }
            textViews += view; body.addView(view)
            block.image?.let { figure ->
                val image = ImageView(context).apply {
                    adjustViewBounds = true
                    // The image is hidden from accessibility, and the text view added just before
                    // it carries the block's text.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                val model = OfflineImages.model(image.context, figure)
                // Loading is asynchronous, so the ImageView is added empty and filled when Coil
                // delivers the image.
                Coil.imageLoader(image.context)
                    .enqueue(ImageRequest.Builder(image.context).data(model).target(image).build())
                body.addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        }
        navigation.setPadding(dp(12f), dp(4f), dp(12f), dp(4f))
        // indexOfFirst returns -1 when the chapter is missing from the list, so the label then
        // shows chapter 0.
        val chapterNumber = content.chapters.indexOfFirst { it.id == content.chapter.id } + 1
        val chapterTitle = TextView(context).apply {
            text = "Глава $chapterNumber из ${content.chapters.size} · Переходы"
            textSize = 14f
            setTextColor(textColor)
            ViewCompat.setAccessibilityHeading(this, true)
        }
        navigation.addView(chapterTitle)
        val buttons = LinearLayout(context).apply { orientation = HORIZONTAL }
        navigation.addView(buttons, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        fun renderButton(label: String, action: () -> Unit) {
            val button = Button(context).apply {
                text = label
                isAllCaps = false
                minHeight = dp(48f)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(textColor)
                backgroundTintList = ColorStateList.valueOf(
                    if (Color.red(textColor) > 128) 0xFF303030.toInt() else 0xFFE8E8E8.toInt()
                )
                setOnClickListener { action() }
            }
            // Zero width with weight 1 makes the buttons share the row equally.
            buttons.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        ReadingRules.previous(content.chapters, content.chapter.id)?.let { chapter ->
            renderButton("Предыдущая глава: ${chapter.title}") { previous(chapter) }
        }
        ReadingRules.next(content.chapters, content.chapter.id)?.let { chapter ->
            renderButton("Следующая глава: ${chapter.title}") { next(chapter) }
        } ?: run {
            // The last-published notice is shown only for works not marked finished.
            if (!content.work.finished) {
                navigation.addView(TextView(context).apply {
                    text = "Это последняя опубликованная глава"
                    setTextColor(textColor)
                })
            }
            content.nextWork?.let { nextWork ->
                renderButton("Следующая книга: ${nextWork.title}") { nextBook(nextWork) }
            }
            content.nextWorkError?.let { error ->
                navigation.addView(TextView(context).apply {
                    text = error
                    setTextColor(textColor)
                })
                renderButton("Повторить загрузку продолжения") { retry() }
            }
        }
        // goFooter focuses the navigation heading, not the buttons.
        footer = chapterTitle
        post {
            // Posted so the new children have a chance to be laid out before their top offsets are
            // read; an out-of-range block scrolls to the top.
            textScroll.scrollTo(0, textViews.getOrNull(block)?.top ?: 0)
            if (!sameContent) ViewCompat.setAccessibilityPaneTitle(this, content.chapter.title)
            // Focus is moved only when the chapter changed, the target is past the first block,
            // and touch exploration is on.
            if (!sameContent && block > 0)
                if (context.getSystemService(AccessibilityManager::class.java).isTouchExplorationEnabled)
                    restoreFocus(textViews.getOrNull(block))
            // Position reports resume only after the restored scroll has settled
            post { restore = false }
        }
    }
    init {
        orientation = VERTICAL
        textScroll.addView(body)
        // Height 0 with weight 1 lets the scroll view take the remaining space, so navigation
        // stays visible below it.
        addView(textScroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(navigation, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        textScroll.setOnScrollChangeListener { _, _, _, _, _ ->
            if (!restore && textViews.isNotEmpty()) {
                // Example: scrollY 500 and block tops 0, 300, 505 and 900 give index 2, the last
                // top within 508; if no block qualifies, -1 is raised to 0.
                val current = textViews.indexOfLast { it.visibility != GONE && it.top <= textScroll.scrollY + 8 }.coerceAtLeast(0)
                onPosition?.invoke(current)
            }
        }
    }
    fun followSpeech(block: Int) {
        val view = textViews.getOrNull(block) ?: return
        // Scrolls only when the block sticks out of the viewport, then aligns its top edge with
        // the top of the view.
        if (view.top < textScroll.scrollY || view.bottom > textScroll.scrollY + textScroll.height) textScroll.smoothScrollTo(0, view.top)
    }
    fun goFooter() { footer?.let { view -> view.post { view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) } } }
    fun goTop() {
        textScroll.scrollTo(0, 0)
        // Child 0 of body is the chapter title heading added first in render.
        body.getChildAt(0)?.let { view ->
            view.post {
                view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            }
        }
    }
    /**
     * Deferred to the target's message queue so the focus action runs after pending layout work.
     */
    private fun restoreFocus(view: View?) { view?.let { target -> target.post { target.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) } } }
    /**
     * The result is truncated to whole pixels; for example, 16 at density 2.75 gives 44.
     */
    private fun dp(value: Float) = (value * resources.displayMetrics.density).toInt()
}
