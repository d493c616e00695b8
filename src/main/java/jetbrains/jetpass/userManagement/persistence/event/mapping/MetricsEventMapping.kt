/*
 * Configures the event type descriptor for metrics entities; when invoked with a builder, it
 * applies only the shared UUID-object mapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.metrics.Metrics
import jetbrains.jetpass.userManagement.persistence.dnq.XdMetrics

object MetricsEventMapping : (TypeDescriptorBuilder<XdMetrics, Metrics>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdMetrics, Metrics>) {
        with(builder) {
            mapUUIDObject()
        }
    }
}
