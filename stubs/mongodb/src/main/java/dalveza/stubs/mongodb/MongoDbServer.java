package dalveza.stubs.mongodb;

import de.bwaldvogel.mongo.InMemoryMongoServer;
import de.bwaldvogel.mongo.MongoServer;

/**
 * Starts the served mongo-java-server with its in-memory backend on localhost and the port given
 * (37017, where the main server's PortfolioMongo connects), and stops it when the JVM ends.
 */
public class MongoDbServer {

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 37017;
		MongoServer server = new InMemoryMongoServer();
		server.bind("localhost", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		System.out.println("MongoDB (mongo-java-server, in memory) listening on " + server.getLocalAddress());
		Thread.currentThread().join();
	}
}
