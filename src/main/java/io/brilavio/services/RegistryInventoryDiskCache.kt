/*
 * Persists READY registry inventories as JSON files named by the SHA-256 hex of their key. On
 * load, an entry is returned only after its schema, age, version syntax and dist-tag targets are
 * checked, and any entry that fails is deleted. Saves write a temp file and move it into place,
 * then record its time and size in an in-memory map and trim the oldest entries until both the
 * count and byte limits hold. That map is filled from the directory on the first save. Every
 * public method is synchronized, and I/O or security errors give null or no effect.
 */
package io.brilavio.services

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.model.RegistryLoadState
import io.brilavio.services.actions.PublicationVersionTemplate
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Durable disk cache of ready npm registry version inventories. */
class RegistryInventoryDiskCache(
    private val directory: Path,
    private val capacity: Int = 4_096,
    private val maxBytes: Long = 64L * 1024L * 1024L,
) {
    private val mapper = ObjectMapper()
    /**
     * Tracks each cached file with the time used for trimming and its byte size; only save and
     * remove change it after indexing.
     */
    private val files = mutableMapOf<Path, FileInfo>()
    private var indexed = false

    @Synchronized
    fun load(
        key: String,
        now: Long,
        ttl: Long,
        allowExpired: Boolean = false,
    ): Stored? = io(null) {
        val file = path(key)
        if (!Files.isRegularFile(file)) return null
        val size = Files.size(file)
        // Empty files and files over MAX_ENTRY_BYTES (2 MiB) are deleted without being parsed.
        if (size !in 1..MAX_ENTRY_BYTES) {
            remove(key)
            return null
        }
        val root = mapper.readTree(Files.readAllBytes(file)) ?: return null
        val savedAt = root.path("savedAt").takeIf { it.isIntegralNumber }?.asLong()
        // A savedAt later than now is rejected as well. With ttl 60000 and savedAt 1000, a now of
        // 61000 gives an age of 60000, which counts as expired unless allowExpired is set.
        if (root.path("schema").asInt() != 1 || savedAt == null || now < savedAt ||
            (!allowExpired && now - savedAt >= ttl)
        ) {
            remove(key)
            return null
        }
        val versionNodes = root.path("versions")
        val tagNodes = root.path("dist-tags")
        if (!versionNodes.isArray || !tagNodes.isObject) {
            remove(key)
            return null
        }
        if (versionNodes.any { !it.isTextual || !PublicationVersionTemplate.isValid(it.asText()) }) {
            remove(key)
            return null
        }
        val versions = versionNodes.map { it.asText() }
        val knownVersions = versions.toHashSet()
        // Every dist-tag must name one of the stored versions, so callers never get a tag that
        // points at a version absent from the list.
        if (tagNodes.any { !it.isTextual || it.asText() !in knownVersions }) {
            remove(key)
            return null
        }
        val tags = tagNodes.fields().asSequence().associate { it.key to it.value.asText() }
        // An etag that fails validEtag is dropped, but the entry is still returned.
        val etag = root.path("etag").takeIf { it.isTextual }?.asText()?.takeIf(RegistryHttpClient::validEtag)
        Stored(savedAt, NpmRegistryVersionsService.Inventory(RegistryLoadState.READY, versions, tags, etag = etag))
    }

    @Synchronized
    fun save(key: String, time: Long, value: NpmRegistryVersionsService.Inventory) {
        io(Unit) {
            if (value.state != RegistryLoadState.READY) return
            val bytes = mapper.writeValueAsBytes(
                mapOf(
                    "schema" to 1,
                    "savedAt" to time,
                    "versions" to value.versions,
                    "dist-tags" to value.distTags,
                    "etag" to value.etag,
                ),
            )
            // An oversized entry also deletes any older copy, so stale data for this key is not
            // served later.
            if (bytes.size > MAX_ENTRY_BYTES || bytes.size > maxBytes) {
                remove(key)
                return
            }
            Files.createDirectories(directory)
            // Indexing comes before the map is updated, so files already in the directory count
            // toward the limits in trim.
            index()
            val target = path(key)
            val temporary = Files.createTempFile(directory, "inventory-", ".tmp")
            try {
                Files.write(temporary, bytes)
                try {
                    // The move replaces the target in one step where possible, so load never reads
                    // a half-written file; otherwise the code falls back to a plain replacing
                    // move.
                    Files.move(
                        temporary,
                        target,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
                }
                files[target] = FileInfo(time, bytes.size.toLong())
                trim()
            } finally {
                // After a successful move the temp file is gone and this does nothing; after a
                // failure it removes the leftover.
                Files.deleteIfExists(temporary)
            }
        }
    }

    @Synchronized
    fun remove(key: String) {
        io(Unit) {
            val file = path(key)
            Files.deleteIfExists(file)
            files.remove(file)
        }
    }

    private fun index() {
        if (indexed) return
        Files.list(directory).use { stream ->
            stream.filter { it.fileName.toString().matches(Regex("[a-f0-9]{64}\\.json")) && Files.isRegularFile(it) }
                .forEach { files[it] = FileInfo(Files.getLastModifiedTime(it).toMillis(), Files.size(it)) }
        }
        indexed = true
    }

    private fun trim() {
        var total = files.values.sumOf { it.size }
        if (files.size <= capacity && total <= maxBytes) return
        // The code iterates over a sorted copy, so removing entries from files does not disturb
        // the loop. With capacity 2 and three entries, only the one with the smallest time is
        // deleted.
        val oldest = files.entries.sortedBy { it.value.time }.iterator()
        while (files.size > capacity || total > maxBytes) {
            val entry = oldest.next()
            Files.deleteIfExists(entry.key)
            files.remove(entry.key)
            total -= entry.value.size
        }
    }

    /**
     * Hashing turns any key into a fixed 64-character hex name, which matches the pattern that
     * index accepts.
     */
    private fun path(key: String) = directory.resolve(
        "${MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }}.json",
    )

    /**
     * Because this is inline, a return inside work exits the calling method directly, as load's
     * early returns do.
     */
    private inline fun <T> io(onError: T, work: () -> T): T = try {
        work()
    } catch (_: IOException) {
        onError
    } catch (_: SecurityException) {
        onError
    }

    data class Stored(val time: Long, val value: NpmRegistryVersionsService.Inventory)

    private data class FileInfo(val time: Long, val size: Long)

    companion object {
        private const val MAX_ENTRY_BYTES = 2L * 1024 * 1024
    }
}
