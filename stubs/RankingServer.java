/*
 * STAND-IN for the online ranking server, which can't be had. Not part of the game.
 *
 * A plain HTTP server that answers the game's ranking requests on POST /pg/..., in the framing
 * GameConfig.sendRequest writes and reads. The requests name no player, so it serves one phone.
 * Players live in memory; others can be read at start from a file of lines
 * "NAME POINTS LEVELS TIME [CODE]".
 *
 *   java stubs/RankingServer.java PORT [PLAYERS_FILE]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RankingServer {

    static class Player {
        String code = "";
        String name;
        int points;
        int levels;
        long time;
        boolean ranked;
    }

    static final List<Player> players = new ArrayList<>();
    static final Player phone = new Player();
    static byte messageId = 0;

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 4) {
                    continue;
                }
                Player player = new Player();
                player.name = fields[0].toUpperCase();
                player.points = Integer.parseInt(fields[1]);
                player.levels = Integer.parseInt(fields[2]);
                player.time = Long.parseLong(fields[3]);
                player.code = fields.length > 4 ? fields[4] : "";
                player.ranked = true;
                players.add(player);
            }
        }
        players.add(phone);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/pg/", RankingServer::handle);
        server.start();
        System.out.println("ranking stand-in listening on port " + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        byte[] header = new byte[44];
        in.readFully(header);
        int type = header[7];
        boolean withMessageId = false;
        if (type == 2) {
            in.read(); // 82
            withMessageId = in.read() == 1;
            if (withMessageId) {
                in.read();
            }
        }
        byte[] payload = in.readAllBytes();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (type == 3) {
            if (phone.name == null) {
                out.writeByte(0);
            } else {
                out.writeByte(4);
                writeString(out, phone.name);
            }
        } else if (type == 1) {
            String name = new String(payload).toUpperCase();
            if (holder(name) != null && holder(name) != phone) {
                String free = name;
                for (int n = 2; holder(free) != null; n++) {
                    free = name + n;
                }
                out.writeByte(3);
                writeString(out, free);
            } else {
                phone.name = name;
                out.writeByte(0);
            }
        } else if (withMessageId) {
            if (phone.name == null) {
                out.writeByte(7);
            } else {
                // three records: 0, id, kind (2 an int, 3 a long), then the value
                DataInputStream records = new DataInputStream(new ByteArrayInputStream(payload));
                for (int i = 0; i < 3; i++) {
                    records.read();
                    int id = records.read();
                    long value = records.read() == 3 ? records.readLong() : records.readInt();
                    if (id == 1) {
                        phone.points = (int) value;
                    } else if (id == 2) {
                        phone.levels = (int) value;
                    } else {
                        phone.time = value;
                    }
                }
                phone.ranked = true;
                out.writeByte(0);
                out.writeByte(++messageId);
                writeRanking(out);
            }
        } else {
            out.writeByte(0);
            writeRanking(out);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream framed = new DataOutputStream(answer);
        framed.write(new byte[]{5, 5, 5});
        framed.writeInt(body.size());
        body.writeTo(framed);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, answer.size());
        exchange.getResponseBody().write(answer.toByteArray());
        exchange.close();
    }

    static Player holder(String name) {
        for (Player player : players) {
            if (name.equals(player.name)) {
                return player;
            }
        }
        return null;
    }

    static void writeString(DataOutputStream out, String text) throws IOException {
        out.writeByte(text.length());
        out.write(text.getBytes());
    }

    /** The phone's rank (0 without one), the row count, then the five best and the phone's row. */
    static void writeRanking(DataOutputStream out) throws IOException {
        List<Player> ranked = new ArrayList<>();
        for (Player player : players) {
            if (player.ranked && player.name != null) {
                ranked.add(player);
            }
        }
        ranked.sort(Comparator.comparingInt((Player p) -> -p.points).thenComparingLong(p -> p.time));
        int rank = ranked.indexOf(phone) + 1;
        List<Player> rows = new ArrayList<>(ranked.subList(0, Math.min(5, ranked.size())));
        if (rank > 5) {
            rows.add(phone);
        }
        out.writeInt(rank);
        out.writeByte(rows.size());
        for (Player player : rows) {
            writeString(out, player.code);
            writeString(out, player.name);
            out.writeInt(player.points);
            out.writeInt(player.levels);
            out.writeLong(player.time);
        }
    }
}
