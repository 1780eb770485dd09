// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBTextArea, a plain JTextArea. Written from the plug-in's calls.
package com.intellij.ui.components

import javax.swing.JTextArea

class JBTextArea(text: String?) : JTextArea(text)
