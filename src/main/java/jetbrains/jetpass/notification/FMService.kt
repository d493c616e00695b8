package jetbrains.jetpass.notification

/**
 * The service a notification is sent on behalf of.
 */
class FMService(val name: String, val homeUrl: String, val icon: FMIcon?)
