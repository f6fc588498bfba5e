package com.quariro.idempotent;

import java.util.Date;

import javax.sql.DataSource;

import org.apache.camel.spi.IdempotentRepository;
import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Simple Jdbc used for implementing the basic functionality of Idempotent
 * Repositories.
 *
 *
 */
public class JdbcIdempotentRepository implements IdempotentRepository<String> {

    private static final Logger log = Logger.getLogger(JdbcIdempotentRepository.class);

    private final JdbcTemplate jdbcTemplate;
    private final String namespace;

    /**
     * Creates an instance of this class. The namespace will be an empty string.
     *
     * @param datasource
     *            - the datasource to be used for this object
     */
    public JdbcIdempotentRepository(DataSource datasource) {
        // An empty namespace is stored and matched like any other value, so keys are only
        // separated from other namespaces by this string.
        this(datasource, "");
    }

    /**
     * Creates an instance of this class.
     *
     * @param datasource
     *            - the datasource to be used for this object
     * @param namespace
     *            - the namespace
     */
    public JdbcIdempotentRepository(DataSource datasource, String namespace) {
        jdbcTemplate = new JdbcTemplate(datasource);
        this.namespace = namespace;
    }

    /** {@inheritDoc} */
    @Override
    @Profiled(tag = "jdbcIdempotentRepository#add")
    public boolean add(String key) {
        if (log.isDebugEnabled()) {
            log.debug("Adding entry for key '" + key + "'");
        }
        // Checking first avoids a duplicate row, but the check and the insert are not atomic, so a
        // concurrent add of the same key can still insert twice.
        if (contains(key)) {
            log.warn("Entry for key '" + key + "' already exists.");
            return false;
        }

        Date date = new Date();
        // New rows start unconfirmed; confirm later flips the flag.
        String sql = "insert into messages (key, confirmed, namespace, created_on) values (?, false, ?, ?);";
        jdbcTemplate.update(sql, key, namespace, date);

        return true;
    }

    /** {@inheritDoc} */
    @Override
    @Profiled(tag = "jdbcIdempotentRepository#confirm")
    public boolean confirm(String key) {
        if (log.isDebugEnabled()) {
            log.debug("Confirming key '" + key + "'");
        }

        // A key already confirmed in this namespace is not confirmed again.
        int confirmed = jdbcTemplate.queryForInt(
                "select count(*) from messages where confirmed=true and key=? and namespace=?", key, namespace);
        if (confirmed > 0) {
            return false;
        }

        String sql = "update messages set confirmed=true where key=? and namespace=?;";
        // True only when a row for the key in this namespace was confirmed.
        return jdbcTemplate.update(sql, key, namespace) > 0;
    }

    /** {@inheritDoc} */
    @Override
    @Profiled(level = "DEBUG", tag = "jdbcIdempotentRepository#contains")
    public boolean contains(String key) {
        if (log.isDebugEnabled()) {
            log.debug("Verifying if key '" + key + "' is in the db.");
        }

        String sql = "select count(*) from messages where key=? and namespace=?;";
        // Any number of matching rows above zero counts as present.
        boolean exists = jdbcTemplate.queryForInt(sql, key, namespace) > 0;

        if (log.isDebugEnabled()) {
            log.debug("DB contains entry for key '" + key + "': " + exists);
        }

        return exists;
    }

    /** {@inheritDoc} */
    @Override
    @Profiled(tag = "jdbcIdempotentRepository#remove")
    public boolean remove(String key) {
        if (log.isDebugEnabled()) {
            log.info("Removing entry for key '" + key + "'");
        }

        String sql = "delete from messages where key=? and namespace=?;";
        // True only when at least one row in this namespace was deleted.
        return jdbcTemplate.update(sql, key, namespace) > 0;
    }

    /** {@inheritDoc} */
    @Override
    public void start() throws Exception {
    }

    /** {@inheritDoc} */
    @Override
    public void stop() throws Exception {
    }
}
