/*
 * Stand-in for the game server. A game's server is not rebuilt: this plain stand-in lets the
 * app's code run against something real on this machine. It keeps its state in memory (players by
 * id and token, their records and preferences), answers each command of the app with a reply built
 * from what it was sent and from that state, and pushes the server status. It speaks the app's
 * wire form (ServerConnection): one JSON object a line, {"cmd", "data"} in and {"type", "data"}
 * out.
 *
 * Start: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.GameServer
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer implements Closeable {
  public static final int PORT = 7420;
  /** The game types whose preferences a player keeps. */
  static final String[] GAME_TYPES = {"shogi10", "shogi", "shogi2", "tsuitate"};
  /** Problems a player may start a day, by game type. */
  static final int DAILY_SOLVING_LIMIT = 10;

  final Gson gson = new Gson();
  final ServerSocket socket;
  final List<Client> clients = new CopyOnWriteArrayList<>();
  final Map<String, Player> players = new LinkedHashMap<>();
  /** News shown on the launcher's ticker. */
  public final List<String> news = new ArrayList<>();
  /** Game types under maintenance, with how many minutes are left. */
  public final Map<String, Integer> down = new HashMap<>();
  /** The official tournament: name/gtype/title/description, and when it starts and ends (ms). */
  public String officialTournament;
  public long officialStart, officialEnd;
  /** Reports the app sent that need no answer: their command and payload, in order. */
  public final List<String> reports = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    server.news.add("Welcome to the stand-in server");
    server.officialTournament = "weekly/shogi/Weekly/Every week";
    server.officialStart = System.currentTimeMillis() + 3600_000L;
    server.officialEnd = server.officialStart + 3600_000L;
    System.out.println("stand-in game server on port " + server.socket.getLocalPort());
  }

  public GameServer(int port) throws IOException {
    socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(this::acceptLoop, "stand-in-accept");
    accept.start();
  }

  @Override
  public void close() throws IOException {
    socket.close();
    for (Client c : clients) c.close();
  }

  /** Adds an account, as the server's log-in page does when a user signs up. */
  public synchronized Player addPlayer(String id, String name, String token) {
    Player p = new Player(id, name, token);
    players.put(id, p);
    return p;
  }

  /** Drops every connection, as a server restart would. */
  public void dropConnections() {
    for (Client c : clients) c.close();
  }

  private void acceptLoop() {
    try {
      while (!socket.isClosed()) {
        Client c = new Client(socket.accept());
        clients.add(c);
        new Thread(c::readLoop, "stand-in-client").start();
        synchronized (this) {
          c.send("status", status());
        }
      }
    } catch (IOException e) {
      // closed
    }
  }

  // ---- the clients

  class Client {
    final Socket s;
    final Writer out;
    Player player;

    Client(Socket s) throws IOException {
      this.s = s;
      this.out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
    }

    void readLoop() {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
          if (line.isEmpty()) continue;
          JsonObject message = JsonParser.parseString(line).getAsJsonObject();
          JsonElement data = message.get("data");
          synchronized (GameServer.this) {
            handle(this, message.get("cmd").getAsString(), data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject());
          }
        }
      } catch (IOException | RuntimeException e) {
        // the client is gone
      }
      close();
    }

    void send(String type, Object body) {
      JsonObject message = new JsonObject();
      message.addProperty("type", type);
      message.add("data", gson.toJsonTree(body));
      try {
        synchronized (out) {
          out.write(message.toString());
          out.write('\n');
          out.flush();
        }
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      clients.remove(this);
      try {
        s.close();
      } catch (IOException ignored) {
        // closing anyway
      }
    }
  }

  // ---- players

  public static class Player {
    public final String id, token;
    public String name, avatar = "", url = "", pass = "";
    public final List<String> avatars = new ArrayList<>();
    final Map<String, Record> records = new HashMap<>();
    final Map<String, int[]> prefs = new HashMap<>();

    Player(String id, String name, String token) {
      this.id = id;
      this.name = name;
      this.token = token;
      avatars.add("no_avatar");
    }

    Record record(String gtype) {
      return records.computeIfAbsent(gtype, g -> new Record());
    }

    int[] prefs(String gtype) {
      return prefs.computeIfAbsent(gtype, g -> new int[] {1, 0});
    }
  }

  /** A player's results in one game type. */
  static class Record {
    float rating = 1500, high = 1500;
    int win, loss, draw, streak, maxStreak;
    /** "category/name" (teban/sente, kakoi/..., senkei/...) to rating, win, loss, draw. */
    final Map<String, int[]> split = new LinkedHashMap<>();
  }

  /** The account named by id and token; an id seen for the first time is signed up with them. */
  Player auth(String id, String token) {
    if (id == null || id.isEmpty()) return null;
    Player p = players.get(id);
    if (p == null) return addPlayer(id, id, token);
    return p.token.equals(token) ? p : null;
  }

  static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  // ---- commands

  void handle(Client c, String cmd, JsonObject d) {
    switch (cmd) {
      case "fwAK":
        c.send(cmd, record(str(d, "gtype"), str(d, "id")));
        break;
      case "fwAKvwADD4iJw": {
        Player p = auth(str(d, "id"), str(d, "token"));
        if (p != null) c.send(cmd, config(p));
        else c.send("accountError", error("authorization"));
        break;
      }
      case "KAkIKnvfanlDA": {
        Player p = auth(str(d, "userId"), str(d, "token"));
        if (p == null) {
          c.send("accountError", error("authorization"));
          break;
        }
        int[] prefs = p.prefs(str(d, "gtype"));
        if (d.has("botpref")) prefs[0] = d.get("botpref").getAsInt();
        if (d.has("handiPref")) prefs[1] = d.get("handiPref").getAsInt();
        c.send(cmd, config(p));
        break;
      }
      case "fwAKvfanlDA": {
        Player p = auth(str(d, "id"), str(d, "token"));
        if (p == null) {
          c.send("accountError", error("authorization"));
          break;
        }
        if (d.has("avatar")) p.avatar = str(d, "avatar");
        if (d.has("url")) p.url = str(d, "url");
        Map<String, String> reply = new HashMap<>();
        reply.put("id", p.id);
        c.send(cmd, reply);
        break;
      }
      case "iAswvwfxwkK4xA": // start-up
        reports.add(cmd + " " + d);
        c.send("status", status());
        c.send("profile", profile());
        break;
      case "Ml4QxIYvfiKAln": // heartbeat
        reports.add(cmd + " " + d);
        c.player = players.get(str(d, "userId"));
        c.send("status", status());
        break;
      default:
        // install, map start and end, pass, game name: kept, no answer
        reports.add(cmd + " " + d);
        break;
    }
  }

  static Map<String, String> error(String error) {
    Map<String, String> m = new HashMap<>();
    m.put("error", error);
    return m;
  }

  Map<String, Object> status() {
    Map<String, Object> m = new HashMap<>();
    m.put("connected", clients.size());
    m.put("games", 0);
    m.put("solving", 0);
    m.put("run", 0);
    m.put("maintenance", false);
    Map<String, Integer> sq = new HashMap<>();
    for (String g : GAME_TYPES) sq.put(g, DAILY_SOLVING_LIMIT);
    m.put("sq", sq);
    m.put("down", new HashMap<>(down));
    m.put("mode", "normal");
    if (officialTournament != null) {
      long now = System.currentTimeMillis();
      m.put("tourn", officialTournament + "/" + Math.max(0, (officialStart - now) / 1000)
          + "/" + Math.max(0, (officialEnd - now) / 1000));
    }
    return m;
  }

  Map<String, Object> profile() {
    List<Map<String, String>> articles = new ArrayList<>();
    for (String n : news) {
      Map<String, String> a = new HashMap<>();
      a.put("body", n);
      articles.add(a);
    }
    Map<String, Object> m = new HashMap<>();
    m.put("articles", articles);
    return m;
  }

  Map<String, Object> config(Player p) {
    List<Map<String, Object>> records = new ArrayList<>();
    for (String g : GAME_TYPES) {
      Map<String, Object> r = new HashMap<>();
      r.put("gtype", g);
      r.put("botpref", p.prefs(g)[0]);
      r.put("handiPref", p.prefs(g)[1]);
      records.add(r);
    }
    Map<String, Object> m = new HashMap<>();
    m.put("id", p.id);
    m.put("url", p.url);
    m.put("pass", p.pass);
    m.put("records", records);
    return m;
  }

  /** A player's record in one game type, with the ranking among the players of that type. */
  Map<String, Object> record(String gtype, String id) {
    Map<String, Object> m = new HashMap<>();
    m.put("gtype", gtype);
    m.put("id", id);
    Player p = players.get(id);
    if (p == null) {
      m.put("error", "no_user");
      return m;
    }
    Record r = p.record(gtype);
    int upper = 0, among = 0;
    for (Player o : players.values()) {
      among++;
      if (o.record(gtype).rating > r.rating) upper++;
    }
    List<String> records = new ArrayList<>();
    for (Map.Entry<String, Record> e : p.records.entrySet()) {
      records.add(e.getKey() + "/" + (int) e.getValue().rating);
    }
    List<String> srecords = new ArrayList<>();
    for (Map.Entry<String, int[]> e : r.split.entrySet()) {
      int[] v = e.getValue();
      srecords.add(e.getKey() + "/" + v[0] + "/" + v[1] + "/" + v[2] + "/" + v[3]);
    }
    m.put("name", p.name);
    m.put("win", r.win);
    m.put("loss", r.loss);
    m.put("draw", r.draw);
    m.put("streak", r.streak);
    m.put("maxStreak", r.maxStreak);
    m.put("rating", r.rating);
    m.put("high", r.high);
    m.put("dan", danOf(r.rating));
    m.put("upper", upper);
    m.put("among", among);
    m.put("records", records);
    m.put("srecords", srecords);
    m.put("avatar", p.avatar);
    m.put("avatars", p.avatars);
    m.put("url", p.url);
    return m;
  }

  /** Kyu below 1800 (negative), dan from 1800 in steps of 100. */
  static int danOf(float rating) {
    return rating >= 1800 ? (int) ((rating - 1800) / 100) : -1 - (int) ((1800 - rating) / 100);
  }
}
