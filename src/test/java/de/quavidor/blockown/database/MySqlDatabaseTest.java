/*
 * Integration tests of MySqlDatabase against a live server, reusing the static fixtures and the
 * own helper of SqliteDatabaseTest. The settings are resolved once when the class loads. Before
 * each test both tables are emptied through a freshly opened instance, so every test starts from
 * zero rows. Row counts run directly on a database's connection to show what reached the server.
 * Calls to getOwner on newly opened instances show what a restart would see.
 */
package de.quavidor.blockown.database;

import de.quavidor.blockown.OwnedBlock;
import de.quavidor.blockown.OwnedEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static de.quavidor.blockown.database.SqliteDatabaseTest.OUTPUT;
import static de.quavidor.blockown.database.SqliteDatabaseTest.alice;
import static de.quavidor.blockown.database.SqliteDatabaseTest.block;
import static de.quavidor.blockown.database.SqliteDatabaseTest.bob;
import static de.quavidor.blockown.database.SqliteDatabaseTest.entity;
import static de.quavidor.blockown.database.SqliteDatabaseTest.own;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Runs against the MySQL or MariaDB server named by the system properties mysql.host, mysql.port,
 * mysql.database, mysql.user and mysql.password (or MYSQL_HOST, ... in the environment).
 */
class MySqlDatabaseTest {

    /**
     * Without a property or environment variable, the defaults are localhost, port 3306, database
     * test, user root and an empty password.
     */
    private static final String HOST = setting("host", "localhost");
    /**
     * A port that is not a number makes class initialization fail, so every test errors.
     */
    private static final int PORT = Integer.parseInt(setting("port", "3306"));
    private static final String DATABASE = setting("database", "test");
    private static final String USER = setting("user", "root");
    private static final String PASSWORD = setting("password", "");

    @TempDir
    File folder;

    private static String setting(String name, String fallback) {
        // The system property wins over the environment. For example, the name port reads
        // mysql.port, then MYSQL_PORT, and falls back only when both are absent.
        String value = System.getProperty("mysql." + name, System.getenv("MYSQL_" + name.toUpperCase()));
        return value == null ? fallback : value;
    }

    private MySqlDatabase open() throws Exception {
        return new MySqlDatabase(OUTPUT, folder, HOST, PORT, DATABASE, USER, PASSWORD);
    }

    private int rows(MySqlDatabase database, String table) throws SQLException {
        try (Statement statement = database.connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @BeforeEach
    void cleanTables() throws Exception {
        // Relies on opening to create the tables, so the DELETE statements do not fail on a fresh
        // database.
        try (Statement statement = open().connection.createStatement()) {
            statement.executeUpdate("DELETE FROM block_table");
            statement.executeUpdate("DELETE FROM entity_table");
        }
    }

    @Test
    void openWithPasswordCreatesTablesAndWrongPasswordFails() throws Exception {
        assertEquals(0, rows(open(), "block_table") + rows(open(), "entity_table"));
        // Appending a suffix makes the password wrong, and the constructor must throw SQLException
        // rather than only log it.
        assertThrows(SQLException.class,
                () -> new MySqlDatabase(OUTPUT, folder, HOST, PORT, DATABASE, USER, PASSWORD + "-wrong"));
    }

    @Test
    void openWithoutPasswordUsesTheUserAlone() throws Exception {
        // Skips rather than fails when a password is set, since the account would then refuse this
        // constructor without a password.
        assumeTrue(PASSWORD.isEmpty(), "the account has a password");
        MySqlDatabase database = new MySqlDatabase(OUTPUT, folder, HOST, PORT, DATABASE, USER);
        assertTrue(database.getOwner(block).isNobody());
    }

    @Test
    void ownReplaceUnownAndDropReachTheServer() throws Exception {
        OwnedBlock bobsBlock = new OwnedBlock("world", 0, 0, 0);
        MySqlDatabase database = open();
        own(database, block, bob);
        own(database, entity, alice);
        own(database, bobsBlock, bob);
        database.flush();
        // Replaces bob with alice for the same block. The later count of 3 rows (block, bobsBlock,
        // entity) shows that this updates the row instead of adding one.
        own(database, block, alice);
        database.flush();
        assertFalse(new File(folder, "dumpFile.dat").exists());

        MySqlDatabase reopened = open();
        assertEquals(alice, reopened.getOwner(block));
        assertEquals(alice, reopened.getOwner(entity));
        // The same UUID in another world still finds alice.
        assertEquals(alice, reopened.getOwner(new OwnedEntity("world_nether", entity.getUniqueId())));
        assertEquals(3, rows(reopened, "block_table") + rows(reopened, "entity_table"));

        reopened.doAction(new DatabaseAction(DatabaseActionType.UNOWN, entity, null));
        reopened.flush();
        assertEquals(0, rows(reopened, "entity_table"));

        reopened.doAction(new DatabaseAction(DatabaseActionType.DROP, null, alice));
        // No flush follows the DROP, yet a new instance already sees block as nobody and bob's
        // block kept, so a drop reaches the server at once.
        assertTrue(open().getOwner(block).isNobody());
        assertEquals(bob, open().getOwner(bobsBlock));
    }
}
