// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): what the application and each project have in
// common: a message bus, light services made on first request, and a lifetime. Written from the plug-in's calls.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

abstract class ComponentManager(parentBus: MessageBus?) : Disposable {
    val messageBus: MessageBus = MessageBus(parentBus)

    private val job = SupervisorJob()
    private val services = HashMap<Class<*>, Any>()

    @Volatile
    var isDisposed: Boolean = false
        private set

    /**
     * The one instance of serviceClass in this container, made on the first call through its constructor: it may take
     * this container (Project) and a CoroutineScope that is cancelled when the container is disposed. A Disposable
     * service is disposed with the container.
     */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services[serviceClass] ?: createService(serviceClass).also { services[serviceClass] = it })
    }

    private fun <T : Any> createService(serviceClass: Class<T>): T {
        val constructor = serviceClass.declaredConstructors
            .filter { candidate -> candidate.parameterTypes.all { it.isInstance(this) || it == CoroutineScope::class.java } }
            .maxByOrNull(Constructor<*>::getParameterCount)
            ?: error("No constructor of $serviceClass takes only ${javaClass.simpleName} and CoroutineScope")
        constructor.isAccessible = true
        val arguments = constructor.parameterTypes.map { type ->
            if (type == CoroutineScope::class.java) CoroutineScope(SupervisorJob(job) + Dispatchers.Default) else this
        }
        val instance = try {
            constructor.newInstance(*arguments.toTypedArray())
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }
        if (instance is Disposable) Disposer.register(this, instance)
        return serviceClass.cast(instance)
    }

    override fun dispose() {
        isDisposed = true
        job.cancel()
        messageBus.dispose()
    }
}
