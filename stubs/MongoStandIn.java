// Stand-in for MongoDB, which holds the vacuum's block index when the conf's Database has UseODBC="1".
// It is not MongoDB: it binds mongo-java-server (memory backend, nothing kept on disk) to
// 127.0.0.1:27017, where MongoDBWrapper connects, and runs until it is killed (stubs/services.sh).
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn
{
	public static void main(String[] args) throws Exception
	{
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
		System.out.println("MongoDB stand-in on 127.0.0.1:27017");
		Thread.currentThread().join();
	}//End of main()
}//End of Class MongoStandIn
