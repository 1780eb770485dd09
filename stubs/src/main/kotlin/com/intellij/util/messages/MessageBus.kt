// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the message bus of the application and of each
// project. A publisher from syncPublisher calls every subscriber of the topic on this bus and on the buses below it
// (the application bus reaches the projects' buses), on the publishing thread. Written from the plug-in's calls.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any> private constructor(private val displayName: String, internal val listenerClass: Class<L>) {
    override fun toString(): String = displayName

    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
    }
}

class MessageBus(private val parent: MessageBus?) : Disposable {
    private class Subscription(val connection: MessageBusConnection, val topic: Topic<*>, val handler: Any)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val children = CopyOnWriteArrayList<MessageBus>()

    init {
        parent?.children?.add(this)
    }

    /** A connection that lives until it is disconnected. */
    fun connect(): MessageBusConnection = MessageBusConnection(this)

    /** A connection that is disconnected when parentDisposable is disposed. */
    fun connect(parentDisposable: Disposable): MessageBusConnection =
        MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val type = topic.listenerClass
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when {
                method.declaringClass == Any::class.java -> objectMethod(proxy, topic, method, args)
                else -> {
                    deliver(topic, method, args ?: emptyArray())
                    defaultValue(method.returnType)
                }
            }
        } as L
    }

    private fun deliver(topic: Topic<*>, method: Method, args: Array<Any?>) {
        val failures = mutableListOf<Throwable>()
        for (handler in handlers(topic)) {
            try {
                method.invoke(handler, *args)
            } catch (error: InvocationTargetException) {
                failures += error.targetException
            }
        }
        failures.firstOrNull()?.let { first ->
            failures.drop(1).forEach(first::addSuppressed)
            throw first
        }
    }

    private fun handlers(topic: Topic<*>): List<Any> =
        subscriptions.filter { it.topic == topic }.map { it.handler } + children.flatMap { it.handlers(topic) }

    internal fun subscribe(connection: MessageBusConnection, topic: Topic<*>, handler: Any) {
        subscriptions += Subscription(connection, topic, handler)
    }

    internal fun disconnect(connection: MessageBusConnection) {
        subscriptions.removeIf { it.connection === connection }
    }

    /** Drops every subscriber and detaches this bus from its parent. */
    override fun dispose() {
        subscriptions.clear()
        parent?.children?.remove(this)
    }

    private fun objectMethod(proxy: Any, topic: Topic<*>, method: Method, args: Array<Any?>?): Any = when (method.name) {
        "equals" -> proxy === args?.firstOrNull()
        "hashCode" -> System.identityHashCode(proxy)
        else -> "Publisher of $topic"
    }

    private fun defaultValue(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        else -> null
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.subscribe(this, topic, handler)
    }

    fun disconnect() {
        bus.disconnect(this)
    }

    override fun dispose() {
        disconnect()
    }
}
