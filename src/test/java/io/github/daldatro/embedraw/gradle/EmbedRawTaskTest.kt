/*
 * Runs the embedRaw task's actions directly on ProjectBuilder projects in a temp folder and
 * inspects what it writes under build/embedRaw: the blob, the JSON index and the linked object
 * file. Each project names the task's ldExecutable, pairing an x86-64 or arm64 linker with the
 * target.
 */
package io.github.daldatro.embedraw.gradle

import groovy.json.JsonSlurper
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.gradle.api.Project
import org.junit.jupiter.api.io.TempDir

class EmbedRawTaskTest {
    @TempDir
    lateinit var projectDir: File

    /** The plugin's project, linking by default with an x86-64 ld that x86 and Arm hosts both have. */
    private fun project(ldExecutable: String = "x86_64-linux-gnu-ld"): Project = embedRawProject(projectDir).also {
        (it.tasks.getByName("embedRaw") as EmbedRawTask).ldExecutable.set(ldExecutable)
    }

    @Test
    fun `embedRaw packs the included files in sorted order into the blob, the index and the object file`() {
        val resources = File(projectDir, "res")
        File(resources, "b.txt").apply { parentFile.mkdirs() }.writeText("bee")
        File(resources, "a/nested.txt").apply { parentFile.mkdirs() }.writeText("nested!")
        File(resources, "skip.tmp").writeText("SKIPPED")
        val project = project()
        project.extensions.configure(EmbedRawExtension::class.java) {
            sourceDirectory.set(resources)
            exclude.set(listOf("**/*.tmp"))
        }
        project.execute("embedRaw")

        val output = project.layout.buildDirectory.dir("embedRaw").get().asFile
        val index = """{"files":{"a/nested.txt":[0,7],"b.txt":[7,3]}}"""
        // The four-byte length prefix holds this 46-byte index in its last byte, so its first
        // three bytes are zero here.
        val blob = byteArrayOf(0, 0, 0, index.length.toByte()) + index.encodeToByteArray() + "nested!bee".encodeToByteArray()
        assertContentEquals(blob, File(output, "embed.bin").readBytes())
        assertEquals(JsonSlurper().parseText(index), JsonSlurper().parse(File(output, "embed.json")))
        // The symbol's name stands in the object file's string table.
        assertContains(File(output, "embed.o").readText(Charsets.ISO_8859_1), "_binary_embed_bin_start")
    }

    @Test
    fun `embedRaw makes an arm64 object file for an arm64 target`() {
        File(projectDir, "src/main/resources/a.txt").apply { parentFile.mkdirs() }.writeText("a")
        val project = project(ldExecutable = "aarch64-linux-gnu-ld")
        project.extensions.getByType(EmbedRawExtension::class.java).targetName.set("linuxArm64")
        project.execute("embedRaw")

        // The ELF header's e_machine, at byte 18, is 183 (EM_AARCH64) in little-endian order.
        val header = project.layout.buildDirectory.file("embedRaw/embed.o").get().asFile.readBytes()
        assertContentEquals(byteArrayOf(183.toByte(), 0), header.copyOfRange(18, 20))
    }

    @Test
    fun `embedRaw fails when the source directory does not exist`() {
        val project = project()
        // The default source directory src/main/resources was never created here, and execute
        // calls the action directly, so the IllegalArgumentException arrives without Gradle
        // wrapping it.
        val failure = assertFailsWith<IllegalArgumentException> { project.execute("embedRaw") }
        assertContains(failure.message.orEmpty(), "Embed raw source directory does not exist")
    }
}
