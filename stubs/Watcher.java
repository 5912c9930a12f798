/*
 * Stands in for the box's watcher program: it listens on 127.0.0.1:12111, prints every line a
 * player sends, and sends each line typed on its standard input to the player connected last.
 *
 *   java stubs/Watcher.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Watcher {
	private static volatile PrintWriter player;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(12111, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("watcher on 127.0.0.1:12111");
		Thread typed = new Thread(() -> lines(new InputStreamReader(System.in), true));
		typed.setDaemon(true);
		typed.start();
		while (true) {
			Socket s = server.accept();
			player = new PrintWriter(s.getOutputStream(), true);
			new Thread(() -> {
				try {
					lines(new InputStreamReader(s.getInputStream()), false);
				} catch (IOException e) {
				}
			}).start();
		}
	}

	/** Typed lines go to the player; the player's lines are printed. */
	private static void lines(InputStreamReader from, boolean typed) {
		try (BufferedReader in = new BufferedReader(from)) {
			for (String line; (line = in.readLine()) != null;) {
				if (!typed)
					System.out.println(line);
				else if (player != null)
					player.println(line);
			}
		} catch (IOException e) {
		}
	}
}
