// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBCheckBox, a plain JCheckBox. Written from the plug-in's calls.
package com.intellij.ui.components

import javax.swing.JCheckBox

class JBCheckBox(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)
