// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): ActiveComponent, a component a popup places in
// its title bar. Written from the plug-in's calls.
package com.intellij.ui

import javax.swing.JComponent

interface ActiveComponent {
    fun getComponent(): JComponent

    abstract class Adapter : ActiveComponent
}
