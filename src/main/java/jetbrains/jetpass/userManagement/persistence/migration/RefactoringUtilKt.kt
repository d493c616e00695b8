@file:JvmName("RefactoringUtilKt")

package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList

fun <XD: XdEntity> doUnit(message: String, query: () -> XdQuery<out XD>, each: (XD) -> Unit) {
    val packSize = RefactoringUtil.DEFAULT_PACK_SIZE
    var processed = 0
    do {
        var time = System.currentTimeMillis();
        // The pack is copied into a list before each runs, so each can delete or change entities
        // without disturbing iteration. query() runs again every round, so each must drop items
        // from its results or the loop never ends.
        val pack = query().take(packSize).toList()
        val inc = pack.size
        if (inc <= 0) return
        pack.forEach(each)
        DnqUtils.getCurrentTransientSession().flush()
        time = System.currentTimeMillis() - time;
        processed += inc
        RefactoringUtil.logger.info {
            message.format(processed, time)
        }
    } while (true)
}
