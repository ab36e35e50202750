/*
 * Runs the cache store and the crypto toolkit from the command line. A finally block stops the
 * store even when the client step fails, and the crypto part runs only after the store has
 * stopped.
 */
package example;

import com.esri.arcgis.datastore.support.ignite.AgsIgniteServer;
import com.esri.arcgis.datastore.support.ignite.IgniteUtil;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.SymmetricCrypto;

import java.nio.charset.StandardCharsets;

import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.client.IgniteClient;

/**
 * Starts the cache store in a data folder (configuring it the first time), puts and reads one entry
 * through a thin client, stops the store, then encrypts and decrypts a line with the crypto toolkit.
 */
public class CacheStoreExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: CacheStoreExample <data folder> <instance name> <user name> <password>");
			// Exit code 2 marks a usage error.
			System.exit(2);
		}
		String dataDir = args[0], instanceName = args[1], userName = args[2], password = args[3];

		AgsIgniteServer server = new AgsIgniteServer(dataDir);
		// A null result means the data folder has no saved options yet, so defaults are written
		// with the local address as the only cluster node; on later runs the instance name
		// argument is unused.
		if (server.getAgsIgniteConfigurations() == null) {
			server.configureIgniteWithDefaultSetting(instanceName, userName, password, new String[] { "127.0.0.1" });
		}
		server.start();
		try {
			System.out.println("Cache store state: " + server.getIgniteState());
			// A null host reaches the local store, as in the tests; the user name and password
			// must match the store's admin credentials.
			try (IgniteClient client = IgniteUtil.getThinClient(null, userName, password)) {
				ClientCache<String, String> cache = client.getOrCreateCache("example");
				cache.put("greeting", "Hello from the cache store");
				System.out.println("Read back: " + cache.get("greeting"));
			} catch (ClientException e) {
				System.out.println("Refused: " + e.getMessage());
			}
		} finally {
			// Runs whether or not the client step succeeded.
			server.stop(true);
			System.out.println("Cache store state: " + server.getIgniteState());
		}

		// The key is newly generated on each run and never saved, so the output can only be
		// decrypted within this run.
		SymmetricCrypto crypto = CryptoToolkit.getInstance().getSymmetricCrypto("gcm", "1");
		byte[] key = crypto.generateSecretKeyBytes();
		byte[] encrypted = crypto.encrypt("A line of text".getBytes(StandardCharsets.UTF_8), key);
		System.out.println("Encrypted: " + new String(encrypted, StandardCharsets.UTF_8));
		System.out.println("Decrypted: " + new String(crypto.decrypt(encrypted, key), StandardCharsets.UTF_8));
	}
}
