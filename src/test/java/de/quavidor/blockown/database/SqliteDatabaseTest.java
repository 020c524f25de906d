/*
 * Tests SqliteDatabase through its public methods in a temporary plugin folder, where the data
 * lives in world.db and a refused flush leaves dumpFile.dat. Each test opens further instances
 * over the same folder to tell cached state from stored state. Rows are counted through a separate
 * JDBC connection. The static fixtures and the own helper are shared with MySqlDatabaseTest, so
 * they must stay visible to the package.
 */
package de.quavidor.blockown.database;

import de.quavidor.blockown.Output;
import de.quavidor.blockown.Ownable;
import de.quavidor.blockown.OwnedBlock;
import de.quavidor.blockown.OwnedEntity;
import de.quavidor.blockown.User;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqliteDatabaseTest {

    static final Output OUTPUT = new Output(Logger.getLogger("test"));

    @TempDir
    File folder;

    /**
     * Created once per class load with random UUIDs, so every test in a run sees the same ids.
     */
    static final OwnedBlock block = new OwnedBlock("world", 10, 64, -3);
    static final OwnedEntity entity = new OwnedEntity("world", UUID.randomUUID());
    static final User alice = new User(UUID.randomUUID());
    static final User bob = new User(UUID.randomUUID());

    private SqliteDatabase open() throws Exception {
        return new SqliteDatabase(OUTPUT, folder);
    }

    /**
     * Accepts a null user, which one test uses as another way to unown.
     */
    static void own(CachedDatabase database, Ownable ownable, User user) {
        database.doAction(new DatabaseAction(DatabaseActionType.OWN, ownable, user));
    }

    private int rows(String table) throws SQLException {
        // Uses its own connection to world.db, apart from the instance under test, so the count
        // shows only flushed rows.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "world.db"));
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return resultSet.getInt(1);
        }
    }

    @Test
    void openCreatesWorldDbWithBothTables() throws Exception {
        open();
        assertTrue(new File(folder, "world.db").isFile());
        assertEquals(0, rows("block_table") + rows("entity_table"));
    }

    @Test
    void ownIsReadAtOnceAndFromTheDatabaseAfterFlush() throws Exception {
        SqliteDatabase database = open();
        own(database, block, alice);
        own(database, entity, bob);
        // Read before any flush, so this answer comes from the cache.
        assertEquals(alice, database.getOwner(block));
        database.flush();
        // A successful flush leaves no dump file.
        assertFalse(new File(folder, "dumpFile.dat").exists());

        SqliteDatabase reopened = open();
        assertEquals(alice, reopened.getOwner(block));
        assertEquals(bob, reopened.getOwner(entity));
    }

    @Test
    void neverOwnedIsNobody() throws Exception {
        assertTrue(open().getOwner(new OwnedBlock("world", 1, 2, 3)).isNobody());
    }

    @Test
    void unownAndOwnWithoutUserRemoveTheRowAtFlush() throws Exception {
        SqliteDatabase database = open();
        own(database, block, alice);
        own(database, entity, alice);
        database.flush();

        // An UNOWN that names the owner and an OWN with a null user both read as nobody at once,
        // and both rows are gone after the flush.
        database.doAction(new DatabaseAction(DatabaseActionType.UNOWN, block, alice));
        own(database, entity, null);
        assertTrue(database.getOwner(block).isNobody());
        assertTrue(database.getOwner(entity).isNobody());
        database.flush();

        assertEquals(0, rows("block_table") + rows("entity_table"));
        assertTrue(open().getOwner(block).isNobody());
    }

    @Test
    void dropRemovesOnlyThatUsersBlocksAndEntities() throws Exception {
        OwnedBlock bobsBlock = new OwnedBlock("world", 0, 0, 0);
        SqliteDatabase database = open();
        own(database, block, alice);
        own(database, bobsBlock, bob);
        database.flush();
        // The entity is owned only in the cache when the DROP arrives. The test expects alice's
        // cached and stored ownerships both cleared, while bob's block survives.
        own(database, entity, alice);

        database.doAction(new DatabaseAction(DatabaseActionType.DROP, null, alice));
        assertTrue(database.getOwner(block).isNobody());
        assertTrue(database.getOwner(entity).isNobody());
        database.flush();

        SqliteDatabase reopened = open();
        assertTrue(reopened.getOwner(block).isNobody());
        assertTrue(reopened.getOwner(entity).isNobody());
        assertEquals(bob, reopened.getOwner(bobsBlock));
    }

    @Test
    void refusedFlushIsDumpedAndRestoredByTheNextDatabase() throws Exception {
        SqliteDatabase database = open();
        own(database, block, alice);
        database.flush();
        own(database, entity, bob);
        database.doAction(new DatabaseAction(DatabaseActionType.UNOWN, block, null));
        // Closing the connection makes the next flush fail while entity to bob and block to nobody
        // are pending, and these must then be written to the dump file.
        database.connection.close();
        database.flush();
        File dump = new File(folder, "dumpFile.dat");
        assertTrue(dump.isFile());

        SqliteDatabase restored = open();
        // Opening a new instance consumes the dump: the file is gone, and the pending changes are
        // visible before any flush. Its flush then stores them, giving 1 entity row and 0 block
        // rows.
        assertFalse(dump.exists());
        assertEquals(bob, restored.getOwner(entity));
        assertTrue(restored.getOwner(block).isNobody());
        restored.flush();
        assertEquals(1, rows("entity_table"));
        assertEquals(0, rows("block_table"));
        assertFalse(dump.exists());
    }

    @Test
    void laterFlushDeletesTheDumpOfARefusedOne() throws Exception {
        SqliteDatabase database = open();
        own(database, block, alice);
        database.connection.close();
        database.flush();
        // The protected field is reachable from this package, so a fresh connection is swapped in
        // after the failed, dumped flush. The two later flushes must leave no dump and bob as the
        // owner.
        database.connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "world.db"));
        database.flush();
        own(database, block, bob);
        database.flush();

        assertFalse(new File(folder, "dumpFile.dat").exists());
        assertEquals(bob, open().getOwner(block));
    }

    @Test
    void entityKeepsItsOwnerInAnotherWorld() throws Exception {
        // Same UUID in world_nether; alice is expected both from the cache and after reopening.
        OwnedEntity moved = new OwnedEntity("world_nether", entity.getUniqueId());
        SqliteDatabase database = open();
        own(database, entity, alice);
        assertEquals(alice, database.getOwner(moved));
        database.flush();
        assertEquals(alice, open().getOwner(moved));
    }

    @Test
    void unknownOwnableIsRefused() throws Exception {
        SqliteDatabase database = open();
        // A lambda Ownable is neither a block nor an entity, and getOwner must throw
        // IllegalArgumentException for it.
        assertThrows(IllegalArgumentException.class, () -> database.getOwner(() -> "world"));
    }
}
