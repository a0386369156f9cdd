package app.installation;

// Registration states of an installation entry.
public enum RegistrationStatus {
    ATTEMPT_MIGRATION
}
