/*
 * Base of the SQL back ends: the public getOwner, doAction and flush only forward to a Cache that
 * receives this object. The package-private methods read one owner, write a batch of pending
 * changes or remove a user's rows. They do so by running the text of the abstract generate methods
 * over the protected connection. Each SQLException is logged through Output and turned into null,
 * false or nothing, except in createTables, which passes it to the caller.
 */
package de.quavidor.blockown.database;

import de.quavidor.blockown.Output;
import de.quavidor.blockown.Ownable;
import de.quavidor.blockown.User;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

/**
 * Runs the SQL that a subclass builds, behind a write-behind Cache.
 */
public abstract class CachedDatabase {

    private final Output output;
    private final Cache cache;

    /**
     * Assigned by the subclasses after this constructor.
     */
    protected Connection connection;

    protected CachedDatabase(Output output, File pluginFolder) {
        this.output = output;
        // This object is handed over before any subclass has set connection, so connection is
        // still null while the Cache is being built.
        this.cache = new Cache(this, pluginFolder);
    }

    public User getOwner(Ownable ownable) {
        return cache.getOwner(ownable);
    }

    public boolean doAction(DatabaseAction databaseAction) {
        return cache.doAction(databaseAction);
    }

    public void flush() {
        cache.flush();
    }

    Output getOutput() {
        return output;
    }

    void createTables() throws SQLException {
        // One Statement runs every query in turn, and the first failure stops the rest and
        // propagates.
        try (Statement statement = connection.createStatement()) {
            for (String query : generateCreateTableQueries()) {
                statement.execute(query);
            }
        }
    }

    /**
     * @return the stored owner, User.nobody without one, or null when the database fails
     */
    User getDatabaseOwner(Ownable ownable) {
        String query = generateGetOwnerQuery(ownable);
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            // Only the first row counts. No row means nobody, which callers must keep apart from
            // null, the failure result.
            return resultSet.next() ? new User(UUID.fromString(resultSet.getString("player_id"))) : User.nobody;
        } catch (SQLException e) {
            output.printException("Error reading an owner from the database.", e);
            return null;
        }
    }

    /**
     * @return whether every change reached the database
     */
    boolean flushDatabase(Map<Ownable, User> unsubmitted) {
        // An empty batch returns true without touching the connection, so it succeeds even on a
        // closed connection.
        if (unsubmitted.isEmpty()) {
            return true;
        }
        try (Statement statement = connection.createStatement()) {
            for (Map.Entry<Ownable, User> entry : unsubmitted.entrySet()) {
                // Nobody becomes a delete query, and any other user becomes a set query built from
                // a new OWN action. For example, a batch of block to nobody and entity to bob runs
                // one delete and one set.
                statement.executeUpdate(entry.getValue().isNobody()
                        ? generateDeleteOwnerQuery(entry.getKey())
                        : generateSetOwnerQuery(new DatabaseAction(DatabaseActionType.OWN, entry.getKey(), entry.getValue())));
            }
            return true;
        } catch (SQLException e) {
            // The first failing statement ends the loop, so later entries are not tried, and false
            // tells the caller the batch did not fully arrive.
            output.printException("Error flushing the cache to the database.", e);
            return false;
        }
    }

    void dropDatabaseUserData(User user) {
        try (Statement statement = connection.createStatement()) {
            for (String query : generateDropUserQueries(user)) {
                statement.executeUpdate(query);
            }
        } catch (SQLException e) {
            // The failure is only logged, and the void result gives the caller no sign of it.
            output.printException("Error dropping a user's data from the database.", e);
        }
    }

    abstract String[] generateCreateTableQueries();

    /**
     * The result must carry a player_id column holding a UUID string, since getDatabaseOwner reads
     * that column by name.
     */
    abstract String generateGetOwnerQuery(Ownable ownable);

    abstract String generateSetOwnerQuery(DatabaseAction databaseAction);

    abstract String generateDeleteOwnerQuery(Ownable ownable);

    abstract String[] generateDropUserQueries(User user);
}
