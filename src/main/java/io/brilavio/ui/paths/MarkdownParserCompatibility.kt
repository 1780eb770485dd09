/*
 * Parses markdown into an AST using a parser whose cancellation checks go through ProgressManager,
 * calling the tree builder through a Method resolved once.
 */
package io.brilavio.ui.paths

import com.intellij.openapi.progress.ProgressManager
import org.intellij.markdown.ExperimentalApi
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.MarkdownFlavourDescriptor
import org.intellij.markdown.parser.CancellationToken
import org.intellij.markdown.parser.MarkdownParser
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Calls buildMarkdownTreeFromString whether the parser declares it with a CharSequence or a String parameter.
 */
internal object MarkdownParserCompatibility {
    /**
     * Resolved when the object first initializes. If neither signature exists, the second
     * NoSuchMethodException propagates and initialization fails.
     */
    private val buildTree: Method = try {
        MarkdownParser::class.java.getMethod(
            "buildMarkdownTreeFromString",
            CharSequence::class.java,
        )
    } catch (e: NoSuchMethodException) {
        MarkdownParser::class.java.getMethod(
            "buildMarkdownTreeFromString",
            String::class.java,
        )
    }

    @OptIn(ExperimentalApi::class)
    fun parse(flavour: MarkdownFlavourDescriptor, markdown: String): ASTNode {
        val parser = MarkdownParser(
            flavour,
            true,
            object : CancellationToken {
                override fun checkCancelled() = ProgressManager.checkCanceled()
            },
        )
        // Unwraps the reflection wrapper so callers see the parser's own exception, such as a
        // ProcessCanceledException raised by checkCanceled.
        return try {
            buildTree.invoke(parser, markdown) as ASTNode
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }
    }
}
