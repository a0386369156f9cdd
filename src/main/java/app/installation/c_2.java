package app.installation;

// Registration states of an installation entry.
public enum c_2 {
    ATTEMPT_MIGRATION
}
