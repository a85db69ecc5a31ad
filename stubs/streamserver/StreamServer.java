// A small stand-in for a Shoutcast-style stream server, for trying track info here.
// It streams an audio file's bytes (looping, at the given bitrate) to each client and serves
// /7.html as Shoutcast does: "current,status,peak,max,unique,bitrate,song title" in the body,
// with the listeners it really counts. It listens on 127.0.0.1 only.
// Run: java stubs/streamserver/StreamServer.java <port> <audio file> <song title> [max] [bitrate]
// (max listeners defaults to 32, bitrate to 128 kbps.)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
	static int current, peak;
	static final Set<String> addresses = new HashSet<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java StreamServer.java <port> <audio file> <song title> [max] [bitrate]");
			System.exit(2);
		}
		Path file = Paths.get(args[1]);
		byte[] audio = Files.readAllBytes(file);
		String title = args[2];
		int max = args.length > 3 ? Integer.parseInt(args[3]) : 32;
		int bitrate = args.length > 4 ? Integer.parseInt(args[4]) : 128;
		String type = Files.probeContentType(file) != null ? Files.probeContentType(file) : "audio/mpeg";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", exchange -> {
			String page;
			synchronized (addresses) {
				page = "<html><body>" + current + ",1," + peak + "," + max + "," + addresses.size() + ","
					+ bitrate + "," + title + "</body></html>";
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Every other path is the stream, as with Shoutcast's "/" and "/;stream.mp3".
		server.createContext("/", exchange -> stream(exchange, audio, type, max, bitrate));
		server.start();
		System.out.println("Streaming " + file + " as \"" + title + "\" on http://127.0.0.1:" + args[0] + "/");
	}

	static void stream(HttpExchange exchange, byte[] audio, String type, int max, int bitrate)
			throws IOException {
		synchronized (addresses) {
			if (current >= max) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			current++;
			peak = Math.max(peak, current);
			addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			int quarterSecond = Math.max(1, bitrate * 1000 / 8 / 4);
			for (int at = 0; ; ) {
				int count = Math.min(quarterSecond, audio.length - at);
				out.write(audio, at, count);
				out.flush();
				at = (at + count) % audio.length;
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			synchronized (addresses) {
				current--;
			}
			exchange.close();
		}
	}
}
