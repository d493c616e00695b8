<p>Hello,</p>
<p>${inviterName} invites you to <a href="${service.homeUrl}">${service.name}</a>.</p>
<p>To accept the invitation, follow this link: <a href="${inviteUrl}">${inviteUrl}</a></p>
