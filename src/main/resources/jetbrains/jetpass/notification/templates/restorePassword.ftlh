<p>Hello ${user.visibleName},</p>
<p>To set a new password for ${user.login} in <a href="${service.homeUrl}">${service.name}</a>, follow this link: <a href="${restoreUrl}">${restoreUrl}</a></p>
<#if expiresAt??>
<p>The link expires at ${expiresAt}.</p>
</#if>
<p>If you did not ask for it, ignore this email.</p>
