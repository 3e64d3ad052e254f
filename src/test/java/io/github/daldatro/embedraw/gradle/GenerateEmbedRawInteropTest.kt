/*
 * Checks that the header, the def and the symbol inside them follow a baseName that is set after
 * the plugin was applied.
 */
package io.github.daldatro.embedraw.gradle

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class GenerateEmbedRawInteropTest {
    @TempDir
    lateinit var projectDir: File

    @Test
    fun `generateEmbedRawInterop writes the header and def under a baseName set after applying`() {
        val project = embedRawProject(projectDir)
        project.extensions.configure(EmbedRawExtension::class.java) {
            baseName.set("my-res")
        }
        project.execute("generateEmbedRawInterop")

        val output = project.layout.buildDirectory.dir("embedRaw").get().asFile
        // The hyphen in my-res becomes an underscore in the symbol name, while the file names keep
        // it.
        assertEquals("extern const unsigned char _binary_my_res_bin_start[];\n", File(output, "my-res.h").readText())
        // compilerOpts adds the output folder itself as an include path, so cinterop can find the
        // header written beside the def.
        assertEquals("headers = my-res.h\ncompilerOpts = -I$output\n", File(output, "my-res.def").readText())
    }
}
