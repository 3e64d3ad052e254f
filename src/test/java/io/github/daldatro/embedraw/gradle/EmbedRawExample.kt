// This example stands in for Gradle, which can't be had here: it makes a folder a project with
// Gradle's own ProjectBuilder, applies the folder's build.gradle, runs the afterEvaluate hooks and
// executes the named tasks' actions in the order given. It resolves no task dependencies.
package io.github.daldatro.embedraw.gradle

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Takes a project folder and task names, for example `my-project generateEmbedRawInterop embedRaw`.
 */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "Usage: <project folder> [task ...]" }
    // Gradle's services leave threads running, so the process ends here, failed or not.
    try {
        // The folder is made absolute before ProjectBuilder gets it, so a relative argument
        // resolves against the working directory.
        val project = ProjectBuilder.builder().withProjectDir(File(args[0]).absoluteFile).build()
        project.apply(mapOf("from" to "build.gradle"))
        // The hooks run before any task, so wiring the plugin does in afterEvaluate is in place
        // when the actions run.
        project.runAfterEvaluate()
        // Dependencies are not followed, so a task that reads another's output must be named after
        // it.
        args.drop(1).forEach { project.execute(it) }
    } catch (failure: Exception) {
        failure.printStackTrace()
        exitProcess(1)
    }
    exitProcess(0)
}

/**
 * Runs the afterEvaluate hooks; evaluate() itself needs a Gradle distribution, which is not here.
 */
internal fun Project.runAfterEvaluate() {
    (this as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(this, state)
}

/**
 * Executes the actions of the task named [name], saying which task it runs.
 */
internal fun Project.execute(name: String) {
    val task = tasks.getByName(name)
    println("> Task ${task.path}")
    // An action's failure reaches main's catch and ends the process with status 1.
    task.actions.forEach { it.execute(task) }
}
