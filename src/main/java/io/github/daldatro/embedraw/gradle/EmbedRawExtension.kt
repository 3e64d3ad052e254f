/*
 * Holds the settings for embedding raw files; Gradle generates the abstract properties, and the
 * plugin sets their defaults and passes them to its tasks.
 */
package io.github.daldatro.embedraw.gradle

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

abstract class EmbedRawExtension {
    abstract val sourceDirectory: DirectoryProperty
    abstract val exclude: ListProperty<String>
    abstract val baseName: Property<String>
    abstract val targetName: Property<String>
    abstract val interopName: Property<String>
}
