// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBScrollPane, a plain JScrollPane. Written from the plug-in's calls.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

class JBScrollPane(view: Component?) : JScrollPane(view)
