<p>This is a test email from <a href="${service.homeUrl}">${service.name}</a>. Email notifications work.</p>
