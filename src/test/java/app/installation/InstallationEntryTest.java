package app.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class InstallationEntryTest {
    final InstallationEntry entry = new InstallationEntry("fid-1", c_2.ATTEMPT_MIGRATION, "auth", "refresh",
            0x100000005L, 1700000000L, null);

    @Test
    public void builderRebuildsAnEqualEntry() {
        InstallationEntry copy = entry.toBuilder().f();
        assertEquals(entry, copy);
        assertEquals(entry.hashCode(), copy.hashCode());
        assertEquals(entry.toString(), copy.toString());
    }

    @Test
    public void entriesDifferingOnlyInFisErrorAreNotEqual() {
        j.k4_2 builder = entry.toBuilder();
        builder.g = "failed";
        InstallationEntry withError = builder.f();
        assertNotEquals(entry, withError);
        assertNotEquals(withError, entry);
    }
}
