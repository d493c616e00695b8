/*
 * Marker type with no members, used where an SSH public key is typed.
 */
package jetbrains.jetpass.api.authority

interface SshPublicKey
