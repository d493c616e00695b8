/*
 * Runs data migrations in order and records each non-repair one by name as an XdDatabaseMigration
 * entity so later runs skip it. applyAll drops unique-property indexes, then reads every
 * migration's applied state in one transaction and logs the list. It then runs each pending or
 * repair migration in its own transaction and aborts the whole run on the first failure. After
 * that it rebuilds the indexes and starts ClearAuthEvents once. reapply deletes a record so the
 * next applyAll runs that migration again.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.initUniqueProperties
import jetbrains.jetpass.userManagement.persistence.removeUniquePropertyIndexes
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import mu.KLogging

class MigrationContainer {

    companion object : KLogging()

    var migrations: List<Migration> = emptyList()

    var pluggedMigrations: List<PluggedMigration> = emptyList()

    // each migration followed by the plugged migrations registered after it
    val allMigrations: Iterable<Migration>
            get() {
                /**
                 * Plugged migrations are looked up by their previousMigration, so one whose
                 * predecessor is not in migrations never appears. With migrations [A, B] and
                 * plugged P after A, the result is A, P, B.
                 */
                val plugged = pluggedMigrations.groupBy { it.previousMigration }
                return migrations.flatMapTo(ArrayList()) { listOf(it) + plugged[it].orEmpty() }
            }

    fun applyAll() {
        val start: Long
        val totalDuration: Long
        var total = 0

        val transientEntityStore = SpringStoreContainer.store

        start = System.currentTimeMillis()
        logger.info { "Migration process begin:" }

        // remove unique property indexes during migrations, they are rebuilt afterwards
        transientEntityStore.removeUniquePropertyIndexes()

        val migrationInfos = legacyTransactional {
            // Applied states are read once, before anything runs. Repair migrations skip the
            // lookup and count as not applied.
            allMigrations.map { MigrationInfo(it, !it.isRepairMigration && isApplied(it.name)) }
        }
        printMigrationInfo(migrationInfos)
        for (migrationInfo in migrationInfos) {
            val migration = migrationInfo.migration
            val isApplied = migrationInfo.isApplied
            val name = migration.name
            // Repair migrations run on every call and are never recorded.
            if (migration.isRepairMigration || !isApplied) {
                try
                {
                    legacyTransactional { txn ->
                        // force upgrade of a read-only transaction
                        RefactoringUtil.forceTxnUpgrade();

                        logger.info("   Migration: $name - started!")
                        val migrationStart = System.currentTimeMillis()
                        migration.apply()
                        if (!migration.isRepairMigration) {
                            // The record is created in the same transaction as the migration's
                            // changes and is flushed with them.
                            saveAsApplied(name)
                        }
                        txn.flush()
                        val duration = System.currentTimeMillis() - migrationStart
                        logger.info("   Migration: $name - applied in ${duration}ms!")
                        // The total includes repair migrations.
                        total++
                    }
                }
                catch (ex: Throwable) {
                    logger.error("   Migration: $name - aborted!", ex)
                    logger.error("All sequential migration abort!")

                    // The thrown exception carries only a message; the cause is in the log above.
                    // Later migrations, the reindex and ClearAuthEvents are all skipped.
                    throw RuntimeException("Fail on jetPass migration! See logs for errors!")
                }
            } else {
                logger.debug("   Migration: $name - Already applied.")
            }
        }
        totalDuration = System.currentTimeMillis() - start
        logger.info("Total migrations applied: $total in ${totalDuration}ms.")

        logger.info { "Start reindex..." }
        val reindexStart = System.currentTimeMillis()
        // The indexes are rebuilt only after every migration succeeded, because any failure throws
        // before this point.
        transientEntityStore.initUniqueProperties()
        val reindexDuration = System.currentTimeMillis() - reindexStart
        logger.info { "Reindex completed in $reindexDuration ms" }

        legacyTransactional {
            val name = ClearAuthEvents::class.java.name
            if (!isApplied(name)) {
                // ClearAuthEvents is recorded only when its callback runs, in a separate
                // transaction.
                ClearAuthEvents.start {
                    legacyTransactional {
                        saveAsApplied(ClearAuthEvents::class.java.name)
                    }
                }
            }
        }
    }

    /**
     * Called both inside applyAll's transactions and on its own, so it opens its own transaction
     * block.
     */
    fun isApplied(migrationName: String): Boolean {
        return legacyTransactional {
            XdDatabaseMigration.query(XdDatabaseMigration::name eq migrationName).isNotEmpty
        }
    }

    /**
     * Does nothing if no record with that name exists.
     */
    fun reapply(migrationName: String) {
        legacyTransactional {
            val jetPassMigration = XdDatabaseMigration.query(XdDatabaseMigration::name eq migrationName).firstOrNull()
            jetPassMigration?.delete()
        }
    }

    /**
     * Needs an open transaction; both callers provide one.
     */
    private fun saveAsApplied(name: String) {
        XdDatabaseMigration.new(name)
    }

    class MigrationInfo(val migration: Migration, val isApplied: Boolean)

    /**
     * Prefixes each name with " R \t" for repair, " A \t" for applied, or a bare tab for pending,
     * and indents plugged migrations by two more spaces.
     */
    private fun printMigrationInfo(migrations: Iterable<MigrationInfo>) {
        val builder = StringBuilder()
        builder.append("List of all available data migrations (R - repair, A - applied, tab - plugin):\n")
        for (migrationInfo in migrations) {
            if (migrationInfo.migration.isRepairMigration) {
                builder.append(" R \t")
            } else if (migrationInfo.isApplied) {
                builder.append(" A \t")
            } else {
                builder.append("\t")
            }
            if (migrationInfo.migration is PluggedMigration) {
                builder.append("  ")
            }
            builder.append(migrationInfo.migration.name).append('\n')
        }
        logger.info(builder.toString())
    }
}
