// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): how an action toolbar lays out its buttons. Written from the plug-in's calls.
package com.intellij.openapi.actionSystem.toolbarLayout

import java.awt.Container
import java.awt.LayoutManager
import javax.swing.BoxLayout

/** Lays out a toolbar's buttons. */
fun interface ToolbarLayoutStrategy {
    fun createLayout(toolbar: Container, horizontal: Boolean): LayoutManager

    companion object {
        /** All buttons in one row (or one column for a vertical toolbar), never wrapped. */
        @JvmField
        val NOWRAP_STRATEGY: ToolbarLayoutStrategy = ToolbarLayoutStrategy { toolbar, horizontal ->
            BoxLayout(toolbar, if (horizontal) BoxLayout.X_AXIS else BoxLayout.Y_AXIS)
        }
    }
}
