/*
 * Packs every non-excluded file under a source directory into one binary blob, then has a linker
 * turn that blob into a relocatable object so native code can reach it as a symbol. Files are
 * gathered in a sorted depth-first walk. A JSON index of offset and length per relative path is
 * built in that same order. The blob is written as a length-prefixed index followed by the raw
 * file bytes, and a pretty-printed copy of the index goes to its own file.
 */
package io.github.daldatro.embedraw.gradle

import groovy.json.JsonOutput
import java.io.File
import java.nio.file.Path
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

@CacheableTask
internal abstract class EmbedRawTask : DefaultTask() {
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sourceDirectory: DirectoryProperty

    @get:Input
    abstract val exclude: ListProperty<String>

    @get:Input
    abstract val baseName: Property<String>

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @get:OutputFile
    abstract val indexFile: RegularFileProperty

    @get:OutputFile
    abstract val objectFile: RegularFileProperty

    @get:Input
    abstract val ldExecutable: Property<String>

    @get:Input
    abstract val targetName: Property<String>

    @get:Inject
    abstract val execOperations: ExecOperations

    @TaskAction
    fun embed() {
        val source = sourceDirectory.get().asFile
        require(source.isDirectory) {
            "Embed raw source directory does not exist: $source"
        }
        // Builds the set of files left after the exclude patterns; paths are normalized so they
        // compare equal with those produced by the directory walk below.
        val includedFiles = sourceDirectory.get().asFileTree.matching {
            exclude(exclude.get())
        }.files.map {
            it.toPath().normalize()
        }.toSet()

        val files = collectFiles(source, source, includedFiles)
        var baseOffset = 0L
        val index = LinkedHashMap<String, List<Long>>()
        // Offsets count from the first byte after the index, not from the blob start; for files of
        // 10 and 5 bytes the entries are [0, 10] and [10, 5].
        files.forEach { (relativePath, file) ->
            val length = file.length()
            index[relativePath] = listOf(baseOffset, length)
            baseOffset += length
        }

        val indexJson = JsonOutput.toJson(
            linkedMapOf("files" to index)
        ).encodeToByteArray()
        // Checks that the index length fits the four-byte prefix written below.
        require(indexJson.size.toLong() <= UInt.MAX_VALUE.toLong()) {
            "Embedded resource index is too large"
        }

        // Blob layout: 4-byte big-endian index length, the JSON index, then all file contents in index order.
        val destination = outputFile.get().asFile
        destination.parentFile.mkdirs()
        destination.outputStream().buffered().use { output ->
            output.write(indexJson.size.toBigEndianBytes())
            output.write(indexJson)
            // Contents must be written in exactly the order used to compute the offsets, or every
            // index entry would point at the wrong bytes.
            files.forEach { (_, file) ->
                file.inputStream().use { it.copyTo(output) }
            }
        }

        indexFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(JsonOutput.prettyPrint(JsonOutput.toJson(linkedMapOf("files" to index))))
        }

        objectFile.get().asFile.apply {
            parentFile.mkdirs()
        }.also { objectFile ->
            execOperations.exec {
                // Running in the blob's directory and passing only its file name makes ld derive
                // the _binary_<name>_start symbol from the bare name rather than a path, so the
                // symbol does not depend on the build directory.
                workingDir = destination.parentFile
                commandLine(
                    ldExecutable.get(),
                    "-r",
                    "-b",
                    "binary",
                    "-m",
                    // The emulation sets the object's machine, which must match the Kotlin/Native
                    // target that links it.
                    when (targetName.get()) {
                        "linuxArm64", "androidNativeArm64" -> "aarch64linux"
                        "androidNativeX86" -> "elf_i386"
                        else -> "elf_x86_64"
                    },
                    "-o",
                    objectFile.absolutePath,
                    destination.name
                )
            }
        }
    }

    /**
     * Splits the value into four bytes, most significant first; 300 (0x12C) becomes 00 00 01 2C.
     */
    private fun Int.toBigEndianBytes(): ByteArray = ByteArray(Int.SIZE_BYTES).also {
        it[0] = (this ushr (Int.SIZE_BITS - Byte.SIZE_BITS * 1)).toByte()
        it[1] = (this ushr (Int.SIZE_BITS - Byte.SIZE_BITS * 2)).toByte()
        it[2] = (this ushr (Int.SIZE_BITS - Byte.SIZE_BITS * 3)).toByte()
        it[3] = (this ushr (Int.SIZE_BITS - Byte.SIZE_BITS * 4)).toByte()
    }

    /**
     * Walks depth-first with each directory's entries sorted by name, so the blob order is the
     * same on every run; keeps only regular files in the included set and keys them by a
     * slash-separated path relative to the root.
     */
    private fun collectFiles(root: File, directory: File, includedFiles: Set<Path>): List<Pair<String, File>> {
        val result = ArrayList<Pair<String, File>>()
        // listFiles gives null when the directory cannot be listed, and then nothing is added for
        // it.
        directory.listFiles()
            ?.sortedBy { it.name }
            ?.forEach { file ->
                when {
                    file.isDirectory -> result.addAll(collectFiles(root, file, includedFiles))
                    file.isFile && file.toPath().normalize() in includedFiles -> result.add(
                        root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/') to file
                    )
                }
            }
        return result
    }
}
