/*
 * Declares a message-bus topic whose listeners are told, by root path string, when a local scan is
 * approved.
 */
package io.brilavio.services.scanning

import com.intellij.util.messages.Topic

interface LocalScanApprovalListener {
    fun scanApproved(root: String)

    companion object {
        val TOPIC: Topic<LocalScanApprovalListener> = Topic.create(
            "Dependency Radar local scan approval",
            LocalScanApprovalListener::class.java
        )
    }
}
