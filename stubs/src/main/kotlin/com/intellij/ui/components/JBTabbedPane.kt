// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): JBTabbedPane, a plain JTabbedPane. Written from the plug-in's calls.
package com.intellij.ui.components

import javax.swing.JTabbedPane

class JBTabbedPane : JTabbedPane()
