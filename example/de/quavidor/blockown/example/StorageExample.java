/*
 * Command-line demonstration of the storage layer. It opens a CachedDatabase on SQLite, or on
 * MySQL when server arguments are given, and records ownership of two blocks and an entity for two
 * random users. After printing the owners, it unowns one block, drops one user and flushes. It
 * then opens a second database over the same folder and prints again, so the second listing shows
 * only what reached storage.
 */
package de.quavidor.blockown.example;

import de.quavidor.blockown.Output;
import de.quavidor.blockown.Ownable;
import de.quavidor.blockown.OwnedBlock;
import de.quavidor.blockown.OwnedEntity;
import de.quavidor.blockown.User;
import de.quavidor.blockown.database.CachedDatabase;
import de.quavidor.blockown.database.DatabaseAction;
import de.quavidor.blockown.database.DatabaseActionType;
import de.quavidor.blockown.database.MySqlDatabase;
import de.quavidor.blockown.database.SqliteDatabase;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Plays the plug-in's part: owns, reads, unowns and drops through the storage layer.
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: StorageExample <plugin folder> [host port database user [password]]");
            return;
        }
        File pluginFolder = new File(args[0]);
        // The result of mkdirs is ignored, so an existing folder is fine.
        pluginFolder.mkdirs();
        Output output = new Output(Logger.getLogger("storage-example"));

        OwnedBlock firstBlock = new OwnedBlock("world", 10, 64, -3);
        OwnedBlock secondBlock = new OwnedBlock("world", 11, 64, -3);
        OwnedEntity entity = new OwnedEntity("world", UUID.randomUUID());
        User alice = new User(UUID.randomUUID());
        User bob = new User(UUID.randomUUID());

        CachedDatabase database = open(output, pluginFolder, args);
        database.doAction(new DatabaseAction(DatabaseActionType.OWN, firstBlock, alice));
        database.doAction(new DatabaseAction(DatabaseActionType.OWN, entity, alice));
        database.doAction(new DatabaseAction(DatabaseActionType.OWN, secondBlock, bob));
        System.out.println("Owned:");
        print(database, firstBlock, secondBlock, entity);

        // UNOWN needs no user and DROP needs no ownable, so the unused slot is passed as null.
        database.doAction(new DatabaseAction(DatabaseActionType.UNOWN, firstBlock, null));
        database.doAction(new DatabaseAction(DatabaseActionType.DROP, null, bob));
        // Without this flush the changes would sit only in the first database's cache, and the
        // database reopened below could not see them.
        database.flush();

        System.out.println("After unowning the first block, dropping " + bob.getId() + " and opening again:");
        print(open(output, pluginFolder, args), firstBlock, secondBlock, entity);
    }

    private static CachedDatabase open(Output output, File pluginFolder, String[] args) throws Exception {
        // Fewer than five arguments select SQLite, even when a host is given. Five arguments
        // select MySQL without a password, and six use args[5] as the password. For example,
        // "folder host 3306 db user" selects the five-argument MySqlDatabase.
        if (args.length < 5) {
            return new SqliteDatabase(output, pluginFolder);
        }
        // A port that is not a number throws NumberFormatException out of main.
        int port = Integer.parseInt(args[2]);
        if (args.length < 6) {
            return new MySqlDatabase(output, pluginFolder, args[1], port, args[3], args[4]);
        }
        return new MySqlDatabase(output, pluginFolder, args[1], port, args[3], args[4], args[5]);
    }

    private static void print(CachedDatabase database, Ownable... ownables) {
        for (Ownable ownable : ownables) {
            User owner = database.getOwner(ownable);
            // Any Ownable that is not an OwnedBlock is cast to OwnedEntity, so a third kind of
            // Ownable would throw ClassCastException here.
            String name = ownable instanceof OwnedBlock
                    ? "block " + ((OwnedBlock) ownable).getX() + "/" + ((OwnedBlock) ownable).getY() + "/" + ((OwnedBlock) ownable).getZ()
                    : "entity " + ((OwnedEntity) ownable).getUniqueId();
            System.out.println("  " + name + " in " + ownable.getWorldName() + ": "
                    + (owner.isNobody() ? "nobody" : owner.getId()));
        }
    }
}
