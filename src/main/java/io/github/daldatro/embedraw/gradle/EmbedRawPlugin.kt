/*
 * Creates the embedRaw extension with defaults and registers two tasks whose inputs are wired
 * lazily from it. One task gets .h and .def paths; the other gets .bin, .json and .o paths. All of
 * these sit under embedRaw in the build directory and are named by baseName. If the Kotlin
 * multiplatform plugin is applied, the matching cinterop task depends on the first task, and the
 * target's link executable tasks depend on the second.
 */
package io.github.daldatro.embedraw.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

@Suppress("unused")
class EmbedRawPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // Users configure this object through the embedRaw block, and the conventions below apply
        // only where they set nothing.
        val extension = project.extensions.create("embedRaw", EmbedRawExtension::class.java)
        extension.apply {
            sourceDirectory.convention(project.layout.projectDirectory.dir("src/main/resources"))
            baseName.convention("embed")
            exclude.convention(listOf())
            targetName.convention("linuxX64")
            interopName.convention("embedRaw")
        }

        val generateInterop = project.tasks.register(
            "generateEmbedRawInterop", GenerateEmbedRawInterop::class.java
        )
        generateInterop.configure {
            baseName.set(extension.baseName)
            // Mapping baseName keeps the path lazy, so baseName "assets" gives embedRaw/assets.h
            // when the value is queried.
            interopHeaderFile.set(
                project.layout.buildDirectory.file(
                    extension.baseName.map { "embedRaw/$it.h" }
                )
            )
            interopDefFile.set(
                project.layout.buildDirectory.file(
                    extension.baseName.map { "embedRaw/$it.def" }
                )
            )
        }

        val embed = project.tasks.register(
            "embedRaw", EmbedRawTask::class.java
        )
        embed.configure {
            sourceDirectory.set(extension.sourceDirectory)
            exclude.set(extension.exclude)
            baseName.set(extension.baseName)
            outputFile.set(
                project.layout.buildDirectory.file(
                    extension.baseName.map { "embedRaw/$it.bin" }
                )
            )
            indexFile.set(
                project.layout.buildDirectory.file(
                    extension.baseName.map { "embedRaw/$it.json" }
                )
            )
            objectFile.set(
                project.layout.buildDirectory.file(
                    extension.baseName.map { "embedRaw/$it.o" }
                )
            )
            // The ld path has no extension property, so it can only be overridden on the task
            // itself.
            ldExecutable.convention("ld")
            targetName.set(extension.targetName)
        }

        // The names are read eagerly with get(), so this waits until the build script has set
        // them.
        project.afterEvaluate {
            if (!project.pluginManager.hasPlugin("org.jetbrains.kotlin.multiplatform")) {
                return@afterEvaluate
            }

            // With the defaults, the matched task name is cinteropEmbedRawLinuxX64.
            val targetName = extension.targetName.get().replaceFirstChar { it.uppercase() }
            val interopName = extension.interopName.get().replaceFirstChar { it.uppercase() }

            project.tasks.matching { it.name == "cinterop$interopName$targetName" }.configureEach {
                dependsOn(generateInterop)
            }

            // A name such as linkDebugExecutableLinuxX64 matches, and configureEach also reaches
            // tasks registered later.
            project.tasks.matching { it.name.startsWith("link") && it.name.endsWith("Executable$targetName") }.configureEach {
                dependsOn(embed)
            }
        }
    }
}
