/*
 * Parses chat text into an AnnotatedString by finding the earliest `**` or backtick marker,
 * emitting the plain run before it, then a bold or monospace run up to the matching closer. Plain
 * and bold runs go through appendLinked, which underlines each URL match and tags it with URL_TAG.
 * Code runs skip link detection. RichChatText caches the result and, on a tap, looks up the
 * URL_TAG annotation at the tapped offset and opens it with an ACTION_VIEW intent.
 */
package com.obdeto.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit

// Renders a small, safe subset of inline markdown — **bold** and `code` — plus
// clickable link detection (http, https, bare www.). Unclosed markers render
// literally. HTML is never interpreted.
private val URL_RE = Regex("(https?://[^\\s<>()\\[\\]{}\"']+|www\\.[^\\s<>()\\[\\]{}\"']+)")
/**
 * The tag written by appendLinked and read back in the click handler; both must use this same
 * value.
 */
private const val URL_TAG = "URL"

fun formatChatText(raw: String, linkColor: Color, codeColor: Color): AnnotatedString {
    return buildAnnotatedString {
        var i = 0
        while (i < raw.length) {
            val bold = raw.indexOf("**", i)
            val code = raw.indexOf('`', i)
            // For "a `b` **c**", bold is 6 and code is 2, so next is 2 and the code branch runs.
            val next = listOf(bold, code).filter { it >= 0 }.minOrNull() ?: -1
            if (next < 0) {
                appendLinked(raw.substring(i), linkColor)
                break
            }
            if (next > i) {
                appendLinked(raw.substring(i, next), linkColor)
            }
            if (next == bold) {
                // The search starts after the opening pair, so "****" gives an empty bold run and
                // resumes at index 4.
                val end = raw.indexOf("**", next + 2)
                if (end >= 0) {
                    withStyleCompat(SpanStyle(fontWeight = FontWeight.Bold)) {
                        appendLinked(raw.substring(next + 2, end), linkColor)
                    }
                    i = end + 2
                } else {
                    // An unclosed marker and everything after it is appended as plain linked text,
                    // so later markers are not parsed.
                    appendLinked(raw.substring(next), linkColor)
                    break
                }
            } else {
                val end = raw.indexOf('`', next + 1)
                if (end >= 0) {
                    withStyleCompat(SpanStyle(color = codeColor, fontFamily = FontFamily.Monospace)) {
                        // Code content is appended as-is, so URLs inside backticks stay
                        // unclickable.
                        append(raw.substring(next + 1, end))
                    }
                    i = end + 1
                } else {
                    appendLinked(raw.substring(next), linkColor)
                    break
                }
            }
        }
    }
}

/**
 * pop(index) unwinds the style stack to the depth returned by pushStyle.
 */
private inline fun AnnotatedString.Builder.withStyleCompat(style: SpanStyle, block: AnnotatedString.Builder.() -> Unit) {
    val index = pushStyle(style)
    block()
    pop(index)
}

private fun AnnotatedString.Builder.appendLinked(text: String, linkColor: Color) {
    var i = 0
    URL_RE.findAll(text).forEach { m ->
        if (m.range.first > i) append(text.substring(i, m.range.first))
        val url = m.value
        val href = if (url.startsWith("www.")) "https://$url" else url
        pushStringAnnotation(URL_TAG, href)
        val index = pushStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        append(url)
        pop(index)
        // Closes the annotation pushed before the style, so the tag covers exactly the appended
        // URL.
        pop()
        // range.last is inclusive, hence the plus one.
        i = m.range.last + 1
    }
    if (i < text.length) append(text.substring(i))
}

/** Renders text with clickable links and basic inline markdown. */
@Composable
fun RichChatText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    accentColor: Color = Jade.xanHi,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val annotated = remember(text, color, accentColor) {
        // accentColor is passed as both the link and code color.
        formatChatText(text, accentColor, accentColor)
    }
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = fontSize),
        onClick = { offset ->
            annotated.getStringAnnotations(tag = URL_TAG, start = offset, end = offset)
                .firstOrNull()?.let { ann ->
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets the launch work when the composition context
                        // is not an Activity.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(ann.item))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
        }
    )
}
