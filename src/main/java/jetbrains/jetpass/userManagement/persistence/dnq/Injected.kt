package jetbrains.jetpass.userManagement.persistence.dnq

import kotlin.properties.ReadOnlyProperty

import jetbrains.jetpass.spring.bean

/**
 * The Spring bean named like the delegated property, looked up on each read.
 */
inline fun <reified T> injected(): ReadOnlyProperty<Any?, T> = bean<T>()
