/*
 * Stands in for a MongoDB server, which is not to be had here: it starts the in-memory server of
 * de.bwaldvogel:mongo-java-server on 127.0.0.1, fills DATABASE.users from a file of user
 * documents, one JSON document a line, and serves until it is stopped.
 */
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;

public class MongoServerStandIn {

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 3) {
			System.err.println("Usage: MongoServerStandIn PORT DATABASE USERS_FILE");
			System.exit(2);
		}
		final int port = Integer.parseInt(args[0]);
		final List<Document> users = Files.readAllLines(Paths.get(args[2])).stream().filter(l -> !l.isBlank()).map(Document::parse)
				.collect(Collectors.toList());
		final MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		try (MongoClient client = new MongoClient("127.0.0.1", port)) {
			client.getDatabase(args[1]).getCollection("users").insertMany(users);
		}
		System.out.println("Serving " + users.size() + " users in " + args[1] + ".users on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
