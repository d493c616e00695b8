package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.util.entityType

// Wraps the entities behind a named to-many link as a typed query
private inline fun <reified T : XdEntity> XdEntity.links(linkName: String): XdQuery<T> {
    // The link is looked up by its string name, so a misspelt name is not caught at compile time;
    // T supplies the entity type.
    return AssociationSemantics.getToMany(entity, linkName).asQuery(T::class.java.entityType)
}
