/*
 * Checks that an InstallationEntry survives a round trip through its builder with equals, hashCode
 * and toString unchanged, and that fisError takes part in equality in both directions.
 */
package app.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class InstallationEntryTest {
    /**
     * Every field but fisError is set, so the second test can change fisError alone and see
     * equality break.
     */
    final InstallationEntry entry = new InstallationEntry("fid-1", RegistrationStatus.ATTEMPT_MIGRATION, "auth", "refresh",
            0x100000005L, 1700000000L, null);

    @Test
    public void builderRebuildsAnEqualEntry() {
        InstallationEntry copy = entry.toBuilder().build();
        assertEquals(entry, copy);
        assertEquals(entry.hashCode(), copy.hashCode());
        assertEquals(entry.toString(), copy.toString());
    }

    @Test
    public void entriesDifferingOnlyInFisErrorAreNotEqual() {
        InstallationEntryBuilder builder = entry.toBuilder();
        builder.fisError = "failed";
        InstallationEntry withError = builder.build();
        assertNotEquals(entry, withError);
        assertNotEquals(withError, entry);
    }
}
