/*
 * Converts stored SSH public keys whose data starts with "ssh-" into the base64 form that
 * PublicKeyUtil.load yields, running the conversion through RefactoringUtil.doUnit with a progress
 * message. Any exception reaching apply is logged, not propagated.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.ssh.PublicKeyUtil
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import kotlinx.dnq.query.asSequence
import mu.KLogging
import kotlin.sequences.asIterable

class SshPublicKeyDataFormatChange : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {
        try {
            RefactoringUtil.doUnit(
                    {
                        // A null data value counts as not matching, so the !! below only sees
                        // non-null strings.
                        XdSshPublicKey.all().asSequence().filter { it.data?.startsWith("ssh-") ?: false }
                                .asIterable()
                    },
                    {
                        try {
                            val keyData = PublicKeyUtil.load(it.data!!)
                            it.data = keyData.base64
                        } catch (e: Exception) {
                            // Wraps any parse failure as an unchecked exception thrown out of the
                            // lambda.
                            throw RuntimeException(e)
                        }

                    },
                    "Processed %d ssh public keys"
            )
        } catch (e: Exception) {
            logger.error("Can't convert SSH public keys", e)
        }
    }
}
