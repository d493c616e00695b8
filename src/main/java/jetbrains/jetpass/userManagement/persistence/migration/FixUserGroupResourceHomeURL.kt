/*
 * Fills in the missing home URL of user-group resources, but only when a UrlDAO bean is available.
 * The first lambda given to RefactoringUtil.doUnit selects user-group resources with a null
 * homeUrl. The second builds each URL from the uuid of the group that owns the resource.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlin.sequences.asIterable

class FixUserGroupResourceHomeURL : MigrationImpl() {
	private val urlDAO: UrlDAO? by bean()

	override fun apply() {
		// The local copy lets the null check smart-cast the delegated property.
		val urlDAO = urlDAO
		if (urlDAO != null) {
			RefactoringUtil.doUnit(
				{
					XdResource.query(
						XdResource::type eq XdBaseUserGroup.RESOURCE_TYPE
								and (XdResource::homeUrl eq null)
					).asSequence().asIterable()
				},
				{ xdResource ->
					XdBaseUserGroup.query(XdBaseUserGroup::resource eq xdResource).firstOrNull()?.let { xdUserGroup ->
						xdResource.homeUrl = urlDAO.getServiceRelativeUserGroupUri(xdUserGroup.uuid)
					}
				}
			)
		}
	}
}
