/*
 * Finds one user document in the "users" collection of a named database. A static concurrent map
 * caches MongoClient instances by URL, so configure reuses the client for a known URL and only
 * pairs it with the database name.
 */
package com.ixbevan.jaas.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.bson.conversions.Bson;

class UsersDatabase {

	private static final String USERS_COLLECTION = "users";

	private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

	private final MongoClient mongoClient;

	private final String database;

	private UsersDatabase(MongoClient mongoClient, String database) {
		this.mongoClient = mongoClient;
		this.database = database;
	}

	static UsersDatabase configure(String url, String database) {
		// computeIfAbsent creates at most one client per URL, even when several logins run at the
		// same time.
		final MongoClient client = CLIENTS.computeIfAbsent(url, UsersDatabase::newMongoClient);
		return new UsersDatabase(client, database);
	}

	private static MongoClient newMongoClient(String url) {
		return new MongoClient(new MongoClientURI(url));
	}

	Optional<Document> find(Bson query) {
		final MongoDatabase db = mongoClient.getDatabase(database);
		final MongoCollection<Document> users = db.getCollection(USERS_COLLECTION);
		// first() yields null when nothing matches, hence ofNullable; if several documents match,
		// only the first is returned.
		return Optional.ofNullable(users.find(query).first());
	}
}
