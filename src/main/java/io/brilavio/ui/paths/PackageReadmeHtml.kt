/*
 * Turns GitHub-flavoured markdown into HTML that keeps only an allowed set of tags and attributes,
 * ready for display. The markdown is parsed and rendered to HTML, and then each image source is
 * rewritten against the readme's base URI or swapped for its alt text. The result is passed
 * through a jsoup safelist and parsed again. Styling hooks are added only after cleaning, so the
 * safelist cannot strip them.
 */
package io.brilavio.ui.paths

import io.brilavio.services.PackageReadme
import java.net.URI
import java.nio.file.Path
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.jsoup.Jsoup
import org.jsoup.nodes.TextNode
import org.jsoup.safety.Safelist

internal object PackageReadmeHtml {
    fun render(content: PackageReadme.Content): String = render(content.markdown, content.baseUri)

    fun render(markdown: String, baseUri: String? = null): String {
        val flavour = GFMFlavourDescriptor()
        val document = MarkdownParserCompatibility.parse(flavour, markdown)
        val renderedHtml = HtmlGenerator(markdown, document, flavour).generateHtml()

        val parsed = Jsoup.parseBodyFragment(renderedHtml)
        parsed.select("img").forEach { image ->
            val source = imageSource(image.attr("src"), baseUri)
            // An image with no usable source becomes its alt text, so the reader still sees its
            // label instead of a broken image.
            if (source == null) image.replaceWith(TextNode(image.attr("alt"))) else image.attr("src", source)
        }

        val safelist = Safelist.basic()
            .addTags("h1", "h2", "h3", "h4", "h5", "h6", "table", "thead", "tbody", "tr", "td", "th", "hr", "del", "img")
            .addAttributes(":all", "id")
            // Allow in-page fragment links.
            .addProtocols("a", "href", "#")
            .preserveRelativeLinks(true)
            .addAttributes("img", "src", "alt", "title", "width", "height")
            .addProtocols("img", "src", "http", "https", "file")

        // Decoration happens on this second parse because classes and table attributes added
        // before cleaning would be dropped by the safelist.
        val safe = Jsoup.parseBodyFragment(Jsoup.clean(parsed.body().html(), safelist))
        safe.select("pre").forEach { pre -> pre.wrap("<div class='readme-code-block'></div>") }
        safe.select("table").forEach { table ->
            table.addClass("readme-table").attr("border", "0").attr("cellspacing", "0").attr("cellpadding", "7")
            table.select("td, th").addClass("readme-cell")
        }
        return safe.body().html()
    }

    /**
     * Any exception, such as a malformed URI or a missing file in toRealPath, turns into null
     * through runCatching. The bare return null leaves imageSource directly.
     */
    private fun imageSource(source: String, baseUri: String?): String? = runCatching {
        if (source.isBlank()) return null
        val rawUri = URI(source.trim())
        val baseFileUri = baseUri?.let(::URI)
        val uri = when {
            rawUri.isAbsolute -> rawUri
            rawUri.rawAuthority != null -> URI("https:$rawUri")
            else -> baseFileUri?.resolve(rawUri) ?: return null
        }
        when (uri.scheme?.lowercase()) {
            "http", "https" -> if (uri.host == null) {
                null
            } else if (uri.host.equals("github.com", ignoreCase = true) && uri.rawPath.contains("/blob/")) {
                // Point GitHub blob pages at the raw file content.
                "https://raw.githubusercontent.com/" + uri.rawPath.trimStart('/').replaceFirst("/blob/", "/")
            } else {
                uri.toASCIIString()
            }
            "file" -> {
                // Only relative sources resolved against a file base reach this branch; an
                // absolute file URI written in the markdown yields null.
                if (rawUri.isAbsolute || baseFileUri?.scheme != "file") return null
                // Only local files inside the readme's directory are allowed.
                val directory = Path.of(baseFileUri).toRealPath().parent
                // toRealPath resolves .. and symlinks before the prefix check, so a path like
                // ../../x that escapes the directory fails startsWith.
                val file = Path.of(uri).toRealPath()
                file.takeIf { it.startsWith(directory) }?.toUri()?.toASCIIString()
            }
            else -> null
        }
    }.getOrNull()
}
