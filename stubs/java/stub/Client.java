// Stand-in for the Minecraft 1.21.1 client with NeoForge 21.1 (see README): starts the mixin
// loader, then reads the server's packets from standard input, one a line. It names no game class
// itself, so none loads before the loader.
package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Client {
    public static void main(String[] args) throws Exception {
        MixinLoader.start();
        Connection connection = new Connection();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) connection.run(line);
    }
}
