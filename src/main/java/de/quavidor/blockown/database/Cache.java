/*
 * Keeps an in-memory map of which user owns each ownable in front of a CachedDatabase, plus a
 * second map of changes the database has not yet accepted. Lookups fill the cache from the
 * database on a miss, and own or unown actions write to both maps. A flush hands the pending map
 * to the database; if refused, it serializes that map to dumpFile.dat in the plugin folder. On
 * construction that dump is read back, so pending changes survive a restart and are resubmitted on
 * the next flush.
 */
package de.quavidor.blockown.database;

import de.quavidor.blockown.Ownable;
import de.quavidor.blockown.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.Bukkit;

public class Cache {
	
	/**
	 * Sizing per known offline player: eight players give 8 × 131072 = 1048576 initial slots.
	 */
	private static final int BLOCKS_PER_PLAYER = 131072;
	private static final int DEFAULT_START_CAPACITY = 1048576;
	private final File dumpFile;
	private final CachedDatabase database;
	private final Map<Ownable, User> cache;
	private final Map<Ownable, User> unsubmitted;
	private boolean dumped;
	
	Cache(CachedDatabase database, File pluginFolder) {
		this.database = database;
		this.dumpFile = new File(pluginFolder.getAbsoluteFile(), "dumpFile.dat");
		if (dumpFile.exists()) {
			unsubmitted = restoreDumpedCache();
			cache = initializeCache();
			// Restored pending entries are copied into the cache so lookups see them before the
			// database does.
			cache.putAll(unsubmitted);
		} else {
			unsubmitted = initializeCache();
			cache = initializeCache();
		}
	}
	
	private Map<Ownable,User> initializeCache() {
		int initialCapacity;
		try {
			initialCapacity = Bukkit.getOfflinePlayers().length * BLOCKS_PER_PLAYER;
		} catch (NullPointerException unused) {
			initialCapacity = 0;
		}
		if (initialCapacity == 0) {
			initialCapacity = DEFAULT_START_CAPACITY;
		}
		return new HashMap<>(initialCapacity);
	}
	
	@SuppressWarnings("unchecked")
	private Map<Ownable,User> restoreDumpedCache() {
		Map<Ownable,User> result = null;
		
		try {
			Object o;
			try (FileInputStream fis = new FileInputStream(dumpFile);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				o = ois.readObject();
			}
			if (o instanceof Map) {
				// These asserts only run with assertions enabled and only check the first entry.
				assert ((Map<?,?>) o).isEmpty() || ((Map<?,?>) o).keySet().iterator().next() instanceof Ownable;
				assert ((Map<?,?>) o).isEmpty() || ((Map<?,?>) o).values().iterator().next() instanceof User;
				result = (Map<Ownable, User>) o;
			}
			// Reached only after a successful read; on a read failure the file stays and an empty
			// map is used.
			dumpFile.delete();
		} catch (FileNotFoundException e) {
			database.getOutput().printException("Error restoring dumped cache.", e);
		} catch (IOException e) {
			database.getOutput().printException("Error restoring dumped cache.", e);
		} catch (ClassNotFoundException e) {
			database.getOutput().printException("Error restoring dumped cache.", e);
		}
		
		return (result == null ? initializeCache() : result);
	}
	
	User getOwner(Ownable ownable) {
		User owner = cache.get(ownable);
		if (owner == null) {
			owner = database.getDatabaseOwner(ownable);
			cache.put(ownable, owner);
		}
		
		return owner;
	}
	
	boolean doAction(DatabaseAction databaseAction) {
		// A null or nobody user turns any action type, even OWN or DROP, into recording
		// User.nobody.
		if (databaseAction.getActionType() == DatabaseActionType.UNOWN
				|| databaseAction.getUser() == null
				|| databaseAction.getUser().isNobody()) {
			cache.put(databaseAction.getOwnable(), User.nobody);
			unsubmitted.put(databaseAction.getOwnable(), User.nobody);
			return true;
		}
		if (databaseAction.getActionType() == DatabaseActionType.OWN) {
			cache.put(databaseAction.getOwnable(), databaseAction.getUser());
			unsubmitted.put(databaseAction.getOwnable(), databaseAction.getUser());
			return true;
		}
		if (databaseAction.getActionType() == DatabaseActionType.DROP) {
			dropUserData(databaseAction.getUser());
			return true;
		}
		// Any other action type changes nothing and reports false.
		database.getOutput().printException(new IllegalArgumentException());
		return false;
	}

	void flush() {
		if (!database.flushDatabase(unsubmitted)) {
			try {
				dumpFile.createNewFile();
				// Marked before writing, so a failed write still lets a later successful flush
				// delete the file.
				dumped = true;
				try (FileOutputStream fos = new FileOutputStream(dumpFile, false);
						ObjectOutputStream oos = new ObjectOutputStream(fos)) {
					oos.writeObject(unsubmitted);
				}
				database.getOutput().printConsole("The cache has been dumped to the hard drive");
			} catch (IOException e) {
				database.getOutput().printException(e);
			}
		} else {
			// Pending changes are cleared only after the database accepts them, so refused ones
			// are retried next flush.
			unsubmitted.clear();
			// A dump this run wrote for an earlier refused flush now holds older changes than the
			// database; an unreadable one from an earlier start is left alone.
			if (dumped) {
				dumpFile.delete();
			}
		}
	}
	
	void dropUserData(User user) {
		// A null user is ignored, and the database is not asked to drop anything.
		if (user == null) {
			return;
		}
		Iterator<Entry<Ownable, User>> iterator;
		
		iterator = cache.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Ownable, User> entry = iterator.next();
			if (user.equals(entry.getValue())) {
				iterator.remove();
			}
		}
		
		iterator = unsubmitted.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Ownable, User> entry = iterator.next();
			if (user.equals(entry.getValue())) {
				iterator.remove();
			}
		}

		// The cached and pending entries are removed first, so no stale ownership for this user is
		// resubmitted by a later flush.
		database.dropDatabaseUserData(user);
	}
	
}
