/*
 * Generates the C interop inputs that expose the linker-made start symbol of the embedded blob to
 * Kotlin/Native: a header declaring it as a byte array and a def file that points at that header.
 */
package io.github.daldatro.embedraw.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@CacheableTask
internal abstract class GenerateEmbedRawInterop : DefaultTask() {
    @get:Input
    abstract val baseName: Property<String>

    @get:OutputFile
    abstract val interopHeaderFile: RegularFileProperty

    @get:OutputFile
    abstract val interopDefFile: RegularFileProperty

    @TaskAction
    fun generate() {
        // Follows ld's naming for binary input, where characters other than letters, digits and
        // underscore become underscores; baseName "my-res.v1" gives _binary_my_res_v1_bin_start.
        val symbolBase = "_binary_${baseName.get().replace(Regex("[^A-Za-z0-9_]"), "_")}_bin"
        interopHeaderFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText("extern const unsigned char ${symbolBase}_start[];\n")
        }
        interopDefFile.get().asFile.apply {
            parentFile.mkdirs()
            // The header name comes from the def file's own base name and the include path from
            // its directory, so the header must sit beside the def with the same base name.
            writeText("headers = ${nameWithoutExtension}.h\ncompilerOpts = -I${parent}\n")
        }
    }
}
