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
 * File based database.
 */
public class SqliteDatabase extends CachedDatabase {

    /**
     * Database file name, placed inside the plugin folder.
     */
    private static final String FILENAME = "world.db";

    private final File pluginDataFolder;

    public SqliteDatabase(Output output, File pluginFolder) throws SQLException, ClassNotFoundException {
        super(output, pluginFolder);
        // Made absolute here so the JDBC URL carries a full path instead of one relative to the
        // working directory.
        this.pluginDataFolder = pluginFolder.getAbsoluteFile();

        // Loading the class registers the SQLite driver with DriverManager. ClassNotFoundException
        // here means the driver is not on the classpath.
        Class.forName("org.sqlite.JDBC");

        // The connection field is assigned before createTables() is called.
        connection = connect();

        createTables();
    }

    private Connection connect() throws SQLException {
        // define file path of database within the plugin directory
        File file = new File(pluginDataFolder, FILENAME);

        // generate sqlite url
        String url = "jdbc:sqlite:" + file.getPath();

        // For a plugin folder /srv/plugins/BlockOwn the URL is
        // jdbc:sqlite:/srv/plugins/BlockOwn/world.db. SQLite creates the file on first connect if
        // it is missing.
        return DriverManager.getConnection(url);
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

        // Same schema as the MySQL variant: one row per world and block position, keyed on all
        // four columns. INSERT OR REPLACE relies on this key.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("block_table").append(" (");
        // SQLite does not enforce the length in VARCHAR(50), so longer world names are stored
        // unchanged.
        sb.append("world").append(" VARCHAR(50), ");
        // INT columns have integer affinity, so quoted coordinates such as '10' from
        // generateSetBlockOwnerQuery are stored as the integer 10. They then match the bare
        // numbers used in the lookups.
        sb.append("x").append(" INT, ");
        sb.append("y").append(" INT, ");
        sb.append("z").append(" INT, ");
        sb.append("player_id").append(" CHAR(36) NOT NULL, ");
        sb.append("PRIMARY KEY (");
        sb.append("world").append(", ");
        sb.append("x").append(", ");
        sb.append("y").append(", ");
        sb.append("z").append("));");

        return sb.toString();
    }

    /**
     * Generate SQL query to create the entity table
     * @return query that creates the entity table
     */
    private String generateCreateEntityTableQuery() {
        StringBuilder sb = new StringBuilder();

        // Keyed on entity_id alone; world is stored but is not part of the key, so each entity has
        // at most one row.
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
        // The casts pick the private overloads. Without them, this call would resolve to itself
        // and recurse endlessly.
        if(ownable instanceof OwnedBlock) {
            return generateGetOwnerQuery((OwnedBlock) ownable);
        } else if(ownable instanceof OwnedEntity) {
            return generateGetOwnerQuery((OwnedEntity) ownable);
        } else {
            throw new IllegalArgumentException("Unknown Ownable implementation");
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
        // Matched on entity_id alone, the key, so an entity keeps its owner in another world.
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
            throw new IllegalArgumentException("Unknown Ownable implementation");
        }
    }

    /**
     * INSERT OR REPLACE deletes any row with the same world and coordinates, then inserts the new
     * one. All columns are supplied, so the result equals an update of player_id.
     */
    private String generateSetBlockOwnerQuery(DatabaseAction databaseAction) {
        OwnedBlock block = (OwnedBlock) databaseAction.getOwnable();
        String worldName = databaseAction.getOwnable().getWorldName();
        String userId = databaseAction.getUser().getId().toString();
        int x = block.getX(), y = block.getY(), z = block.getZ();

        StringBuilder sb = new StringBuilder();

        sb.append("INSERT OR REPLACE INTO ").append("block_table").append("(");
        sb.append("world").append(", ");
        sb.append("x").append(", ");
        sb.append("y").append(", ");
        sb.append("z").append(", ");
        sb.append("player_id").append(") ");

        sb.append("VALUES('");
        sb.append(worldName).append("', '");
        sb.append(x).append("', '");
        sb.append(y).append("', '");
        sb.append(z).append("', '");
        sb.append(userId).append("');");

        return sb.toString();
    }

    /**
     * A conflict on entity_id replaces the whole row, so the stored world is overwritten with the
     * entity's current one.
     */
    private String generateSetEntityOwnerQuery(DatabaseAction databaseAction) {
        OwnedEntity entity = (OwnedEntity) databaseAction.getOwnable();
        String worldName = databaseAction.getOwnable().getWorldName();
        String userId = databaseAction.getUser().getId().toString();
        UUID entityId = entity.getUniqueId();

        StringBuilder sb = new StringBuilder();

        sb.append("INSERT OR REPLACE INTO ").append("entity_table").append("(");
        sb.append("world").append(", ");
        sb.append("entity_id").append(", ");
        sb.append("player_id").append(")");

        sb.append(" VALUES('");
        sb.append(worldName).append("', '");
        sb.append(entityId.toString()).append("', '");
        sb.append(userId).append("');");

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
     * Deletes the row with the entity's entity_id, whatever world it was stored under.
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
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append("block_table").append(" ");
        sb.append("WHERE ");
        sb.append("world").append("=");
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
     * Generate queries that drop all blocks and entities of a user.
     * @param user user whose resources to delete
     * @return the queries that delete all owned objects of the user
     */
    @Override
    String[] generateDropUserQueries(User user) {
        // The statements touch separate tables, and neither depends on the other.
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
