// Stand-in for the licence library's BuildStatus (jetbrains.ring.license, not fetched): only the values this project names.
package jetbrains.ring.license

enum class BuildStatus {
    EAP,
    BETA,
    RELEASE_CANDIDATE,
    RELEASE
}
