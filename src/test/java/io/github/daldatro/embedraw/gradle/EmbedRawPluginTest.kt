/*
 * Checks the plugin through embedRawProject, which builds a ProjectBuilder project in the JUnit
 * temp folder and applies the plugin by id. One test reads the extension's conventions and looks
 * for both registered tasks. The next adds Kotlin Multiplatform with a linuxX64 cinterop and
 * executable, then inspects dependsOn once the afterEvaluate hooks have run. The last registers a
 * look-alike cinterop task without Kotlin Multiplatform. Dependencies are compared by task name
 * through dependsOnNames.
 */
package io.github.daldatro.embedraw.gradle

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.junit.jupiter.api.io.TempDir

/** A ProjectBuilder project in [projectDir] with the plugin applied by its id, as a build script would. */
internal fun embedRawProject(projectDir: File): Project = ProjectBuilder.builder().withProjectDir(projectDir).build().also {
    it.pluginManager.apply("io.github.daldatro.embedraw")
}

class EmbedRawPluginTest {
    @TempDir
    lateinit var projectDir: File

    /** Names of the tasks that [this] depends on directly, read from dependsOn. */
    private fun Task.dependsOnNames() = dependsOn.mapNotNull { (it as? TaskProvider<*>)?.name ?: (it as? Task)?.name }

    @Test
    fun `applied by its id, the plugin creates the extension with conventions and registers both tasks`() {
        val project = embedRawProject(projectDir)

        val extension = project.extensions.getByName("embedRaw") as EmbedRawExtension
        // The directory convention resolves against the temp project folder, so the expected path
        // is built from projectDir.
        assertEquals(File(projectDir, "src/main/resources"), extension.sourceDirectory.get().asFile)
        assertEquals(listOf(), extension.exclude.get())
        assertEquals("embed", extension.baseName.get())
        assertEquals("linuxX64", extension.targetName.get())
        assertEquals("embedRaw", extension.interopName.get())
        assertNotNull(project.tasks.findByName("embedRaw"))
        assertNotNull(project.tasks.findByName("generateEmbedRawInterop"))
    }

    @Test
    fun `with Kotlin Multiplatform, cinterop waits for the interop files and executable links for the blob`() {
        val project = embedRawProject(projectDir)
        project.pluginManager.apply("org.jetbrains.kotlin.multiplatform")
        project.extensions.getByType(KotlinMultiplatformExtension::class.java).linuxX64 {
            // The cinterop takes the same name as the interopName convention, so its task becomes
            // cinteropEmbedRawLinuxX64.
            compilations.getByName("main").cinterops.create("embedRaw")
            binaries.executable()
        }
        project.runAfterEvaluate()

        val tasks = project.tasks
        assertContains(tasks.getByName("cinteropEmbedRawLinuxX64").dependsOnNames(), "generateEmbedRawInterop")
        assertContains(tasks.getByName("linkDebugExecutableLinuxX64").dependsOnNames(), "embedRaw")
        assertContains(tasks.getByName("linkReleaseExecutableLinuxX64").dependsOnNames(), "embedRaw")
        // Only the debug and release executable links must wait for the blob; the test link must
        // not.
        assertFalse("embedRaw" in tasks.getByName("linkDebugTestLinuxX64").dependsOnNames())
    }

    @Test
    fun `without Kotlin Multiplatform nothing is hooked`() {
        val project = embedRawProject(projectDir)
        // The task has the cinterop task's exact name, so any hook that matched by name alone
        // would add a dependency here.
        val cinterop = project.tasks.register("cinteropEmbedRawLinuxX64")
        project.runAfterEvaluate()

        assertEquals(listOf(), cinterop.get().dependsOnNames())
    }
}
