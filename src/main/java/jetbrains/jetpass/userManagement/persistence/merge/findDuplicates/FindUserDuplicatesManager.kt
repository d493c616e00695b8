/*
 * Spring bean that holds every injected FindUserDuplicatesPlugin as a list.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import javax.inject.Inject

import org.springframework.stereotype.Component

@Component("findUserDuplicatesManager")
class FindUserDuplicatesManager @Inject constructor(val plugins: List<FindUserDuplicatesPlugin>)
