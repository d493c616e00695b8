${htmlText?no_esc}
<#if unsubscribeURL??>
<p><a href="${unsubscribeURL}">Unsubscribe</a></p>
</#if>
