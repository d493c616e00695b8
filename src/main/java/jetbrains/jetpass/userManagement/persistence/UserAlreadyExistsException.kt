package jetbrains.jetpass.userManagement.persistence

/**
 * Thrown when an email address is already owned by another user or user details, on invite and on
 * flush of an email contact.
 */
class UserAlreadyExistsException(email: String) :
    HubConstraintValidationException("user-already-exists", "User with email $email already exists")
