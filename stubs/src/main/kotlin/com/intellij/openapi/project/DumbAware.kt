// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): dumb-aware marker and action. Written from the plug-in's calls.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

/** Marks parts that work while the IDE indexes; the stand-in never indexes, so it only marks. */
interface DumbAware

abstract class DumbAwareAction(text: String?, description: String?, icon: Icon?) :
    AnAction(text, description, icon), DumbAware {
    constructor() : this(null, null, null)
    constructor(text: String?) : this(text, null, null)
}
