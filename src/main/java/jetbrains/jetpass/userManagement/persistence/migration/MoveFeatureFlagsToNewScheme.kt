/*
 * Carries the enabled value of each unscoped feature flag from the legacy XdSystemFeature entity
 * with the same key into an XdHubFeature. It then deletes every XdSystemFeature and
 * XdScopedFeature entity. The legacy values are read before the deletes, because after them
 * nothing is left to read.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

class MoveFeatureFlagsToNewScheme : MigrationImpl() {

    override fun apply() {

        // Pairs each unscoped flag with the first legacy entity whose key matches, or with null
        // when there is none. Scoped flags are not carried over.
        val flagsWithLegacy = FeatureFlag.values
                .filter { !it.isScoped }
                .map {
                    it to XdHubFeature.entityStore.queryEngine
                            .query("XdSystemFeature", PropertyEqual("key", it.key))
                            .firstOrNull()
                }

        flagsWithLegacy
                .forEach { (flag, legacyFeature) ->
                    if (legacyFeature != null) {
                        val oldValue = PrimitiveAssociationSemantics.get(legacyFeature, "enabled", Boolean::class.javaObjectType, null)
                        // A null legacy enabled value becomes false. Flags with no legacy entity
                        // get no XdHubFeature created here.
                        XdHubFeature.findOrCreate(flag).enabled = oldValue ?: false
                    }
                }

        // Lets delete all legacy features
        RefactoringUtil.doUnit({
            XdHubFeature.entityStore.queryEngine.queryGetAll("XdSystemFeature")
        }, { EntityOperations.remove(it) }
                , "Deleted %d legacy XdSystemFeature declarations")

        // Scoped legacy features are deleted without moving their values.
        RefactoringUtil.doUnit({
            XdHubFeature.entityStore.queryEngine.queryGetAll("XdScopedFeature")
        }, { EntityOperations.remove(it) }
                , "Deleted %d legacy XdScopedFeature declarations")

    }

}
