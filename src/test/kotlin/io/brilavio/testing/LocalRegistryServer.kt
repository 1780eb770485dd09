/*
 * A small npm registry for tests, on 127.0.0.1 and a free port. It serves packuments (GET /<name>,
 * with an ETag and 304 on a matching If-None-Match), accepts `npm publish` (PUT /<name>: the version,
 * its tarball from _attachments and the dist-tags) and serves the tarballs, so the real npm CLI can
 * view, publish to and install from it. Point a project's .npmrc at url.
 */
package io.brilavio.testing

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.HexFormat
import java.util.concurrent.CopyOnWriteArrayList

class LocalRegistryServer : AutoCloseable {
    private val mapper = ObjectMapper()
    private val packuments = mutableMapOf<String, ObjectNode>()
    private val tarballs = mutableMapOf<String, ByteArray>()

    /** Every request as "METHOD /decoded/path status", in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    /** The registry address with a trailing slash, e.g. for `registry=` in .npmrc. */
    val url: String = "http://127.0.0.1:${server.address.port}/"

    /** Writes a project .npmrc naming this registry, with a token for publishing. */
    fun npmrc(): String = "registry=$url\n${url.removePrefix("http:")}:_authToken=test\n"

    /** npmrc() for projects that run npm install: no audit, funding or update-check requests. */
    fun quietNpmrc(): String = npmrc() + "audit=false\nfund=false\nupdate-notifier=false\n"

    /** A package npm may publish here, at dir: package.json ("private": false), index.js and quietNpmrc(). */
    fun publicPackage(dir: Path, name: String, version: String, dependencies: Map<String, String> = emptyMap()): Path =
        TestProjects.write(
            dir,
            "package.json" to TestProjects.packageJson(name, version, dependencies, private = false),
            "index.js" to "module.exports = '$name'\n",
            ".npmrc" to quietNpmrc(),
        )

    /** Adds a version without npm; fields go into its manifest (and readme/repository to the top). */
    fun addVersion(
        name: String,
        version: String,
        tag: String? = "latest",
        fields: Map<String, Any?> = emptyMap(),
        tarball: ByteArray? = null,
    ) {
        val manifest = mapper.valueToTree<ObjectNode>(fields).put("name", name).put("version", version)
        store(name, manifest, tarball, listOfNotNull(tag).associateWith { version }, fields["readme"] as? String)
    }

    @Synchronized
    private fun store(name: String, manifest: ObjectNode, tarball: ByteArray?, tags: Map<String, String>, readme: String?) {
        val version = manifest.path("version").asText()
        val packument = packuments.getOrPut(name) {
            mapper.createObjectNode().put("name", name).also { it.putObject("versions"); it.putObject("dist-tags") }
        }
        if (tarball != null) {
            val path = "/$name/-/${name.substringAfterLast('/')}-$version.tgz"
            tarballs[path] = tarball
            manifest.putObject("dist")
                .put("tarball", url.trimEnd('/') + path)
                .put("shasum", HexFormat.of().formatHex(digest("SHA-1", tarball)))
                .put("integrity", "sha512-" + Base64.getEncoder().encodeToString(digest("SHA-512", tarball)))
        }
        (packument["versions"] as ObjectNode).set<JsonNode>(version, manifest)
        tags.forEach { (tag, target) -> (packument["dist-tags"] as ObjectNode).put(tag, target) }
        readme?.let { packument.put("readme", it) }
        manifest["repository"]?.let { packument.set<JsonNode>("repository", it) }
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val name = path.removePrefix("/")
        val status = when {
            exchange.requestMethod == "PUT" -> publish(exchange, name)
            exchange.requestMethod != "GET" -> send(exchange, 405, null)
            path in tarballs -> send(exchange, 200, tarballs.getValue(path))
            else -> packuments[name]?.let { packument ->
                val body = mapper.writeValueAsBytes(packument)
                val etag = "\"${HexFormat.of().formatHex(digest("SHA-1", body))}\""
                exchange.responseHeaders.add("ETag", etag)
                if (exchange.requestHeaders.getFirst("If-None-Match") == etag) send(exchange, 304, null)
                else send(exchange, 200, body)
            } ?: send(exchange, 404, """{"error":"Not found"}""".toByteArray())
        }
        requests += "${exchange.requestMethod} $path $status"
    }

    /** The npm publish body: one version under versions, its tarball under _attachments. */
    private fun publish(exchange: HttpExchange, name: String): Int {
        val body = mapper.readTree(exchange.requestBody)
        val (version, manifest) = body.path("versions").properties().first()
        if (packuments[name]?.path("versions")?.has(version) == true) {
            return send(exchange, 403, """{"error":"cannot publish over the previously published version $version"}""".toByteArray())
        }
        val tarball = body.path("_attachments").elements().asSequence().firstOrNull()
            ?.path("data")?.asText()?.let(Base64.getDecoder()::decode)
        val tags = body.path("dist-tags").properties().associate { it.key to it.value.asText() }
            // As the npm registry does, a package without a latest tag gets one on publish, whatever the tag.
            .let { if (packuments[name]?.path("dist-tags")?.has("latest") == true) it else mapOf("latest" to version) + it }
        val readme = body.path("readme").textValue() ?: manifest.path("readme").textValue()
        store(name, manifest as ObjectNode, tarball, tags, readme)
        return send(exchange, 201, """{"ok":true}""".toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray?): Int {
        if (body != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        body?.let { exchange.responseBody.write(it) }
        return status
    }

    private fun digest(algorithm: String, bytes: ByteArray) = MessageDigest.getInstance(algorithm).digest(bytes)

    override fun close() = server.stop(0)
}
