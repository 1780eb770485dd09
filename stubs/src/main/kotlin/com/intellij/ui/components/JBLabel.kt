// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBLabel, a plain JLabel. Written from the plug-in's calls.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel

open class JBLabel : JLabel {
    constructor() : super()
    constructor(text: String) : super(text)
    constructor(icon: Icon?) : super(icon)
}
