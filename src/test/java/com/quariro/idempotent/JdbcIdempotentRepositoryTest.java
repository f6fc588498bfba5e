/*
 * Checks the JDBC repository's add, contains, confirm and remove results on one H2 database, and
 * that a repository built with the name partner keeps its keys apart from the default one.
 */
package com.quariro.idempotent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;

public class JdbcIdempotentRepositoryTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own database.
     */
    private final EmbeddedDatabase database = WafermapRouteExample.createDatabase();

    @After
    public void shutdown() {
        database.shutdown();
    }

    @Test
    public void addsFindsConfirmsAndRemovesKeysInItsOwnNamespace() {
        JdbcIdempotentRepository repository = new JdbcIdempotentRepository(database);
        JdbcIdempotentRepository partner = new JdbcIdempotentRepository(database, "partner");
        assertTrue(repository.add("S/L1/7"));
        assertTrue(repository.contains("S/L1/7"));
        // Adding a key that is already stored returns false.
        assertFalse(repository.add("S/L1/7"));
        assertFalse(partner.contains("S/L1/7"));

        assertTrue(repository.confirm("S/L1/7"));
        // Confirm returns true only once for an added key, and false for a key never added.
        assertFalse(repository.confirm("S/L1/7"));
        assertFalse(repository.confirm("S/L1/8"));
        // The same key is new to the partner repository.
        assertTrue(partner.add("S/L1/7"));
        assertTrue(partner.confirm("S/L1/7"));

        assertTrue(repository.remove("S/L1/7"));
        assertFalse(repository.contains("S/L1/7"));
        assertFalse(repository.remove("S/L1/7"));
    }
}
