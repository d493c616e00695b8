<p>Hello ${user.visibleName},</p>
<p>Welcome to <a href="${service.homeUrl}">${service.name}</a>. Your login is ${user.login}.</p>
<p>Please verify your email address: <a href="${verificationUrl}">${verificationUrl}</a></p>
