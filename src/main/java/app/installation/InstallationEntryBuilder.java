package app.installation;

// Builder of InstallationEntry: its fields in constructor order.
public final class InstallationEntryBuilder {
    public String firebaseInstallationId;
    public RegistrationStatus registrationStatus;
    public String authToken;
    public String refreshToken;
    public long expiresInSecs;
    public long tokenCreationEpochInSecs;
    public String fisError;

    public final void setRegistrationStatus(RegistrationStatus status) {
        this.registrationStatus = status;
    }

    public final InstallationEntry build() {
        return new InstallationEntry(firebaseInstallationId, registrationStatus, authToken, refreshToken,
                expiresInSecs, tokenCreationEpochInSecs, fisError);
    }
}
