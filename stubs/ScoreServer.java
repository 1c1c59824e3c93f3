// Stand-in for the game's score server (scoreToDB.php), which is not to be had here.
// It keeps each device's credits and spins in memory: a post with deviceID, score and xyz stores
// them; a post with retrieve=1 answers "credits,spins" for that device, or "Retrieval Failed".
// Start: java stubs/ScoreServer.java PORT (0 takes a free one); it prints the port it listens on.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {

	public static void main(String[] args) throws IOException
	{
		Map<String, String> scores = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/android/scoreToDB.php", exchange -> {
			Map<String, String> form = new HashMap<>();
			for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&"))
			{
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
			}
			String answer;
			synchronized(scores)
			{
				if("1".equals(form.get("retrieve"))) answer = scores.getOrDefault(form.get("deviceID"), "Retrieval Failed");
				else { scores.put(form.get("deviceID"), form.get("score") + "," + form.get("xyz")); answer = "Score saved"; }
			}
			byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}
}
