/*
 * Fetches package metadata from an npm-style registry and turns it into an inventory, using a
 * fallback when the registry cannot give a usable answer. loadWithFallback calls load, which sends
 * a conditional GET and streams the body through BoundedBody to cap its size. load then handles
 * 304, status codes, gzip and parsing. A null from load selects the fallback, while unavailable
 * reports a retryable failure instead. The HttpClient is built lazily on first request, and close
 * shuts it down only if it was built.
 */
package io.brilavio.services

import io.brilavio.model.RegistryLoadState

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.Flow
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.zip.GZIPInputStream

import javax.net.ssl.SSLException

/**
 * timeout bounds both each request and the wait on its future; maxBytes caps the raw body and also
 * the decompressed body.
 */
class RegistryHttpClient(private val timeout: Duration = Duration.ofSeconds(30), private val maxBytes: Int = 32 * 1024 * 1024) : AutoCloseable {
  /**
   * Redirects are never followed, so 3xx responses reach the status check in load and yield null.
   */
  private val client = lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build() }

  fun loadWithFallback(
    settings: RegistryHttpSettings?,
    name: String,
    previous: NpmRegistryVersionsService.Inventory?,
    fallback: () -> NpmRegistryVersionsService.Inventory
  ): NpmRegistryVersionsService.Inventory = settings?.let { load(it, name, previous) } ?: fallback()

  private fun load(settings: RegistryHttpSettings, name: String, previous: NpmRegistryVersionsService.Inventory?): NpmRegistryVersionsService.Inventory? {
    // URLEncoder encodes spaces as "+", which is wrong in a path, so they become %20; a scoped
    // name like "@a/b" becomes "%40a%2Fb", a single path segment.
    val encoded = URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
    val base = settings.registry.toASCIIString().trimEnd('/')
    val builder = HttpRequest.newBuilder(URI("$base/$encoded")).timeout(timeout)
      .header("Accept", "application/vnd.npm.install-v1+json; q=1.0, application/json; q=0.8")
      .header("Accept-Encoding", "gzip")
      .header("Cache-Control", "no-cache")
    settings.authorization?.let { builder.header("Authorization", it) }
    // A stored ETag is only sent when it passes validEtag, so an invalid one causes an
    // unconditional fetch.
    previous?.etag?.takeIf(::validEtag)?.let { builder.header("If-None-Match", it) }
    val future = client.value.sendAsync(builder.GET().build()) { BoundedBody(maxBytes) }
    val response = try {
      future.get(timeout.toMillis(), TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
      future.cancel(true); throw e
    } catch (e: TimeoutException) {
      future.cancel(true); return unavailable()
    } catch (e: ExecutionException) {
      // TLS failures yield null so the caller's fallback is used
      return if (generateSequence(e.cause) { it.cause }.any { it is SSLException }) null else unavailable()
    }
    if (response.statusCode() == 304) {
      // A 304 is usable only with a READY previous inventory holding a valid ETag; otherwise null
      // selects the fallback. A new ETag header replaces the old one if it is valid.
      return previous?.takeIf { it.state == RegistryLoadState.READY && validEtag(it.etag.orEmpty()) }
        ?.let { ready -> ready.copy(etag = response.headers().firstValue("ETag").filter(::validEtag).orElse(ready.etag)) }
    }
    // Auth, not-found and content-negotiation failures return null for the fallback, not a retry
    // message.
    if (response.statusCode() in 300..399 || response.statusCode() in setOf(401, 403, 404, 406, 407, 415)) return null
    if (response.statusCode() != 200) return unavailable()
    val body = try {
      response.headers().firstValue("Content-Encoding").orElse("").lowercase().let { encoding ->
        when (encoding) {
          "", "identity" -> response.body()
          "gzip" -> GZIPInputStream(response.body().inputStream()).use { it.readNBytes(maxBytes + 1) }
          else -> return null
        }
      }
    } catch (e: IOException) {
      return null
    }
    if (body.size > maxBytes) return unavailable()
    val inventory = NpmRegistryVersionsService.parse(0, body.toString(Charsets.UTF_8))
    // Any parse result that is not READY falls back rather than being reported.
    if (inventory.state != RegistryLoadState.READY) return null
    return inventory.copy(etag = response.headers().firstValue("ETag").orElse(null)?.takeIf(::validEtag))
  }

  override fun close() {
    if (client.isInitialized()) client.value.shutdownNow()
  }

  // Collects the response body and fails once it grows past the limit
  private class BoundedBody(private val limit: Int) : HttpResponse.BodySubscriber<ByteArray> {
    private val result = CompletableFuture<ByteArray>(); private val bytes = ByteArrayOutputStream(); private var subscription: Flow.Subscription? = null
    override fun getBody(): CompletionStage<ByteArray> = result
    override fun onSubscribe(value: Flow.Subscription) { subscription = value; value.request(1) }
    override fun onNext(items: MutableList<ByteBuffer>) {
      for (buffer in items) {
        // Compares the buffer with the space left rather than summing, so with limit 10 and 8
        // bytes held, a 3-byte buffer fails.
        if (buffer.remaining() > limit - bytes.size()) {
          subscription?.cancel(); result.completeExceptionally(IOException("Registry metadata exceeds size limit")); return
        }
        bytes.write(ByteArray(buffer.remaining()).also(buffer::get))
      }
      // Only one batch is requested at a time, and only after the previous one is stored.
      subscription?.request(1)
    }
    override fun onError(error: Throwable) { result.completeExceptionally(error) }
    override fun onComplete() { result.complete(bytes.toByteArray()) }
  }

  companion object {
    private fun unavailable() = NpmRegistryVersionsService.Inventory(RegistryLoadState.UNKNOWN, diagnostic = "Registry unavailable or rate limited. Retry later.")
    /**
     * Allows 1 to 1024 printable ASCII characters, keeping control characters out of request
     * headers.
     */
    internal fun validEtag(value: String) = value.length in 1..1024 && value.all { it.code in 32..126 }
  }
}
