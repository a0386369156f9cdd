/*
 * Immutable record of one installation's persisted state: its id, registration status, auth and
 * refresh tokens, token lifetime, token creation time and an error string. The constructor takes
 * every field at once, and toBuilder copies them back out so a changed record can be built from an
 * existing one. equals, hashCode and toString all walk the same seven fields in the same order, so
 * two records with matching values compare equal and hash alike.
 */
package app.installation;

public final class InstallationEntry {
    public static final int unset;
    public final String authToken;
    public final String fisError;
    public final String firebaseInstallationId;
    public final long expiresInSecs;
    public final String refreshToken;
    public final RegistrationStatus registrationStatus;
    public final long tokenCreationEpochInSecs;

    static {
        unset = 0;
        // This entry starts with expiresInSecs and tokenCreationEpochInSecs at zero and status
        // ATTEMPT_MIGRATION.
        InstallationEntryBuilder installationBuilder = new InstallationEntryBuilder();
        installationBuilder.tokenCreationEpochInSecs = 0L;
        installationBuilder.setRegistrationStatus(RegistrationStatus.ATTEMPT_MIGRATION);
        installationBuilder.expiresInSecs = 0L;
        installationBuilder.build();
    }

    /**
     * Stores the seven values as given, with no checks. Any string may be null, but
     * registrationStatus must not be, because equals and hashCode call methods on it directly.
     */
    public InstallationEntry(String firebaseInstallationId, RegistrationStatus registrationStatus, String authToken, String refreshToken, long expiresInSecs, long tokenCreationEpochInSecs, String fisError) {
        this.firebaseInstallationId = firebaseInstallationId;
        this.registrationStatus = registrationStatus;
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.expiresInSecs = expiresInSecs;
        this.tokenCreationEpochInSecs = tokenCreationEpochInSecs;
        this.fisError = fisError;
    }

    /**
     * Copies every field into a fresh builder, so a changed entry can be built while this one
     * stays unchanged.
     */
    public final InstallationEntryBuilder toBuilder() {
        InstallationEntryBuilder installationBuilder = new InstallationEntryBuilder();
        installationBuilder.firebaseInstallationId = this.firebaseInstallationId;
        installationBuilder.registrationStatus = this.registrationStatus;
        installationBuilder.authToken = this.authToken;
        installationBuilder.refreshToken = this.refreshToken;
        installationBuilder.expiresInSecs = this.expiresInSecs;
        installationBuilder.tokenCreationEpochInSecs = this.tokenCreationEpochInSecs;
        installationBuilder.fisError = this.fisError;
        return installationBuilder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof InstallationEntry) {
            InstallationEntry installationEntry = (InstallationEntry) obj;
            String installationId = this.firebaseInstallationId;
            if ((installationId == null ? installationEntry.firebaseInstallationId == null : installationId.equals(installationEntry.firebaseInstallationId)) && this.registrationStatus.equals(installationEntry.registrationStatus)) {
                String token = this.authToken;
                if (token == null ? installationEntry.authToken == null : token.equals(installationEntry.authToken)) {
                    String refresh = this.refreshToken;
                    if (refresh == null ? installationEntry.refreshToken == null : refresh.equals(installationEntry.refreshToken)) {
                        if (this.expiresInSecs == installationEntry.expiresInSecs && this.tokenCreationEpochInSecs == installationEntry.tokenCreationEpochInSecs) {
                            String error = this.fisError;
                            String otherError = installationEntry.fisError;
                            if (error == null) {
                                if (otherError == null) {
                                    return true;
                                }
                            } else if (error.equals(otherError)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        String installationId = this.firebaseInstallationId;
        int fisErrorHash = 0;
        int statusHash = ((((installationId == null ? 0 : installationId.hashCode()) ^ 1000003) * 1000003) ^ this.registrationStatus.hashCode()) * 1000003;
        String token = this.authToken;
        int authTokenHash = (statusHash ^ (token == null ? 0 : token.hashCode())) * 1000003;
        String refresh = this.refreshToken;
        int refreshTokenHash = refresh == null ? 0 : refresh.hashCode();
        long expires = this.expiresInSecs;
        int combined = (((((authTokenHash ^ refreshTokenHash) * 1000003) ^ ((int) (expires ^ (expires >>> 32)))) * 1000003) ^ ((int) (this.tokenCreationEpochInSecs ^ (this.tokenCreationEpochInSecs >>> 32)))) * 1000003;
        String error = this.fisError;
        if (error != null) {
            fisErrorHash = error.hashCode();
        }
        return combined ^ fisErrorHash;
    }

    @Override
    public final String toString() {
        String installationId = this.firebaseInstallationId;
        String status = String.valueOf(this.registrationStatus);
        String token = this.authToken;
        String refresh = this.refreshToken;
        long expires = this.expiresInSecs;
        long created = this.tokenCreationEpochInSecs;
        String error = this.fisError;
        StringBuilder sb = new StringBuilder();
        sb.append("PersistedInstallationEntry{firebaseInstallationId=");
        sb.append(installationId);
        sb.append(", registrationStatus=");
        sb.append(status);
        sb.append(", authToken=");
        sb.append(token);
        sb.append(", refreshToken=");
        sb.append(refresh);
        sb.append(", expiresInSecs=");
        sb.append(expires);
        sb.append(", tokenCreationEpochInSecs=");
        sb.append(created);
        sb.append(", fisError=");
        sb.append(error);
        sb.append("}");
        return sb.toString();
    }
}
