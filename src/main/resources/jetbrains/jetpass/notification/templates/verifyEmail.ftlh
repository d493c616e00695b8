<p>Hello ${user.visibleName},</p>
<p>Please verify your email address ${user.email} in <a href="${service.homeUrl}">${service.name}</a>: <a href="${verificationUrl}">${verificationUrl}</a></p>
