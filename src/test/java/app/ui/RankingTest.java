/*
 * Drives the game's online ranking end to end through the Phone helpers, against a RankingServer
 * process started on a free port and seeded from a temporary players file. The tests run in name
 * order and share the running game, the server's in-memory players and the static fields below, so
 * each one starts at the menu the previous one left. Tests d and f point GameConfig.host at an
 * in-process HttpServer that returns the canned reply, and e kills the server process to reach the
 * failure path.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The online ranking against the stand-in in stubs/, started on a free port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {

    static Process stub;
    static GameScreen menu;
    /**
     * Bytes the in-process server answers with; it is read on each request, so a test can change
     * it between requests.
     */
    static byte[] reply;
    static byte[] lastRequest;

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed before returning,
     * and test d relies on nothing listening there afterwards to get a failed connection.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startGame() throws Exception {
        // Lines are NAME POINTS LEVELS TIME CODE, as the server's main parses them; BOB being
        // taken is what makes the server offer BOB2 in test a.
        File players = File.createTempFile("players", ".txt");
        players.deleteOnExit();
        try (FileWriter out = new FileWriter(players)) {
            out.write("ALICE 300 6 1200 ES\nBOB 250 5 900 UK\n");
        }
        int port = freePort();
        // Runs the server's source file with this JVM's java launcher, passing the port and the
        // players file; stderr is inherited so server errors reach the test output, while stdout
        // is piped for the line below.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankingServer.java", String.valueOf(port), players.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waits for the server's listening line so the game's first request cannot come before the
        // server is bound; if the process dies first, readLine gives null and startup fails.
        assertTrue(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().contains("listening"));
        start("host: localhost:" + port + "\nappId: SUDOKU-0000-0000-0000-0000-00000001\n");
        menu = midlet.gameScreen;
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Test
    public void a_rankingFindsNoNameAndTakesOne() {
        atMenu(0);
        open(21);
        assertEquals(midlet.highScores[2], answer(-5));
        assertEquals(midlet.highScores[1], answer(-5));
        atMenu(12);
        // Repeated presses of one digit cycle through its letters, so three 2s end on C.
        type("222");
        assertEquals("C", GameScreen.textInput.text.toString());
        key(-5, -5);
        assertEquals(midlet.highScores[15], answer(-5));
        key(-1, -5, -8);
        // the same key within a second goes on cycling
        sleep(1100);
        // 22, 666, 22 give B, O, B; BOB is in the players file, so the server's search tries BOB2,
        // finds it free and offers it.
        type("2266622");
        assertEquals("BOB", GameScreen.textInput.text.toString());
        key(-5, -5);
        assertEquals(midlet.highScores[11] + " BOB2", answer(-5));
        atMenu(13);
        assertEquals("BOB2", midlet.alias);
        assertArrayEquals(new String[] {menu.strings[41], menu.strings[42]}, menu.menuItems);
    }

    @Test
    public void b_solveWithNewPointsUploads() {
        key(-7);
        atMenu(0);
        open(0);
        atMenu(1);
        key(-5);
        solve(round(), 1100);
        answer(-5);
        atMenu(15);
        // The file's two players plus the phone, sorted by descending points: ALICE with 300 and
        // BOB with 250 come before BOB2 with 41.
        assertEquals(3, menu.entryCount);
        assertEquals("BOB2", menu.entryNames[menu.entryCount - 1]);
        assertEquals(41, menu.entryScores[2]);
        assertEquals(41, midlet.bestFilled);
    }

    @Test
    public void c_onlineMenuRankingStatisticsAndSending() {
        key(-7);
        atMenu(13);
        assertEquals(2, menu.menuItems.length);
        open(41);
        atMenu(15);
        assertEquals("ALICE", menu.entryNames[0]);
        key(-7);
        atMenu(13);
        open(42);
        atMenu(10);
        assertEquals(1, midlet.gamesWon);
        assertEquals(41, midlet.filledCells);
        key(-7);
        atMenu(13);
        key(-7);
        atMenu(0);
        // points not sent yet: asked first, then listed in the online menu
        midlet.bestFilled = 10;
        open(21);
        assertEquals(midlet.highScores[3], answer(-7));
        atMenu(13);
        open(44);
        atMenu(15);
        assertEquals(41, midlet.bestFilled);
    }

    /**
     * Builds an answer in the server's framing: three 5 bytes, a four-byte big-endian body length,
     * then the low eight bits of each value; frame(3, 3, 'A', 'N', 'N') gives 5 5 5 0 0 0 5 3 3 65
     * 78 78, a status 3 followed by a length-prefixed string.
     */
    static byte[] frame(int... body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(body.length);
        for (int b : body) {
            out.write(b);
        }
        return bytes.toByteArray();
    }

    /**
     * Calls run on the calling thread, so status and response are already set when it returns; the
     * state chooses which request the game sends.
     */
    static GameConfig ask(int state, byte[] answer) {
        reply = answer;
        GameConfig net = new GameConfig(midlet);
        net.state = state;
        net.request = new ByteArrayOutputStream();
        net.run();
        return net;
    }

    /** A ranking list answer with the given number of rows. */
    static byte[] ranking(int rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same layout as writeRanking: status 0, the phone's rank as an int (here equal to the row
        // count), a row-count byte, then code, name, points, levels and time for each row; with 8
        // rows the points run from 100 down to 93.
        out.write(0);
        out.writeInt(rows);
        out.write(rows);
        for (int i = 0; i < rows; i++) {
            out.write(new byte[] {2, 'E', 'S', 1, 'P'});
            out.writeInt(100 - i);
            out.writeInt(3);
            out.writeLong(600);
        }
        byte[] body = bytes.toByteArray();
        int[] values = new int[body.length];
        // frame takes ints; negative bytes keep their low eight bits when they are written back.
        for (int i = 0; i < body.length; i++) {
            values[i] = body[i];
        }
        return frame(values);
    }

    /** Answers every request with reply; the game is pointed at it. */
    static HttpServer fakeServer() throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        fake.createContext("/", exchange -> {
            lastRequest = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        fake.start();
        // Every GameConfig created afterwards talks to this server until host is set again.
        GameConfig.host = "localhost:" + fake.getAddress().getPort();
        return fake;
    }

    @Test
    public void d_answersAreReadByStatus() throws Exception {
        String host = GameConfig.host;
        HttpServer fake = fakeServer();
        try {
            // The status byte is read first, leaving the length-prefixed string in the response
            // stream.
            GameConfig net = ask(2, frame(3, 3, 'A', 'N', 'N'));
            assertEquals(3, net.status);
            assertEquals("ANN", GameConfig.readString(net.response));
            net = ask(3, frame(4, 2, 'J', 'O'));
            assertEquals(4, net.status);
            assertEquals("JO", GameConfig.readString(net.response));
            net = ask(1, frame(6, -9));
            assertEquals(6, net.status);
            assertEquals(-9, (byte) net.response.read());
            // In state 0 the byte after the status, 42, is consumed, leaving 1 and 2.
            net = ask(0, frame(0, 42, 1, 2));
            assertEquals(0, net.status);
            assertArrayEquals(new byte[] {1, 2}, net.response.readAllBytes());
            ask(0, frame(7));
            // The 42 read above is sent back: after the 44-byte header the server's handler
            // expects 82, then a flag 1 for a message id, then the id.
            assertArrayEquals(new byte[] {82, 1, 42}, java.util.Arrays.copyOfRange(lastRequest, 44, 47));
            // the header is searched for past other bytes, a lone 5 included
            byte[] framed = frame(4, 1, 'Z');
            // The prefix 5, 9, 7 begins with a 5 that is not followed by two more, so the search
            // must go on to the real header.
            byte[] noisy = new byte[framed.length + 3];
            noisy[0] = 5;
            noisy[1] = 9;
            noisy[2] = 7;
            System.arraycopy(framed, 0, noisy, 3, framed.length);
            net = ask(3, noisy);
            assertEquals(4, net.status);
            assertEquals("Z", GameConfig.readString(net.response));
            // without it the whole answer is taken by the search: an error
            assertEquals(6, ask(2, new byte[] {2}).status);
        } finally {
            fake.stop(0);
        }
        // Nothing listens on a fresh free port, so the request fails to connect; that also gives
        // status 6, with -5 as the next response byte.
        GameConfig.host = "localhost:" + freePort();
        GameConfig net = ask(3, frame(0));
        assertEquals(6, net.status);
        assertEquals(-5, (byte) net.response.read());
        GameConfig.host = host;
    }

    @Test
    public void e_standInStoppedOffersRetry() throws Exception {
        // waitFor makes sure the process has exited before the game asks again.
        stub.destroy();
        stub.waitFor();
        atMenu(15);
        key(-7);
        atMenu(13);
        open(41);
        assertTrue(answer(-5).endsWith(midlet.highScores[14]));
        assertTrue(answer(-7).endsWith(midlet.highScores[14]));
        atMenu(0);
    }

    @Test
    public void f_shortRankingAfterLongAndNameAfterSolve() throws Exception {
        HttpServer fake = fakeServer();
        try {
            open(21);
            atMenu(13);
            // Eight rows make the list scrollable; the one-row answer that follows checks that the
            // flag is cleared again.
            reply = ranking(8);
            open(41);
            atMenu(15);
            assertTrue(menu.scrollable);
            key(-7);
            atMenu(13);
            reply = ranking(1);
            open(41);
            atMenu(15);
            assertFalse(menu.scrollable);
            key(-7);
            atMenu(13);
            key(-7);
            atMenu(0);
            // a solve with new points and no name: the server doesn't know the phone, the player takes name entry
            midlet.alias = "";
            midlet.bestFilled = 0;
            reply = frame(7);
            open(0);
            atMenu(1);
            while (menu.levelIndex != 0) {
                key(-3);
            }
            key(-5);
            solve(round(), 0);
            answer(-5);
            assertEquals(midlet.highScores[1], answer(-5));
            atMenu(12);
            assertNull(menu.menuItems);
        } finally {
            fake.stop(0);
        }
    }
}
