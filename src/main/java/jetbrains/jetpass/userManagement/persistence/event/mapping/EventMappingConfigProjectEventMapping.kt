/*
 * Registers the XdProject-to-Project event mapping on a supplied builder: the UUID-object mapping
 * first, then the name and key properties.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

internal object EventMappingConfigProjectEventMapping : (TypeDescriptorBuilder<XdProject, Project>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdProject, Project>) {
        builder.mapUUIDObject()
        // Each map call pairs a persistent property with the API getter for the same value.
        builder.map(XdProject::name, Project::getName)
        builder.map(XdProject::key, Project::getKey)
    }
}
