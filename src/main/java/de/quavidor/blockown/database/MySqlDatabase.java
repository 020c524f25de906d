package de.quavidor.blockown.database;

import de.quavidor.blockown.Output;
import de.quavidor.blockown.Ownable;
import de.quavidor.blockown.OwnedBlock;
import de.quavidor.blockown.OwnedEntity;
import de.quavidor.blockown.User;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Persistent SQL database.
 */
public class MySqlDatabase extends CachedDatabase {
    /**
     * Built once per instance from the constructor arguments and read by connect(), so it must be
     * assigned before connect() runs.
     */
    private final String databaseUrl;

    public MySqlDatabase(Output output, File pluginFolder, String host, int port, String databaseName, String username, String password) throws SQLException, ClassNotFoundException {
        super(output, pluginFolder);

        // Loading the driver class registers it with DriverManager. If the MySQL driver is not on
        // the classpath, this throws ClassNotFoundException before any connection is attempted.
        Class.forName("com.mysql.jdbc.Driver");

        databaseUrl = "jdbc:mysql://" + host + ":" + port + "/" + databaseName +
                "?autoReconnect=true";

        // The connection field is assigned before createTables() is called. A failed login
        // surfaces as SQLException from the constructor.
        connection = connect(username, password);

        createTables();
    }

    /**
     * Variant for accounts without a password; otherwise identical to the constructor above.
     */
    public MySqlDatabase(Output output, File pluginFolder, String host, int port, String databaseName, String username) throws SQLException, ClassNotFoundException {
        super(output, pluginFolder);

        Class.forName("com.mysql.jdbc.Driver");

        databaseUrl = "jdbc:mysql://" + host + ":" + port + "/" + databaseName +
                "?autoReconnect=true";

        // DriverManager leaves a null password out of the connection properties, so the login uses
        // the user name alone.
        connection = connect(username, null);

        createTables();
    }

    private Connection connect(String user, String password) throws SQLException {
        return DriverManager.getConnection(databaseUrl, user, password);
    }


    /**
     * Generate SQL queries to create missing tables on startup.
     * @return array of queries that create the block and entity table
     */
    @Override
    String[] generateCreateTableQueries() {
        String createBlockTableQuery = generateCreateBlockTableQuery();
        String createEntityTableQuery = generateCreateEntityTableQuery();

        return new String[]{createBlockTableQuery, createEntityTableQuery};
    }

    /**
     * Generate SQL query to create the block table
     * @return query that creates the block table
     */
    private String generateCreateBlockTableQuery() {
        StringBuilder sb = new StringBuilder();

        // The line separators only format the statement. The composite key on world, x, y and z
        // allows one owner row per block position in each world, and ON DUPLICATE KEY UPDATE in
        // generateSetBlockOwnerQuery matches on it.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("block_table").append(" (").append(System.lineSeparator());
        sb.append("world").append(" VARCHAR(50), ").append(System.lineSeparator());
        sb.append("x").append(" INT, ").append(System.lineSeparator());
        sb.append("y").append(" INT, ").append(System.lineSeparator());
        sb.append("z").append(" INT, ").append(System.lineSeparator());
        // 36 characters hold UUID.toString(): 32 hex digits plus 4 hyphens.
        sb.append("player_id").append(" CHAR(36) NOT NULL, ").append(System.lineSeparator());
        sb.append("PRIMARY KEY (").append(System.lineSeparator());
        sb.append("world").append(", ").append(System.lineSeparator());
        sb.append("x").append(", ").append(System.lineSeparator());
        sb.append("y").append(", ").append(System.lineSeparator());
        sb.append("z").append("));");

        return sb.toString();
    }

    /**
     * Generate SQL query to create the entity table
     * @return query that creates the entity table
     */
    private String generateCreateEntityTableQuery() {
        StringBuilder sb = new StringBuilder();

        // Keyed on entity_id alone, so an entity has at most one row whatever its world. The world
        // column is stored but is not part of the key.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("entity_table").append(" (");
        sb.append("world").append(" VARCHAR(50) NOT NULL, ");
        sb.append("entity_id").append(" CHAR(36), ");
        sb.append("player_id").append(" CHAR(36) NOT NULL, ");
        sb.append("PRIMARY KEY (").append("entity_id").append(")");
        sb.append(");");

        return sb.toString();
    }

    /**
     * Generate SQL query to get block and entity owner.
     * @return query that gets the player ID of the block or entity owner
     */
    @Override
    String generateGetOwnerQuery(Ownable ownable) {
        // The casts select the private overloads at compile time. Passing the uncast Ownable would
        // resolve back to this method and recurse without end.
        if(ownable instanceof OwnedBlock) {
            return generateGetOwnerQuery((OwnedBlock) ownable);
        } else if(ownable instanceof OwnedEntity) {
            return generateGetOwnerQuery((OwnedEntity) ownable);
        } else {
            // Only OwnedBlock and OwnedEntity map to tables; any other Ownable is rejected here.
            throw new IllegalArgumentException("Unknown ownable implementation");
        }
    }

    /**
     * Generate query to get the owner of a block.
     * @param block block whose owner to select
     * @return the query that gets the player ID of the block owner
     */
    private String generateGetOwnerQuery(OwnedBlock block) {
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        sb.append("player_id").append(" ");
        sb.append("FROM ").append("block_table").append(" ");
        sb.append("WHERE ");
        sb.append("world").append("=");
        // The world name is quoted and the coordinates are written bare, for example SELECT
        // player_id FROM block_table WHERE world='world' AND x=10 AND y=64 AND z=-3;
        sb.append("'").append(block.getWorldName()).append("' AND ");
        sb.append("x").append("=");
        sb.append(block.getX()).append(" AND ");
        sb.append("y").append("=");
        sb.append(block.getY()).append(" AND ");
        sb.append("z").append("=");
        sb.append(block.getZ()).append(";");

        return sb.toString();
    }

    /**
     * Generate query to get the owner of an entity.
     * @param entity entity whose owner to select
     * @return the query that gets the player ID of the entity owner
     */
    private String generateGetOwnerQuery(OwnedEntity entity) {
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        sb.append("player_id").append(" ");
        sb.append("FROM ").append("entity_table").append(" ");
        sb.append("WHERE ");
        sb.append("entity_id").append("=");
        // Matched on entity_id alone, the key, so an entity stored under another world keeps its
        // owner.
        sb.append("'").append(entity.getUniqueId().toString()).append("';");

        return sb.toString();
    }

    /**
     * Generates an SQL query that sets a user as the owner of an ownable object. If an owner already exists, this
     * will replace the owner, if none exists, it is newly created.
     * @param databaseAction action to determine whether it is block or entity
     * @return SQL query to set block or entity owner
     */
    @Override
    String generateSetOwnerQuery(DatabaseAction databaseAction) {
        Ownable ownable = databaseAction.getOwnable();

        if(ownable instanceof OwnedBlock) {
            return generateSetBlockOwnerQuery(databaseAction);
        } else if(ownable instanceof OwnedEntity) {
            return generateSetEntityOwnerQuery(databaseAction);
        } else {
            throw new IllegalArgumentException("Unknown ownable implementation");
        }
    }

    /**
     * Inserts a new row, or overwrites the row with the same world and coordinates. The key
     * columns are rewritten with identical values, so in effect only player_id changes.
     */
    private String generateSetBlockOwnerQuery(DatabaseAction databaseAction) {
        OwnedBlock block = (OwnedBlock) databaseAction.getOwnable();
        String worldName = databaseAction.getOwnable().getWorldName();
        String userId = databaseAction.getUser().getId().toString();
        int x = block.getX(), y = block.getY(), z = block.getZ();

        StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO ").append("block_table").append("(");
        sb.append("world").append(", ");
        sb.append("x").append(", ");
        sb.append("y").append(", ");
        sb.append("z").append(", ");
        sb.append("player_id").append(") ");

        sb.append("VALUES(");
        sb.append("'" + worldName).append("', ");
        // Coordinates are sent as quoted strings such as '10'; MySQL converts them for the INT
        // columns.
        sb.append("'" + x).append("', ");
        sb.append("'" + y).append("', ");
        sb.append("'" + z).append("', ");
        sb.append("'" + userId).append("')");

        sb.append(" ON DUPLICATE KEY UPDATE ");

        sb.append("world").append("=");
            sb.append("VALUES(").append("world").append("), ");
        sb.append("x").append("=");
            sb.append("VALUES(").append("x").append("), ");
        sb.append("y").append("=");
            sb.append("VALUES(").append("y").append("), ");
        sb.append("z").append("=");
            sb.append("VALUES(").append("z").append("), ");
        sb.append("player_id").append("=");
            sb.append("VALUES(").append("player_id").append(");");

        return sb.toString();
    }

    /**
     * Upsert keyed on entity_id. Because world is also taken from VALUES(world), an entity
     * recorded under another world has its world replaced rather than gaining a second row.
     */
    private String generateSetEntityOwnerQuery(DatabaseAction databaseAction) {
        OwnedEntity entity = (OwnedEntity) databaseAction.getOwnable();
        String worldName = databaseAction.getOwnable().getWorldName();
        String userId = databaseAction.getUser().getId().toString();
        UUID entityId = entity.getUniqueId();

        StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO ").append("entity_table").append("(");
        sb.append("world").append(", ");
        sb.append("entity_id").append(", ");
        sb.append("player_id").append(")");

        sb.append(" VALUES(");
        sb.append("'" + worldName).append("', ");
        sb.append("'" + entityId.toString()).append("', ");
        sb.append("'" + userId).append("') ");

        sb.append("ON DUPLICATE KEY UPDATE ");

        sb.append("world").append("=");
            sb.append("VALUES(").append("world").append("), ");
        sb.append("entity_id").append("=");
            sb.append("VALUES(").append("entity_id").append("), ");
        sb.append("player_id").append("=");
            sb.append("VALUES(").append("player_id").append(");");

        return sb.toString();
    }

    /**
     * Generates the correct SQL query that deletes the given ownable object.
     * @param ownable block or entity to delete
     * @return the SQL query to delete the given block or entity
     */
    @Override
    String generateDeleteOwnerQuery(Ownable ownable) {
        if(ownable instanceof OwnedBlock) {
            return generateDeleteOwnerQuery((OwnedBlock) ownable);
        } else if(ownable instanceof OwnedEntity) {
            return generateDeleteOwnerQuery((OwnedEntity) ownable);
        } else {
            throw new IllegalArgumentException("Unknown Ownable implementation");
        }
    }

    /**
     * Deletes on entity_id alone, so a row stored under a different world is removed too.
     */
    private String generateDeleteOwnerQuery(OwnedEntity entity) {
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append("entity_table").append(" ");
        sb.append("WHERE ");
        sb.append("entity_id").append("=");
        sb.append("'").append(entity.getUniqueId().toString()).append("';");

        return sb.toString();
    }

    private String generateDeleteOwnerQuery(OwnedBlock block) {
        String worldName = block.getWorldName();

        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append("block_table").append(" ");
        sb.append("WHERE ");
        sb.append("world").append("=");
        sb.append("'").append(worldName).append("' AND ");
        sb.append("x").append("=");
        sb.append(block.getX()).append(" AND ");
        sb.append("y").append("=");
        sb.append(block.getY()).append(" AND ");
        sb.append("z").append("=");
        sb.append(block.getZ()).append(";");

        return sb.toString();
    }

    /**
     * Generate queries that drop all blocks and entities of a user.
     * @param user user whose resources to delete
     * @return the queries that delete all owned objects of the user
     */
    @Override
    String[] generateDropUserQueries(User user) {
        // The two statements touch separate tables and neither depends on the other's result.
        String dropUserBlocksQuery = generateDropUserBlocksQuery(user);
        String dropUserEntitiesQuery = generateDropUserEntitiesQuery(user);

        return new String[]{dropUserBlocksQuery, dropUserEntitiesQuery};
    }

    /**
     * Filters on player_id only, so the user's blocks in every world are removed.
     */
    private String generateDropUserBlocksQuery(User user) {
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append("block_table").append(" ");
        sb.append("WHERE ");
        sb.append("player_id").append("=");
        sb.append("'").append(user.getId().toString()).append("';");

        return sb.toString();
    }

    private String generateDropUserEntitiesQuery(User user) {
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append("entity_table").append(" ");
        sb.append("WHERE ");
        sb.append("player_id").append("=");
        sb.append("'").append(user.getId().toString()).append("';");

        return sb.toString();
    }
}
