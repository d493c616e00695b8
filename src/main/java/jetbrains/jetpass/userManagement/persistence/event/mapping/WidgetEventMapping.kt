/*
 * Event mapping for widgets: it maps the UUID identity, then registers three persistent properties
 * with no API getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget

val widgetEventMapping: TypeDescriptorBuilder<XdWidget, out Widget>.() -> Unit = {
    mapUUIDObject()
    map(XdWidget::applicationName, null)
    map(XdWidget::archive, null)
    map(XdWidget::capability, null)
}
