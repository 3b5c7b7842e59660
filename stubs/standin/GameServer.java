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
import java.util.UUID;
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
  public final Map<String, Player> players = new LinkedHashMap<>();
  /** News shown on the launcher's ticker. */
  public final List<String> news = new ArrayList<>();
  /** Game types under maintenance, with how many minutes are left. */
  public final Map<String, Integer> down = new HashMap<>();
  /** The official tournament: name/gtype/title/description, and when it starts and ends (ms). */
  public String officialTournament;
  public long officialStart, officialEnd;
  /** Games by id, and the players waiting for an opponent. */
  public final Map<String, Game> games = new LinkedHashMap<>();
  public final Map<String, Tournament> tournaments = new LinkedHashMap<>();
  final Map<String, Solving> solvings = new LinkedHashMap<>();
  final Map<String, Run> runs = new LinkedHashMap<>();
  /** A timed run's time, ms. */
  public static int RUN_TIME = 180_000;
  /** A rated problem's time, seconds. */
  public static int SOLVING_LIMIT = 60;
  final List<Seat> waiting = new ArrayList<>();
  /** Clients that follow the list of live games, with the game type they follow. */
  final Map<Client, String> subscribers = new java.util.concurrent.ConcurrentHashMap<>();
  static final int PAGE_SIZE = 10;
  /** Reports of opponents, by the reporting player's id. */
  final Map<String, List<String>> opponentReports = new HashMap<>();
  /** How many opponents a player may report a day. */
  public static final int DAILY_REPORTS = 3;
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
    // the problem collection, over HTTP on the next port
    http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1), 0);
    http.createContext("/problems/shogi", exchange -> {
      byte[] body = gson.toJson(collection()).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    http.start();
    Thread accept = new Thread(this::acceptLoop, "stand-in-accept");
    accept.start();
  }

  private volatile boolean closed;
  final com.sun.net.httpserver.HttpServer http;

  @Override
  public void close() throws IOException {
    closed = true;
    http.stop(0);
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
        if (closed) { // accepted while closing: close() may have missed it
          c.close();
          break;
        }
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
      subscribers.remove(this);
      synchronized (GameServer.this) {
        waiting.removeIf(w -> w.client == this);
        for (Game g : games.values()) g.watchers.remove(this);
      }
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
    public String name, avatar = "fox", url = "", pass = "";
    public final List<String> avatars = new ArrayList<>();
    final Map<String, Record> records = new HashMap<>();
    final List<Solving> solving = new ArrayList<>();
    float solvingRating = 1500, solvingHigh = 1500;
    final Map<String, int[]> prefs = new HashMap<>();

    Player(String id, String name, String token) {
      this.id = id;
      this.name = name;
      this.token = token;
      avatars.add("fox");
      avatars.add("crane");
      avatars.add("tanuki");
    }

    /** The record in a game type, read: one the player does not hold is not stored. */
    Record record(String gtype) {
      return records.getOrDefault(gtype, new Record());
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
      case "fwAK": {
        // a token comes with the own profile: an id seen for the first time is signed up with it,
        // a token that is not the player's is refused
        boolean refused = str(d, "token") != null && auth(str(d, "id"), str(d, "token")) == null;
        Map<String, Object> record = record(str(d, "gtype"), str(d, "id"));
        if (refused) record.put("error", "authorization");
        c.send(cmd, record);
        break;
      }
      case "DIfKivkKAlDA": { // create
        Tournament t = new Tournament();
        t.id = "t" + (tournaments.size() + 1);
        t.name = str(d, "name");
        t.gtype = str(d, "gtype");
        t.owner = str(d, "owner");
        long now = System.currentTimeMillis();
        t.start = now + d.get("start").getAsLong() * 1000;
        t.end = now + d.get("end").getAsLong() * 1000;
        tournaments.put(t.id, t);
        c.send(cmd, t.json(null));
        break;
      }
      case "DIfKiw": { // the ongoing tournaments of a game type
        List<Map<String, Object>> list = new ArrayList<>();
        for (Tournament t : tournaments.values()) {
          if (t.gtype.equals(str(d, "gtype")) && t.end > System.currentTimeMillis()) list.add(t.json(null));
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("tourns", list);
        c.send(cmd, reply);
        break;
      }
      case "DIfKi": // one tournament, and a registration when it names a user
      case "DIfKivalKDlmA": {
        Tournament t = tournaments.get(str(d, "id"));
        if (t == null) {
          c.send(cmd, error("not_found"));
          break;
        }
        String error = null;
        String user = str(d, "userName");
        if (user != null) {
          if (t.end <= System.currentTimeMillis()) error = "ended";
          else if (t.users.contains(user)) error = "already";
          else t.users.add(user);
        }
        c.send(cmd, t.json(error));
        break;
      }
      case "DIfKivkfK": { // a player's latest tournament
        Tournament latest = null;
        for (Tournament t : tournaments.values()) {
          if (t.gtype.equals(str(d, "gtype")) && t.users.contains(str(d, "userName"))
              && (latest == null || t.start >= latest.start)) latest = t;
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("userName", str(d, "userName"));
        if (latest == null) {
          reply.put("error", "none");
        } else {
          long now = System.currentTimeMillis();
          List<String> table = latest.standings();
          int rank = 0;
          while (!table.get(rank).startsWith(str(d, "userName") + "/")) rank++;
          String[] row = table.get(rank).split("/");
          Player p = byName(str(d, "userName"));
          reply.put("id", latest.id);
          reply.put("name", latest.name);
          reply.put("gtype", latest.gtype);
          reply.put("owner", latest.owner);
          reply.put("start", (latest.start - now) / 1000);
          reply.put("end", latest.end <= now ? -1 : (latest.end - now) / 1000);
          reply.put("rank", rank);
          reply.put("n", table.size());
          reply.put("score", (p == null ? 1500 : (int) p.record(latest.gtype).rating) + "/" + row[2] + "/" + row[3] + "/" + row[4]);
        }
        c.send(cmd, reply);
        break;
      }
      // ---- mate problems: the rated game, its history and rating, the timed run, the engine
      case "wIQ04iJvMlDk9": { // a new rated problem
        Player p = auth(str(d, "userId"), str(d, "token"));
        if (p == null) {
          c.send(cmd, error("authorization"));
          break;
        }
        Problem problem = problems[p.solving.size() % problems.length];
        Solving g = new Solving();
        g.id = "s" + (solvings.size() + 1);
        g.player = p;
        g.problem = problem;
        g.started = System.currentTimeMillis();
        solvings.put(g.id, g);
        p.solving.add(g);
        c.send(cmd, g.json());
        break;
      }
      case "wIQ04iJvwIQ0An": // solved
      case "wIQ04iJvgl4QAn": { // given up, out of time, or lost
        Solving g = solvings.get(str(d, "_id"));
        if (g == null) {
          c.send(cmd, reason("not_found"));
          break;
        }
        if (g.live) g.finish(cmd.equals("wIQ04iJvwIQ0An"));
        c.send(cmd, g.json());
        break;
      }
      case "wIQ04iJva4iJ": { // refresh: the state goes back only once the game is over
        Solving g = solvings.get(str(d, "_id"));
        if (g != null && !g.live) c.send(cmd, g.json());
        break;
      }
      case "wIQ04iJvJlMA": { // a past game
        Solving g = solvings.get(str(d, "_id"));
        c.send(cmd, g == null ? error("not_found") : g.json());
        break;
      }
      case "wIQ04iJvfwAK": { // the solving rating
        Player p = players.get(str(d, "userId"));
        Map<String, Object> m = new HashMap<>();
        m.put("userId", str(d, "userId"));
        m.put("gtype", str(d, "gtype"));
        if (p == null) {
          m.put("error", "no_user");
        } else {
          int win = 0, loss = 0;
          for (Solving g : p.solving) if (!g.live) { if (g.result == 1) win++; else loss++; }
          m.put("rating", p.solvingRating);
          m.put("high", p.solvingHigh);
          m.put("hiddenR", 0);
          m.put("win", win);
          m.put("loss", loss);
        }
        c.send(cmd, m);
        break;
      }
      case "wIQ04iJv94wDIKH": { // the past rated games
        Player p = players.get(str(d, "userId"));
        List<Map<String, Object>> list = new ArrayList<>();
        if (p != null) for (Solving g : p.solving) if (!g.live) list.add(0, g.json());
        Map<String, Object> m = new HashMap<>();
        m.put("userId", str(d, "userId"));
        m.put("gtype", str(d, "gtype"));
        m.put("games", list);
        c.send(cmd, m);
        break;
      }
      case "AiJ4iAvlwm": { // the defence
        fm.wars.gomoku.ServerEngine.Choice choice = fm.wars.gomoku.ServerEngine.defend(str(d, "sfen"));
        Map<String, Object> m = new HashMap<>();
        m.put("sfen", str(d, "sfen"));
        m.put("move", choice == null ? "resign" : choice.engineMove);
        m.put("score", choice == null ? -99999 : choice.score);
        c.send(cmd, m);
        break;
      }
      case "wIQ04iJFKfivMlDk9": { // a timed run starts
        Player p = auth(str(d, "userId"), str(d, "token"));
        if (p == null) {
          c.send(cmd, reason("user"));
          break;
        }
        Run run = new Run();
        run.id = "r" + (runs.size() + 1);
        run.remTime = RUN_TIME;
        runs.put(run.id, run);
        c.send(cmd, run.json());
        break;
      }
      case "wIQ04iJFKfiviAYD": { // an answer: the next problem
        Run run = runs.get(str(d, "gameId"));
        if (run == null) break;
        run.win += d.get("result").getAsInt();
        run.remTime = d.get("remTime").getAsInt();
        run.count++;
        c.send(cmd, run.json());
        break;
      }
      case "wIQ04iJFKfivg4i4w9": { // time is up: the result
        Run run = runs.get(str(d, "gameId"));
        if (run == null) break;
        int rank = 1;
        for (Run other : runs.values()) if (other.finished && other.win > run.win) rank++;
        run.finished = true;
        Map<String, Object> m = new HashMap<>();
        m.put("rank", rank);
        m.put("win", run.win);
        m.put("estimated", 1200 + 50 * run.win);
        c.send(cmd, m);
        break;
      }
      case "fwAKw":
        c.send(cmd, d.has("prefix") ? byPrefix(str(d, "prefix"))
            : ranking(str(d, "gtype"), str(d, "category"), str(d, "name"), Integer.parseInt(str(d, "page"))));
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
        c.send("status", status());
        break;
      case "MlDk9":
        seat(c, d);
        break;
      case "MlDk9FklikAQ":
        waiting.removeIf(w -> w.client == c);
        break;
      case "JlMA": {
        Game g = games.get(str(d, "id"));
        if (g == null) {
          c.send(cmd, reason("not_found"));
        } else {
          if (g.seatOf(str(d, "user_id")) < 0) g.watchers.add(c);
          c.send(cmd, g.json());
          pushWatchers(g);
        }
        break;
      }
      case "JlMAFwDIa": {
        Game g = games.get(str(d, "id"));
        if (g != null && g.watchers.remove(c)) pushWatchers(g);
        break;
      }
      case "MI0A":
        move(c, d);
        break;
      case "JlMAw":
        if (d.has("page")) {
          subscribers.put(c, str(d, "gtype"));
          c.send(cmd, page(str(d, "gtype"), d.get("page").getAsInt()));
        } else {
          c.send(cmd, finishedGames(str(d, "gtype"), str(d, "userId"), str(d, "attr")));
        }
        break;
      case "JlMAwFwDIa":
        subscribers.remove(c);
        break;
      case "JlMAv94iD": // a hint for a position
      case "kafJlMAvlwm": { // the computer's move
        fm.wars.gomoku.ServerEngine.Choice choice = fm.wars.gomoku.ServerEngine.choose(str(d, "board"));
        Map<String, Object> reply = new HashMap<>();
        reply.put("checksum", str(d, "checksum"));
        if (cmd.equals("JlMAv94iD")) {
          reply.put("move", choice == null ? "resign" : choice.move);
          reply.put("score", choice == null ? -99999 : choice.score);
        } else {
          reply.put("move", choice == null ? "" : choice.move);
          if (choice == null) reply.put("finalStatus", "LOSE:RESIGN");
          else if (choice.mates) reply.put("finalStatus", "WIN:MATE");
        }
        c.send(cmd, reply);
        break;
      }
      case "KAaIKDvPfIDl": {
        Player p = auth(str(d, "userId"), str(d, "token"));
        Map<String, Object> reply = new HashMap<>();
        reply.put("userId", str(d, "userId"));
        reply.put("gtype", str(d, "gtype"));
        reply.put("n", p == null ? 0 : DAILY_REPORTS - reportsToday(p.id).size());
        c.send(cmd, reply);
        break;
      }
      case "KAaIKD": {
        Player p = auth(str(d, "userId"), str(d, "token"));
        Map<String, String> reply = new HashMap<>();
        if (p == null) {
          reply.put("error", "authorization");
        } else if (reportsToday(p.id).size() >= DAILY_REPORTS) {
          reply.put("error", "quota");
        } else {
          reportsToday(p.id).add(str(d, "opponent") + " " + str(d, "gameId") + " " + str(d, "reason") + " " + str(d, "detail"));
        }
        c.send(cmd, reply);
        break;
      }
      default:
        // install, map start and end, pass, game name: kept, no answer
        reports.add(cmd + " " + d);
        break;
    }
  }

  static Map<String, String> reason(String reason) {
    Map<String, String> m = new HashMap<>();
    m.put("reason", reason);
    return m;
  }

  /** The reports a player made today (the day in UTC). */
  List<String> reportsToday(String id) {
    String key = id + "/" + System.currentTimeMillis() / 86_400_000L;
    return opponentReports.computeIfAbsent(key, k -> new ArrayList<>());
  }

  static Map<String, String> error(String error) {
    Map<String, String> m = new HashMap<>();
    m.put("error", error);
    return m;
  }

  Map<String, Object> status() {
    Map<String, Object> m = new HashMap<>();
    m.put("connected", clients.size());
    m.put("games", games.values().stream().filter(g -> !g.finished).count());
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
      if (!o.records.containsKey(gtype)) continue;
      among++;
      if (o.record(gtype).rating > r.rating) upper++;
    }
    if (!p.records.containsKey(gtype)) upper = -1; // a player who never played the game type is not ranked in it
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
    // the next promotion: the next hundred of rating, or ten wins, or five in a row
    Map<String, Integer> conditions = new HashMap<>();
    conditions.put("rating", ((int) r.rating / 100 + 1) * 100);
    conditions.put("win", 10);
    conditions.put("streak", 5);
    m.put("conditions", conditions);
    m.put("winSince", r.win);
    m.put("streakSince", Math.max(0, r.streak));
    int total = totalScore(p), totalRank = 1;
    for (Player o : players.values()) if (totalScore(o) > total) totalRank++;
    m.put("totalScore", total);
    m.put("totalRank", totalRank);
    m.put("totalNum", players.size());
    return m;
  }

  /** The total ranking's score: ten a win and five a draw, in every game type. */
  static int totalScore(Player p) {
    int score = 0;
    for (Record r : p.records.values()) score += 10 * r.win + 5 * r.draw;
    return score;
  }

  static final int RANKING_PAGE = 20;

  /** Players whose name starts with the prefix, in name order; ten at most. */
  Map<String, Object> byPrefix(String prefix) {
    List<Player> found = new ArrayList<>();
    for (Player p : players.values()) {
      if (p.name.toLowerCase().startsWith(prefix.toLowerCase())) found.add(p);
    }
    found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    List<Map<String, Object>> users = new ArrayList<>();
    for (Player p : found.subList(0, Math.min(10, found.size()))) users.add(rank(p, 0, p.record("shogi").rating));
    Map<String, Object> m = new HashMap<>();
    m.put("start", 0);
    m.put("page", 0);
    m.put("total", found.size());
    m.put("users", users);
    return m;
  }

  /**
   * A page of a ranking: by total score ("total"), by rating in a game type, or by rating with one
   * opening or castle (category and name).
   */
  Map<String, Object> ranking(String gtype, String category, String name, int page) {
    List<Map<String, Object>> all = new ArrayList<>();
    for (Player p : players.values()) {
      if (gtype.equals("total")) {
        all.add(rank(p, totalScore(p), p.record("shogi").rating));
      } else if (category != null) {
        int[] v = p.record(gtype).split.get(category + "/" + name);
        if (v != null) all.add(rank(p, v[1], v[0]));
      } else if (p.records.containsKey(gtype)) {
        all.add(rank(p, p.record(gtype).win, p.record(gtype).rating));
      }
    }
    all.sort((a, b) -> gtype.equals("total") ? (Integer) b.get("score") - (Integer) a.get("score")
        : Float.compare((Float) b.get("rating"), (Float) a.get("rating")));
    Map<String, Object> m = new HashMap<>();
    m.put("gtype", gtype);
    m.put("page", page);
    m.put("start", page * RANKING_PAGE);
    m.put("total", all.size());
    m.put("users", all.subList(Math.min(all.size(), page * RANKING_PAGE), Math.min(all.size(), (page + 1) * RANKING_PAGE)));
    return m;
  }

  static Map<String, Object> rank(Player p, int score, float rating) {
    Map<String, Object> u = new HashMap<>();
    u.put("name", p.name);
    u.put("score", score);
    u.put("rating", rating);
    return u;
  }

  // ---- mate problems

  /** A problem: the position (placement, side, hands), its rating and its results. */
  static class Problem {
    final String data;
    float rating;
    int solved, failed;

    Problem(String data, float rating) {
      this.data = data;
      this.rating = rating;
    }
  }

  /** Mates in three and in one; the attacker moves up the board. */
  final Problem[] problems = {
      new Problem("2k6/9/3S5/4R4/9/9/9/9/9 b PR", 1600),
      new Problem("8k/6g2/7S1/9/9/9/9/9/9 b G", 1300),
      new Problem("1k7/s8/2R6/9/9/9/9/9/9 b RR", 1550),
      new Problem("3lkl3/9/4G4/9/9/9/9/9/9 b G", 1250),
  };

  /** A rated problem a player is solving, or solved or failed. */
  class Solving {
    String id;
    Player player;
    Problem problem;
    long started, ended;
    boolean live = true;
    int result;
    float oldUR, newUR, oldPR, newPR;

    void finish(boolean solved) {
      live = false;
      ended = System.currentTimeMillis();
      result = solved ? 1 : 0;
      oldUR = player.solvingRating;
      oldPR = problem.rating;
      float expected = (float) (1 / (1 + Math.pow(10, (problem.rating - player.solvingRating) / 400)));
      float change = 32 * (result - expected);
      player.solvingRating += change;
      player.solvingHigh = Math.max(player.solvingHigh, player.solvingRating);
      problem.rating -= change;
      if (solved) problem.solved++; else problem.failed++;
      newUR = player.solvingRating;
      newPR = problem.rating;
    }

    Map<String, Object> json() {
      Map<String, Object> m = new HashMap<>();
      m.put("_id", id);
      m.put("userId", player.id);
      m.put("gtype", "shogi");
      m.put("pdata", problem.data);
      m.put("isotope", 0);
      m.put("limit", SOLVING_LIMIT);
      m.put("live", live);
      m.put("pwin", problem.failed);
      m.put("ploss", problem.solved);
      m.put("oldPR", live ? problem.rating : oldPR);
      m.put("newPR", live ? problem.rating : newPR);
      if (!live) {
        m.put("result", result);
        m.put("oldUR", oldUR);
        m.put("newUR", newUR);
        m.put("rdiff", newUR - oldUR);
        int wins = 0;
        for (Solving g : player.solving) if (!g.live && g.result == 1) wins++;
        m.put("newUWin", wins);
        m.put("ago", (System.currentTimeMillis() - ended) / 1000);
      }
      return m;
    }
  }

  /** A timed run: one problem after another until the time is up. */
  class Run {
    String id;
    int count, win, remTime;
    boolean finished;

    Map<String, Object> json() {
      List<Map<String, Object>> list = new ArrayList<>();
      for (int i = 0; i <= count; i++) {
        Map<String, Object> e = new HashMap<>();
        e.put("data", problems[i % problems.length].data);
        e.put("isotope", 0);
        e.put("remTime", remTime);
        list.add(e);
      }
      Map<String, Object> m = new HashMap<>();
      m.put("id", id);
      m.put("problems", list);
      m.put("win", win);
      return m;
    }
  }

  /**
   * The problem collection: each problem's tree has the position (board keys column * 11 + row,
   * hands in columns 0 and 10; the defender's pieces are 0x10 + kind) and the moves from it.
   */
  List<Map<String, Object>> collection() {
    List<Map<String, Object>> list = new ArrayList<>();
    // a mate in one: a gold on the king's head, held by the gold below
    Map<String, Integer> mate = new HashMap<>();
    mate.put("" + (4 * 11 + 1), 2 | 0x10);
    mate.put("" + (5 * 11 + 1), 8 | 0x10);
    mate.put("" + (6 * 11 + 1), 2 | 0x10);
    mate.put("" + (5 * 11 + 3), 5);
    mate.put("" + (0 * 11 + 5), 1);
    list.add(problem("p1", 1, 0, 0, mate, new Object[][] {
        {"Mate in one", 1, null, 0}, {"Correct: the gold on the head of the king", 0, "0052KI", 0}}));
    // a tesuji: the rook takes the gold that no piece guards
    Map<String, Integer> tesuji = new HashMap<>();
    tesuji.put("" + (5 * 11 + 1), 8 | 0x10);
    tesuji.put("" + (5 * 11 + 5), 5 | 0x10);
    tesuji.put("" + (5 * 11 + 9), 7);
    tesuji.put("" + (1 * 11 + 9), 8);
    list.add(problem("p2", 2, 1, 1, tesuji, new Object[][] {
        {"Win a piece", 1, null, 0}, {"Correct: the gold was not guarded", 0, "5955HI", 0}}));
    return list;
  }

  /** A problem with its tree: each node is {label, first child, move, next sibling}. */
  Map<String, Object> problem(String id, int number, int level, int kind, Map<String, Integer> board, Object[][] nodes) {
    List<Map<String, Object>> tree = new ArrayList<>();
    for (Object[] n : nodes) {
      Map<String, Object> node = new HashMap<>();
      node.put("c", n[0]);
      node.put("k", n[1]);
      if (n[2] != null) node.put("m", n[2]);
      node.put("s", n[3]);
      tree.add(node);
    }
    Map<String, Object> data = new HashMap<>();
    data.put("board", board);
    data.put("nodes", tree);
    Map<String, Object> m = new HashMap<>();
    m.put("_id", id);
    m.put("number", number);
    m.put("level", level);
    m.put("etc", kind);
    m.put("data", gson.toJson(data));
    return m;
  }

  // ---- tournaments

  Player byName(String name) {
    for (Player p : players.values()) if (p.name.equals(name)) return p;
    return null;
  }

  /** After a game between two players of a running tournament, each hears their standing. */
  void pushStandings(Game g) {
    for (Tournament t : tournaments.values()) {
      if (!t.counts(g)) continue;
      List<String> table = t.standings();
      for (int i = 0; i < 2; i++) {
        for (int rank = 0; rank < table.size(); rank++) {
          String[] row = table.get(rank).split("/");
          if (!row[0].equals(g.players[i].name)) continue;
          int winner = g.winner;
          Map<String, String> m = new HashMap<>();
          m.put("id", t.id);
          m.put("name", t.name);
          m.put("score", row[1] + "/" + row[2] + "/" + row[3] + "/" + row[4] + "/" + (winner == i ? 2 : winner == -1 ? 1 : 0));
          m.put("rank", rank + "/" + table.size());
          g.clients[i].send("room", m);
        }
      }
    }
  }

  /** A tournament: its players score two points a win and one a draw in games between them. */
  public class Tournament {
    public String id, name, gtype, owner;
    long start, end;
    public final List<String> users = new ArrayList<>();

    boolean counts(Game g) {
      return g.finished && g.gtype.equals(gtype) && g.endTime >= start && g.endTime <= end
          && users.contains(g.players[0].name) && users.contains(g.players[1].name);
    }

    /** "name/points/win/loss/draw" for each player, best first. */
    List<String> standings() {
      List<int[]> scores = new ArrayList<>();
      for (String u : users) {
        int[] s = new int[4]; // points, win, loss, draw
        for (Game g : games.values()) {
          if (!counts(g)) continue;
          int seat = g.players[0].name.equals(u) ? 0 : g.players[1].name.equals(u) ? 1 : -1;
          if (seat < 0) continue;
          if (g.winner == seat) { s[0] += 2; s[1]++; } else if (g.winner == -1) { s[0]++; s[3]++; } else s[2]++;
        }
        scores.add(s);
      }
      List<Integer> order = new ArrayList<>();
      for (int i = 0; i < users.size(); i++) order.add(i);
      order.sort((a, b) -> scores.get(b)[0] - scores.get(a)[0]);
      List<String> table = new ArrayList<>();
      for (int i : order) {
        int[] s = scores.get(i);
        table.add(users.get(i) + "/" + s[0] + "/" + s[1] + "/" + s[2] + "/" + s[3]);
      }
      return table;
    }

    Map<String, Object> json(String error) {
      Map<String, Object> m = new HashMap<>();
      m.put("id", id);
      m.put("name", name);
      m.put("gtype", gtype);
      m.put("owner", owner);
      m.put("start", start / 1000);
      m.put("end", end / 1000);
      m.put("users", standings());
      m.put("n", users.size());
      if (error != null) m.put("error", error);
      return m;
    }
  }

  // ---- online games

  /** A player asking for a game, with what the game must be. */
  static class Seat {
    Client client;
    Player player;
    String gtype, phrase, handicap;
    boolean gives;
    int tcb, tci, tcs;

    String key() {
      return gtype + "|" + phrase + "|" + tcb + "|" + tci + "|" + tcs + "|" + handicap;
    }
  }

  /** Base time in seconds by game type, when the request names none. */
  static int defaultBase(String gtype) {
    switch (gtype) {
      case "shogi": return 300;
      case "shogi2": return 120;
      case "shogi10_30s": return 0;
      default: return 600;
    }
  }

  void seat(Client c, JsonObject d) {
    String id = d.has("userId") ? str(d, "userId") : str(d, "id");
    Player p = auth(id, str(d, "token"));
    if (p == null) {
      c.send("MlDk9", reason("user"));
      return;
    }
    Seat s = new Seat();
    s.client = c;
    s.player = p;
    s.gtype = str(d, "gtype");
    s.phrase = str(d, "phrase") == null ? "" : str(d, "phrase");
    int tcb = d.has("tcb") ? d.get("tcb").getAsInt() : 0;
    s.tci = d.has("tci") ? d.get("tci").getAsInt() : 0;
    s.tcs = d.has("tcs") ? d.get("tcs").getAsInt() : 0;
    if (tcb == 0 && s.tci == 0 && s.tcs == 0) {
      tcb = defaultBase(s.gtype);
      if (s.gtype.equals("shogi10_30s")) s.tcs = 30;
    }
    s.tcb = tcb;
    // "uwate:KAKU": the sender gives the handicap (plays without the bishop); "shitate:KAKU": takes it
    String h = str(d, "handicap");
    s.gives = h != null && h.startsWith("uwate:");
    s.handicap = h == null ? null : h.substring(h.indexOf(':') + 1);
    waiting.removeIf(w -> w.player == p);
    for (Seat w : waiting) {
      if (w.key().equals(s.key()) && (s.handicap == null || w.gives != s.gives)) {
        waiting.remove(w);
        // the handicap's giver, or the one who waited, moves first
        Seat first = s.handicap != null ? (s.gives ? s : w) : w;
        start(first, first == s ? w : s);
        return;
      }
    }
    waiting.add(s);
    for (Seat w : waiting) {
      if (!w.gtype.equals(s.gtype)) continue;
      Map<String, Object> m = new HashMap<>();
      m.put("gtype", s.gtype);
      m.put("waiting", waiting.stream().filter(x -> x.gtype.equals(s.gtype)).count());
      w.client.send("MlDk9", m);
    }
  }

  void start(Seat first, Seat second) {
    Game g = new Game();
    g.id = UUID.randomUUID().toString().substring(0, 8);
    g.gtype = first.gtype;
    g.phrase = first.phrase;
    g.handicap = first.handicap;
    g.tcb = first.tcb * 1000;
    g.tci = first.tci * 1000;
    g.tcs = first.tcs * 1000;
    g.players = new Player[] {first.player, second.player};
    g.clients = new Client[] {first.client, second.client};
    for (int i = 0; i < 2; i++) {
      g.oldR[i] = g.players[i].record(g.gtype).rating;
    }
    games.put(g.id, g);
    // the match, then the game as it stands, which starts play
    for (Client c : g.clients) c.send("MlDk9", g.json());
    push(g);
  }

  void move(Client c, JsonObject d) {
    Game g = games.get(str(d, "game_id"));
    int seat = g == null ? -1 : g.seatOf(str(d, "player_id"));
    if (g == null || g.finished || seat < 0 || d.get("ply").getAsInt() != g.moves.size()
        || (g.moves.size() & 1) != seat) {
      // a move out of turn, or for a game that is over: the sender is sent the game as it stands
      if (g != null) c.send("game", g.json());
      return;
    }
    Map<String, Object> m = new HashMap<>();
    m.put("m", str(d, "m"));
    m.put("t", d.has("t") ? d.get("t").getAsInt() : 0);
    String status = str(d, "s");
    if (status != null) m.put("s", status);
    g.moves.add(m);
    if (d.has("attrs")) {
      for (JsonElement a : d.getAsJsonArray("attrs")) g.attrs.get(seat).add(a.getAsString());
    }
    if (status != null && status.matches("^(WIN|LOSE|DRAW).*")) {
      // the mover's word decides: a WIN is the mover's, a LOSE the other's
      finish(g, status.startsWith("DRAW") ? -1 : status.startsWith("WIN") ? seat : 1 - seat);
      push(g);
      pushStandings(g);
    } else {
      push(g);
    }
  }

  /** Ends a game: winner 0 or 1, or -1 for a draw; ratings and records follow. */
  void finish(Game g, int winner) {
    g.finished = true;
    g.winner = winner;
    g.endTime = System.currentTimeMillis();
    float r0 = g.players[0].record(g.gtype).rating, r1 = g.players[1].record(g.gtype).rating;
    float expected0 = (float) (1 / (1 + Math.pow(10, (r1 - r0) / 400)));
    float score0 = winner == 0 ? 1 : winner == 1 ? 0 : 0.5f;
    for (int i = 0; i < 2; i++) {
      Record r = g.players[i].records.computeIfAbsent(g.gtype, k -> new Record());
      float change = 32 * (i == 0 ? score0 - expected0 : expected0 - score0);
      r.rating += change;
      r.high = Math.max(r.high, r.rating);
      // the splits: the side played, and each castle and opening ("kakoi:mino" as "kakoi/mino")
      List<int[]> splits = new ArrayList<>();
      splits.add(r.split.computeIfAbsent("teban/" + (i == 0 ? "sente" : "gote"), k -> new int[] {1500, 0, 0, 0}));
      for (String a : g.attrs.get(i)) splits.add(r.split.computeIfAbsent(a.replace(':', '/'), k -> new int[] {1500, 0, 0, 0}));
      int column = winner == i ? 1 : winner == 1 - i ? 2 : 3;
      for (int[] split : splits) {
        split[0] += Math.round(change);
        split[column]++;
      }
      if (winner == i) {
        r.win++;
        if (r.win == 1 || r.win % 10 == 0) g.achievements[i] = r.win;
        r.streak = Math.max(1, r.streak + 1);
        r.maxStreak = Math.max(r.maxStreak, r.streak);
      } else if (winner == 1 - i) {
        r.loss++;
        r.streak = Math.min(-1, r.streak - 1);
      } else {
        r.draw++;
      }
    }
  }

  void push(Game g) {
    Map<String, Object> json = g.json();
    for (Client c : g.clients) c.send("game", json);
    for (Client c : g.watchers) c.send("game", json);
    for (Map.Entry<Client, String> e : subscribers.entrySet()) {
      if (e.getValue().equals(g.gtype)) e.getKey().send("JlMAw", page(g.gtype, 0));
    }
  }

  /** A page of the live games of a game type, newest first. */
  Map<String, Object> page(String gtype, int page) {
    List<String> lines = new ArrayList<>();
    List<Game> live = new ArrayList<>();
    for (Game g : games.values()) if (!g.finished && g.gtype.equals(gtype)) live.add(0, g);
    for (int i = page * PAGE_SIZE; i < Math.min(live.size(), (page + 1) * PAGE_SIZE); i++) lines.add(live.get(i).line());
    Map<String, Object> m = new HashMap<>();
    m.put("gtype", gtype);
    m.put("page", page);
    m.put("length", live.size());
    m.put("range", (page * PAGE_SIZE + 1) + "-" + (page * PAGE_SIZE + lines.size()));
    m.put("games", lines);
    return m;
  }

  /** The finished games of a player in a game type, or of an opening or castle ("category:name"). */
  public Map<String, Object> finishedGames(String gtype, String userId, String attr) {
    List<String> lines = new ArrayList<>();
    for (Game g : games.values()) {
      if (!g.finished) continue;
      if (attr != null ? g.attrs.get(0).contains(attr) || g.attrs.get(1).contains(attr) : g.gtype.equals(gtype) && g.seatOf(userId) >= 0) {
        lines.add(0, g.line() + "/" + g.gtype + "/" + g.moves.get(g.moves.size() - 1).get("s")
            + "/" + (System.currentTimeMillis() - g.endTime) / 60000);
      }
    }
    Map<String, Object> m = new HashMap<>();
    m.put("gtype", gtype);
    m.put("userId", userId);
    m.put("attr", attr);
    m.put("games", lines);
    return m;
  }

  void pushWatchers(Game g) {
    Map<String, Object> m = new HashMap<>();
    m.put("id", g.id);
    m.put("num", g.watchers.size());
    for (Client c : g.clients) c.send("time", m);
    for (Client c : g.watchers) c.send("time", m);
  }

  public static class Game {
    public String id, gtype, phrase, handicap;
    int tcb, tci, tcs;
    public Player[] players;
    Client[] clients;
    final float[] oldR = new float[2];
    /** A win count a player reached in this game (its first, or each tenth), 0 for none. */
    final int[] achievements = new int[2];
    public final List<Map<String, Object>> moves = new ArrayList<>();
    public boolean finished;
    final long startTime = System.currentTimeMillis();
    long endTime;
    /** The winner's seat, -1 for a draw. */
    int winner;
    /** The openings and castles each seat's moves were seen to play ("senkei:yagura", "kakoi:mino"). */
    final List<java.util.Set<String>> attrs = List.of(new java.util.HashSet<>(), new java.util.HashSet<>());
    final List<Client> watchers = new CopyOnWriteArrayList<>();

    int seatOf(String playerId) {
      for (int i = 0; i < 2; i++) {
        if (players[i].id.equals(playerId)) return i;
      }
      return -1;
    }

    /** The game as a list row: id/moves/gtype/phrase/handicap, then name/id/dan/rating/-/avatar of each player. */
    String line() {
      StringBuilder b = new StringBuilder(id + "/" + moves.size() + "/" + gtype + "/" + phrase + "/"
          + (handicap == null ? "" : handicap));
      for (Player p : players) {
        float r = p.record(gtype).rating;
        b.append("/").append(p.name).append("/").append(p.id).append("/").append(danOf(r)).append("/")
            .append((int) r).append("/-/").append(p.avatar);
      }
      return b.toString();
    }

    Map<String, Object> json() {
      Map<String, Object> m = new HashMap<>();
      m.put("id", id);
      m.put("gtype", gtype);
      m.put("phrase", phrase);
      m.put("handicap", handicap);
      m.put("tcb", tcb);
      m.put("tci", tci);
      m.put("tcs", tcs);
      m.put("finished", finished);
      m.put("startTime", startTime);
      List<Map<String, Object>> ps = new ArrayList<>();
      for (int i = 0; i < 2; i++) {
        Player p = players[i];
        Record r = p.record(gtype);
        Map<String, Object> pm = new HashMap<>();
        pm.put("id", p.id);
        pm.put("name", p.name);
        pm.put("avatar", p.avatar);
        pm.put("rating", r.rating);
        pm.put("oldR", oldR[i]);
        pm.put("newR", r.rating);
        pm.put("dan", danOf(r.rating));
        pm.put("oldD", danOf(oldR[i]));
        pm.put("newD", danOf(r.rating));
        if (achievements[i] > 0) {
          Map<String, Object> achieve = new HashMap<>();
          achieve.put("key", "win_num");
          achieve.put("v", achievements[i]);
          pm.put("achieve", achieve);
        }
        ps.add(pm);
      }
      m.put("players", ps);
      Map<String, Object> position = new HashMap<>();
      position.put("handicap", handicap);
      position.put("moves", moves);
      m.put("position", position);
      return m;
    }
  }

  /** Kyu below 1800 (negative), dan from 1800 in steps of 100. */
  static int danOf(float rating) {
    return rating >= 1800 ? (int) ((rating - 1800) / 100) : -1 - (int) ((1800 - rating) / 100);
  }
}
