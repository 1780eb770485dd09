// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): LafManagerListener, told on the application's
// message bus when the look and feel (the theme) changes. Swing's look-and-feel switch is published on TOPIC.
// Written from the plug-in's calls.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import javax.swing.UIManager

fun interface LafManagerListener {
    fun lookAndFeelChanged()

    companion object {
        @JvmField
        val TOPIC: Topic<LafManagerListener> = Topic.create("LookAndFeel", LafManagerListener::class.java)

        init {
            UIManager.addPropertyChangeListener { event ->
                if (event.propertyName == "lookAndFeel") {
                    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).lookAndFeelChanged()
                }
            }
        }
    }
}
