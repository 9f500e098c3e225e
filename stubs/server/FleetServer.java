// Stand-in for the fleet-tracking server, used only to run the app here; it is not the real server.
// JDK only, one file: java stubs/server/FleetServer.java [dataFile] [port] [address]
// (defaults: stubs/server/data.json, 80, 127.0.0.1). Binds that address and tells the servers apart by
// the Host header ("hosts" in the data file). Answers are computed from the data file and the request:
// the "pro" dialect at /ajax.html, the "local" one at <dir>/ajax.html and /gis_geocode, plus map tiles,
// render-layer tiles and unit icons (generated PNGs; a layer tile is one translucent colour where an
// enabled layer's bounds meet it, transparent elsewhere).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FleetServer {

  /** Export formats; the request's format flag is 1 << index. */
  static final String[] FORMATS = {"html", "pdf", "xls", "xlsx", "xml", "csv"};
  static final SecureRandom RANDOM = new SecureRandom();
  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  static final long STARTED = now();

  static Map<String, Object> data;
  /** host -> login -> that host's own copy of the account, changed in memory by the app. */
  static final Map<String, Map<String, Map<String, Object>>> accounts = new HashMap<>();
  static final Map<String, Route> routes = new HashMap<>();
  static final Map<String, Sess> sessions = new HashMap<>();
  static final Map<String, byte[]> images = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    String file = args.length > 0 ? args[0] : "stubs/server/data.json";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
    String address = args.length > 2 ? args[2] : "127.0.0.1";
    data = M(Json.parse(Files.readString(Path.of(file))));
    for (Object a : L(data.get("accounts"))) {
      for (Object host : L(M(a).get("hosts"))) {
        accounts.computeIfAbsent(host.toString(), h -> new HashMap<>())
            .put(str(M(a), "login", ""), M(Json.parse(Json.write(a))));
      }
    }
    M(data.get("routes")).forEach((name, r) -> routes.put(name, new Route(M(r))));
    HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
    server.createContext("/", FleetServer::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("fleet stand-in on " + address + ":" + port + " with " + file);
  }

  // ---- HTTP

  static void handle(HttpExchange ex) {
    String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
    String path = ex.getRequestURI().getPath();
    String note;
    try {
      Map<String, String> form = form(ex);
      if (path.endsWith("/ajax.html")) {
        note = ajax(ex, host, path, form);
      } else if (path.equals("/gis_geocode")) {
        List<Object> out = new ArrayList<>();
        synchronized (FleetServer.class) {
          for (Object o : L(Json.parse(form.getOrDefault("coords", "[]")))) {
            out.add(address(num(M(o), "lat", 0), num(M(o), "lon", 0)));
          }
        }
        send(ex, 200, "application/json", utf8(Json.write(out)));
        note = out.size() + " addresses";
      } else if (path.startsWith("/avl_render/")) {
        boolean covered = covered(path);
        send(ex, 200, "image/png", image(256, covered ? 3 : 1));
        note = covered ? "layer tile, covered" : "layer tile";
      } else if (path.startsWith("/avl_icon/") || path.startsWith("/avl_item_image/")) {
        String[] parts = path.split("/");
        String size = parts.length > 2 ? parts[parts.length - 2] : "";
        int px = size.matches("\\d{1,3}") ? Integer.parseInt(size) : 32;
        send(ex, 200, "image/png", image(Math.max(8, Math.min(px, 256)), 2));
        note = "icon";
      } else if (path.endsWith(".png")) {
        // Any other .png path gets the same generated grid picture, whatever x, y and zoom it
        // names, so the map shows no roads or places. A real tile server sends the map image for
        // that tile.
        send(ex, 200, "image/png", image(256, 0));
        note = "map tile";
      } else {
        send(ex, 404, "text/plain", utf8("not found"));
        note = "404";
      }
    } catch (Exception e) {
      note = "failed: " + e;
      try {
        send(ex, 500, "text/plain", utf8(e.toString()));
      } catch (IOException ignored) {
        // the client is gone
      }
    }
    System.out.println(ex.getRequestMethod() + " " + host + path + " " + note);
  }

  static String ajax(HttpExchange ex, String host, String path, Map<String, String> form) throws IOException {
    String dialect = str(M(data.get("hosts")), host, "");
    boolean pro = dialect.equals("pro");
    if (dialect.isEmpty() || pro != path.equals("/ajax.html")) {
      send(ex, 404, "text/plain", utf8("no such server here"));
      return "404";
    }
    String svc = form.getOrDefault("svc", "");
    Object answer;
    synchronized (FleetServer.class) {
      answer = safely(() -> {
        Object params = Json.parse(form.getOrDefault("params", "{}"));
        if (svc.equals("core/login")) return login(host, pro, M(params));
        Sess s = sessions.get(form.get(pro ? "ssid" : "sid"));
        if (s == null || !s.host.equals(host)) throw new Err(1);
        return call(s, svc, params);
      });
    }
    if (answer instanceof FileOut f) {
      ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.name() + "\"");
      send(ex, 200, f.type(), f.body());
      return svc + " -> " + f.name();
    }
    send(ex, 200, "application/json", utf8(Json.write(answer)));
    Object code = answer instanceof Map ? M(answer).get("error") : null;
    return svc + (code != null ? " -> error " + code : " -> ok");
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** Query fields and url-encoded body fields. */
  static Map<String, String> form(HttpExchange ex) throws IOException {
    Map<String, String> f = new HashMap<>();
    decode(f, ex.getRequestURI().getRawQuery());
    byte[] body = ex.getRequestBody().readAllBytes();
    if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
      decode(f, new String(body, UTF_8));
    }
    return f;
  }

  static void decode(Map<String, String> f, String s) {
    if (s == null || s.isEmpty()) return;
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
    }
  }

  /** kind 0: opaque map tile, 1: transparent layer tile, 2: unit icon, 3: covered layer tile. Made once per size. */
  static byte[] image(int size, int kind) {
    return images.computeIfAbsent(kind + "/" + size, key -> {
      BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      if (kind == 0) {
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(0xD8D3C8));
        for (int i = 0; i < size; i += 64) {
          g.drawLine(i, 0, i, size);
          g.drawLine(0, i, size, i);
        }
      } else if (kind == 2) {
        g.setColor(new Color(0x2E7DD7));
        g.fillOval(1, 1, size - 2, size - 2);
      } else if (kind == 3) {
        g.setColor(new Color(0xE5, 0x39, 0x35, 0x66));
        g.fillRect(0, 0, size, size);
      }
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        ImageIO.write(img, "png", out);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return out.toByteArray();
    });
  }

  /**
   * Whether a layer tile, /avl_render/x_y_z/2/renderer (pro) or /avl_render/x_y_z/sid (local) with z
   * counted down from 17, meets the bounds of an enabled layer drawn there.
   */
  static synchronized boolean covered(String path) {
    String[] parts = path.split("/"), xyz = parts[2].split("_");
    String owner = parts[parts.length - 1].replaceFirst("\\.png$", "");
    double n = Math.pow(2, 17 - Integer.parseInt(xyz[2])), x = Integer.parseInt(xyz[0]), y = Integer.parseInt(xyz[1]);
    double west = x / n * 360 - 180, east = (x + 1) / n * 360 - 180;
    double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
    double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
    for (Sess s : sessions.values()) {
      for (Map.Entry<String, List<Double>> e : s.boxes.entrySet()) {
        String[] key = e.getKey().split("/", 2);
        List<Double> b = e.getValue();
        if (key[0].equals(owner) && (s.pro || Boolean.TRUE.equals(s.layers.get(key[1])))
            && b.get(0) <= north && b.get(2) >= south && b.get(1) <= east && b.get(3) >= west) {
          return true;
        }
      }
    }
    return false;
  }

  // ---- services

  static Map<String, Object> login(String host, boolean pro, Map<String, Object> p) {
    Map<String, Object> acct = accounts.getOrDefault(host, Map.of()).get(str(p, "user", ""));
    if (acct == null || !str(acct, "password", "").equals(str(p, "password", null))) throw new Err(8);
    Sess s = new Sess(host, pro, acct);
    sessions.put(s.sid, s);
    return map(pro ? "ssid" : "eid", s.sid, "user", userJson(s), "au", acct.get("login"), "tm", now());
  }

  static Object call(Sess s, String svc, Object params) {
    Map<String, Object> p = params instanceof Map ? M(params) : new LinkedHashMap<>();
    if (svc.startsWith(s.pro ? "render/" : "renderer/") || (!s.pro && svc.startsWith("gis/"))) throw new Err(3);
    return switch (svc) {
      case "core/batch" -> L(params).stream()
          .map(c -> safely(() -> call(s, str(M(c), "svc", ""), M(c).get("params")))).toList();
      case "core/logout" -> {
        sessions.remove(s.sid);
        yield map();
      }
      case "core/search_items" -> searchItems(s, p);
      case "core/search_item" -> {
        Map<String, Object> json = unitJson(s, unit(s, lng(p, s.pro ? "itemId" : "id")));
        yield s.pro ? json : map("item", json, "flags", p.get("flags")); // pro reads the unit's fields at the top
      }
      case "unit/calc_last_message" -> calcLastMessage(s, p);
      case "unit/exec_cmd", "unit/upload_image" -> { // upload_image sends a multipart form: no params here
        if (svc.equals("unit/exec_cmd")) unit(s, lng(p, "itemId"));
        change(s);
        yield map();
      }
      case "item/update_custom_property" -> {
        Map<String, Object> item = item(s, lng(p, "itemId"));
        change(s);
        M(item.computeIfAbsent("props", k -> new LinkedHashMap<>())).put(str(p, "name", ""), str(p, "value", ""));
        yield map("n", p.get("name"), "v", str(p, "value", ""));
      }
      case "item/update_name" -> {
        Map<String, Object> item = item(s, lng(p, "itemId"));
        change(s);
        item.put("name", str(p, "name", ""));
        yield map("nm", item.get("name"));
      }
      case "resource/update_zone" -> updateZone(s, p);
      case "resource/get_zone_data" -> {
        List<Object> want = L(p.get("col")), out = new ArrayList<>();
        for (Object z : list(resource(s, lng(p, "itemId")), "zones")) {
          if (want.isEmpty() || want.contains(M(z).get("id"))) out.add(zoneJson(false, M(z), true));
        }
        yield out;
      }
      case "report/update_report" -> updateReport(s, p);
      case "report/exec_report" -> execReport(s, p);
      case "report/get_result_rows" -> {
        List<Map<String, Object>> rows = table(s, lng(p, "tableIndex")).rows;
        int from = (int) Math.max(0, lng(p, "indexFrom")), to = (int) Math.min(lng(p, "indexTo"), rows.size() - 1);
        yield new ArrayList<Object>(from <= to ? rows.subList(from, to + 1) : List.of());
      }
      case "report/cleanup_result" -> {
        s.report = null;
        yield map();
      }
      case "report/export_result" -> export(s, p);
      case "gis/get_locations" -> {
        List<Object> out = new ArrayList<>();
        for (Object o : L(p.get("points"))) out.add(address(num(M(o), "y", 0), num(M(o), "x", 0)));
        yield map("locations", out);
      }
      case "renderer/create_image_renderer" -> {
        String name = "r" + hex(6);
        s.renderers.add(name);
        yield map("name", name);
      }
      case "renderer/create_messages_layer" -> trackLayer(s, p, renderer(s, p, "lname"));
      case "render/create_messages_layer" -> trackLayer(s, p, str(p, "layerName", "track"));
      case "renderer/create_zones_layer" -> zonesLayer(s, p, renderer(s, p, null));
      case "render/create_zones_layer" -> zonesLayer(s, p, str(p, "layerName", "zones"));
      case "render/enable_layer" -> {
        if (!s.layers.containsKey(str(p, "layerName", ""))) throw new Err(4);
        s.layers.put(str(p, "layerName", ""), Boolean.TRUE.equals(p.get("enable")));
        yield map();
      }
      case "render/remove_layer" -> {
        if (s.layers.remove(str(p, "layerName", "")) == null) throw new Err(4);
        yield map();
      }
      case "render/remove_all_layers" -> {
        s.layers.clear();
        yield map();
      }
      case "render/set_locale" -> {
        s.tz = (int) lng(p, "tzOffset");
        yield map();
      }
      default -> throw new Err(3);
    };
  }

  /** Runs one call; a failure becomes its error answer, and bad input error 4. */
  static Object safely(java.util.function.Supplier<Object> call) {
    try {
      return call.get();
    } catch (Err e) {
      return error(e.code);
    } catch (RuntimeException e) {
      return error(4);
    }
  }

  static Object searchItems(Sess s, Map<String, Object> p) {
    Map<String, Object> spec = M(p.getOrDefault("spec", map()));
    String type = str(spec, "itemsType", "");
    List<Map<String, Object>> found = new ArrayList<>();
    if (type.equals("avl_unit")) list(s.acct, "units").forEach(u -> found.add(M(u)));
    if (type.equals("avl_resource")) found.add(M(s.acct.get("resource")));
    String mask = ("\\Q" + str(spec, "propValueMask", "*") + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
    Pattern pattern = Pattern.compile(mask, Pattern.CASE_INSENSITIVE);
    found.removeIf(i -> !pattern.matcher(str(i, "name", "")).matches());
    found.sort(str(spec, "sortType", "").isEmpty()
        ? Comparator.comparingLong(i -> lng(i, "id")) : Comparator.comparing(i -> str(i, "name", "")));
    int from = (int) Math.max(0, lng(p, "from"));
    int to = lng(p, "to") <= 0 ? found.size() - 1 : (int) Math.min(lng(p, "to"), found.size() - 1);
    List<Object> items = new ArrayList<>();
    for (int i = from; i <= to; i++) {
      items.add(type.equals("avl_unit") ? unitJson(s, found.get(i)) : resourceJson(s, found.get(i)));
    }
    return map("searchSpec", spec, "dataFlags", p.get("flags"), "totalItemsCount", found.size(),
        "indexFrom", from, "indexTo", from + items.size() - 1, "items", items);
  }

  static Object calcLastMessage(Sess s, Map<String, Object> p) {
    Map<String, Object> u = unit(s, lng(p, "unitId"));
    Map<String, Object> out = new LinkedHashMap<>();
    Msg m = last(u);
    if (m == null) return out;
    Map<String, Object> values = params(u, m);
    List<Object> want = L(p.get("sensors"));
    for (Map<String, Object> sensor : sensors(u)) {
      String param = str(sensor, "param", "");
      if ((want.isEmpty() || want.contains(sensor.get("id"))) && values.containsKey(param)) {
        out.put(str(sensor, "id", ""), values.get(param));
      }
    }
    return out;
  }

  /** The item to create (callMode "create" or id 0), update or delete (then null) in a list. */
  static Map<String, Object> edit(List<Object> items, long id, Object mode) {
    if ("create".equals(mode) || id == 0) {
      items.add(map("id", nextId(items)));
      return M(items.get(items.size() - 1));
    }
    Map<String, Object> item = find(items, id);
    if (item == null) throw new Err(4);
    if ("delete".equals(mode)) items.remove(item);
    return "delete".equals(mode) ? null : item;
  }

  /** Geofence changes; answers [id, zone]. */
  static Object updateZone(Sess s, Map<String, Object> p) {
    Map<String, Object> r = resource(s, lng(p, "itemId"));
    change(s);
    Map<String, Object> z = edit(list(r, "zones"), lng(p, "id"), p.get("callMode"));
    if (z == null) return Arrays.asList(p.get("id"), null);
    for (String[] key : new String[][]{{"n", "name"}, {"t", "type"}, {"w", "width"}, {"f", "flags"}, {"c", "color"}}) {
      if (p.get(key[0]) != null) z.put(key[1], p.get(key[0]));
    }
    if (p.get("d") instanceof String) z.put("descr", p.get("d"));
    if (p.get("p") instanceof List) {
      z.put("points", L(p.get("p")).stream()
          .map(o -> List.of(num(M(o), "y", 0), num(M(o), "x", 0), num(M(o), "r", 0))).toList());
    }
    return Arrays.asList(z.get("id"), zoneJson(s.pro, z, true));
  }

  /** Report template changes (the app creates with id 0); answers [id, template]. */
  static Object updateReport(Sess s, Map<String, Object> p) {
    Map<String, Object> r = resource(s, lng(p, "itemId"));
    change(s);
    Map<String, Object> t = edit(list(r, "templates"), lng(p, "id"), p.get("callMode"));
    if (t == null) return Arrays.asList(p.get("id"), null);
    t.put("name", str(p, "n", ""));
    t.put("type", str(p, "ct", "avl_unit"));
    List<Object> tables = L(p.get("tbl")).stream().map(o -> (Object) str(M(o), "n", "")).toList();
    if (!tables.isEmpty()) t.put("tables", tables);
    return Arrays.asList(t.get("id"), templateJson(s, t, true));
  }

  static Object execReport(Sess s, Map<String, Object> p) {
    Map<String, Object> r = resource(s, lng(p, "reportResourceId"));
    Map<String, Object> t = find(list(r, "templates"), lng(p, "reportTemplateId"));
    if (t == null) throw new Err(4);
    Map<String, Object> u = unit(s, lng(p, "reportObjectId"));
    Map<String, Object> interval = M(p.getOrDefault("interval", map()));
    long from = lng(interval, "from"), to = lng(interval, "to");
    if (p.get("tzOffset") != null) s.tz = (int) lng(p, "tzOffset");
    List<Msg> ms = msgs(u, from, to);
    Rep rep = new Rep(str(t, "name", ""), str(u, "name", ""), new ArrayList<>(), new ArrayList<>());
    for (Object name : tableNames(t)) {
      Table table = name.equals("unit_trips") ? trips(s, u, ms) : name.equals("unit_stays") ? stays(s, ms)
          : messages(s, u, name.toString(), ms);
      if (!table.rows.isEmpty()) rep.tables().add(table);
    }
    double[] w = walk(ms);
    rep.stats().addAll(List.of(List.of("Report", rep.title()), List.of("Unit", rep.unit()),
        List.of("Interval", time(s, from) + " - " + time(s, to)), List.of("Mileage", km(w[0])),
        List.of("Moving time", duration((long) w[1])), List.of("Max speed", kmh(w[2])),
        List.of("Messages", String.valueOf(ms.size()))));
    s.report = rep;
    List<Object> heads = new ArrayList<>();
    for (Table tb : rep.tables()) {
      heads.add(s.pro ? map("nm", tb.name, "label", tb.label, "r", tb.rows.size(), "c", tb.header.size(), "header", tb.header)
          : map("name", tb.name, "label", tb.label, "rows", tb.rows.size(), "columns", tb.header.size(), "header", tb.header));
    }
    Map<String, Object> out = map("reportResult", map("msgsRendered", ms.size(), "stats", rep.stats(), "tables", heads));
    if (!ms.isEmpty()) {
      String name = s.pro ? "report" + hex(6) : "report";
      if (s.pro) s.renderers.add(name);
      else s.layers.put(name, true);
      s.boxes.put((s.pro ? name : s.sid) + "/" + name, bounds(ms));
      out.put(s.pro ? "reportRenderer" : "reportLayer", map("name", name, "bounds", bounds(ms)));
    }
    return out;
  }

  /** Tables named by the template, or by the trips template's name in the data file. */
  static List<Object> tableNames(Map<String, Object> t) {
    if (!L(t.get("tables")).isEmpty()) return L(t.get("tables"));
    return str(t, "name", "").equals(str(data, "tripsTemplate", null))
        ? List.of("unit_trips", "unit_stays") : List.of("unit_messages");
  }

  /** Trips: runs of moving messages, from the stop before to the stop after. */
  static Table trips(Sess s, Map<String, Object> u, List<Msg> ms) {
    Table tb = new Table("unit_trips", "Trips", "Beginning", "Initial location", "End", "Final location",
        "Duration", "Mileage", "Average speed", "Fuel used", "Fuel level at end", "Max speed");
    for (int a = 0; a < ms.size(); a++) {
      if (ms.get(a).s() == 0) continue;
      int b = a;
      while (b + 1 < ms.size() && ms.get(b + 1).s() > 0) b++;
      List<Msg> trip = ms.subList(Math.max(a - 1, 0), Math.min(b + 2, ms.size()));
      Msg first = trip.get(0), end = trip.get(trip.size() - 1);
      double[] w = walk(trip);
      Msg top = trip.get((int) w[3]);
      long secs = end.t() - first.t();
      double fuel = fuel(u, end);
      tb.add(timeCell(s, first), placeCell(first), timeCell(s, end), placeCell(end),
          duration(secs), km(w[0]), kmh(secs > 0 ? w[0] * 3600 / secs : 0),
          liters(Math.max(0, fuel(u, first) - fuel)), liters(fuel),
          map("t", kmh(top.s()), "v", top.s(), "x", round6(top.lon()), "y", round6(top.lat())));
      a = b;
    }
    return tb;
  }

  /** Stays: runs of at least two stopped messages. */
  static Table stays(Sess s, List<Msg> ms) {
    Table tb = new Table("unit_stays", "Stays", "Beginning", "End", "Duration", "Location");
    for (int a = 0; a < ms.size(); a++) {
      if (ms.get(a).s() > 0) continue;
      int b = a;
      while (b + 1 < ms.size() && ms.get(b + 1).s() == 0) b++;
      if (b > a) {
        Msg first = ms.get(a), end = ms.get(b);
        tb.add(timeCell(s, first), timeCell(s, end), duration(end.t() - first.t()), placeCell(first));
      }
      a = b;
    }
    return tb;
  }

  static Table messages(Sess s, Map<String, Object> u, String name, List<Msg> ms) {
    Table tb = new Table(name, "Messages", "Time", "Location", "Speed", "Course", "Satellites", "Fuel level");
    for (Msg m : ms) {
      tb.add(timeCell(s, m), placeCell(m), kmh(m.s()), m.c() + "°", String.valueOf(m.sc()), liters(fuel(u, m)));
    }
    return tb;
  }

  static Object export(Sess s, Map<String, Object> p) {
    Rep r = s.report;
    if (r == null) throw new Err(5);
    int flag = (int) lng(p, "format"), index = Integer.numberOfTrailingZeros(flag);
    if (Integer.bitCount(flag) != 1 || index >= FORMATS.length) throw new Err(4);
    String ext = FORMATS[index];
    String body = switch (ext) {
      case "html" -> html(r);
      case "xml" -> xml(r);
      case "csv" -> delimited(r, ",", true);
      default -> delimited(r, "\t", false); // pdf, xls, xlsx: the same rows as plain text
    };
    String type = Map.of("html", "text/html", "xml", "application/xml", "csv", "text/csv").getOrDefault(ext, "text/plain");
    String base = ("report_" + r.unit()).replaceAll("[^A-Za-z0-9-]+", "_").replaceAll("_+$", "");
    return new FileOut(base + "." + ext, type + "; charset=utf-8", utf8(body));
  }

  /** A report as blocks of text rows: its statistics, then each table. */
  record Block(String name, String label, List<String> header, List<List<String>> rows) {
  }

  static List<Block> blocks(Rep r) {
    List<Block> out = new ArrayList<>();
    out.add(new Block("stats", r.title(), List.of("Name", "Value"), r.stats().stream().map(st -> texts(L(st))).toList()));
    for (Table t : r.tables()) {
      out.add(new Block(t.name, t.label, t.header, t.rows.stream().map(row -> texts(L(row.get("c")))).toList()));
    }
    return out;
  }

  static List<String> texts(List<Object> cells) {
    return cells.stream().map(FleetServer::text).toList();
  }

  static String delimited(Rep r, String sep, boolean quote) {
    StringBuilder b = new StringBuilder();
    for (Block k : blocks(r)) {
      b.append(line(List.of(k.label()), sep, quote)).append(line(k.header(), sep, quote));
      k.rows().forEach(row -> b.append(line(row, sep, quote)));
      b.append('\n');
    }
    return b.toString();
  }

  static String line(List<String> cells, String sep, boolean quote) {
    return cells.stream().map(c -> quote ? "\"" + c.replace("\"", "\"\"") + "\"" : c.replace(sep, " "))
        .collect(Collectors.joining(sep)) + "\n";
  }

  static String html(Rep r) {
    StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
        .append(esc(r.title())).append("</title></head><body>\n");
    for (Block k : blocks(r)) {
      b.append("<h2>").append(esc(k.label())).append("</h2>\n<table border=\"1\">\n").append(tr("th", k.header()));
      k.rows().forEach(row -> b.append(tr("td", row)));
      b.append("</table>\n");
    }
    return b.append("</body></html>\n").toString();
  }

  static String tr(String tag, List<String> cells) {
    return cells.stream().map(c -> "<" + tag + ">" + esc(c) + "</" + tag + ">")
        .collect(Collectors.joining("", "<tr>", "</tr>\n"));
  }

  static String xml(Rep r) {
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report name=\"")
        .append(esc(r.title())).append("\" unit=\"").append(esc(r.unit())).append("\">\n");
    for (Block k : blocks(r)) {
      b.append("  <table name=\"").append(esc(k.name())).append("\" label=\"").append(esc(k.label())).append("\">\n");
      for (List<String> row : k.rows()) {
        b.append("    <row>");
        for (int i = 0; i < row.size(); i++) {
          b.append("<cell name=\"").append(esc(k.header().get(i))).append("\">").append(esc(row.get(i))).append("</cell>");
        }
        b.append("</row>\n");
      }
      b.append("  </table>\n");
    }
    return b.append("</report>\n").toString();
  }

  static Object trackLayer(Sess s, Map<String, Object> p, String name) {
    List<Msg> ms = msgs(unit(s, lng(p, "itemId")), lng(p, "timeFrom"), lng(p, "timeTo"));
    if (ms.isEmpty()) throw new Err(1001);
    s.layers.put(name, true);
    s.boxes.put((s.pro ? str(p, "rname", "") : s.sid) + "/" + name, bounds(ms));
    return map("name", name, "bounds", bounds(ms));
  }

  static Object zonesLayer(Sess s, Map<String, Object> p, String name) {
    Box box = new Box();
    for (Object o : L(p.get("zones"))) {
      List<Object> zones = list(resource(s, lng(M(o), "resourceId")), "zones");
      for (Object id : L(M(o).get("zoneId"))) {
        Map<String, Object> z = find(zones, ((Number) id).longValue());
        if (z != null) list(z, "points").forEach(pt -> box.add(num(L(pt), 0), num(L(pt), 1), num(L(pt), 2)));
      }
    }
    s.layers.put(name, true);
    if (!box.empty()) s.boxes.put((s.pro ? str(p, "rname", "") : s.sid) + "/" + name, box.bounds());
    return box.empty() ? map("name", name) : map("name", name, "bounds", box.bounds());
  }

  /** A pro layer call must name a renderer of this session; error 4 makes the app make a new one. */
  static String renderer(Sess s, Map<String, Object> p, String layerKey) {
    if (!s.renderers.contains(str(p, "rname", ""))) throw new Err(4);
    return layerKey == null ? "zones" : str(p, layerKey, "track");
  }

  // ---- item shapes per dialect

  static Map<String, Object> userJson(Sess s) {
    Map<String, Object> u = M(s.acct.get("user"));
    Object props = u.computeIfAbsent("props", k -> new LinkedHashMap<>());
    return s.pro ? map("id", u.get("id"), "nm", u.get("name"), "cls", 1, "pup", props, "smsp", u.get("phone"))
        : map("id", u.get("id"), "nm", u.get("name"), "cls", 1, "prp", props);
  }

  static Map<String, Object> unitJson(Sess s, Map<String, Object> u) {
    Msg m = last(u);
    Map<String, Object> pos = m == null ? null
        : map("t", m.t(), "y", round6(m.lat()), "x", round6(m.lon()), "s", m.s(), "c", m.c(), "sc", m.sc());
    Map<String, Object> sens = new LinkedHashMap<>(), si = new LinkedHashMap<>();
    for (Map<String, Object> x : sensors(u)) {
      sens.put(str(x, "id", ""), s.pro
          ? map("id", x.get("id"), "nm", x.get("name"), "tp", x.get("type"), "me", x.get("metrics"), "p", x.get("param"))
          : map("id", x.get("id"), "n", x.get("name"), "t", x.get("type"), "m", x.get("metrics"), "p", x.get("param")));
    }
    double[] counters = counters(u);
    for (Object o : list(u, "service")) {
      Map<String, Object> x = M(o);
      long pm = (long) counters[0] - lng(x, "kmDone"), pd = now() - lng(x, "daysDone") * 86400;
      long pe = (long) counters[1] - lng(x, "hoursDone");
      si.put(str(x, "id", ""), s.pro
          ? map("id", x.get("id"), "nm", x.get("name"), "txt", x.get("text"), "im", lng(x, "km"), "ids", lng(x, "days"),
          "ie", lng(x, "hours"), "pm", pm, "pd", pd, "pe", pe, "sc", lng(x, "count"))
          : map("id", x.get("id"), "n", x.get("name"), "t", x.get("text"), "im", lng(x, "km"), "it", lng(x, "days"),
          "ie", lng(x, "hours"), "pm", pm, "pt", pd, "pe", pe, "c", lng(x, "count")));
    }
    return map("id", u.get("id"), "nm", u.get("name"), "cls", 2, "pos", pos,
        "lmsg", m == null ? null : map("t", m.t(), "tp", "ud", "pos", pos, "p", params(u, m)),
        "sens", sens, "cnm", Math.round(counters[0] * 1000), "cneh", (long) counters[1], "si", si);
  }

  static Map<String, Object> resourceJson(Sess s, Map<String, Object> r) {
    Map<String, Object> rep = new LinkedHashMap<>(), zl = new LinkedHashMap<>();
    list(r, "templates").forEach(t -> rep.put(str(M(t), "id", ""), templateJson(s, M(t), false)));
    list(r, "zones").forEach(z -> zl.put(str(M(z), "id", ""), zoneJson(s.pro, M(z), false)));
    return map("id", r.get("id"), "nm", r.get("name"), "cls", 3, "rep", rep, "zl", zl);
  }

  /** Pro reads "nm"/"ct" in resources but "name"/"calc_type" in the update_report answer. */
  static Map<String, Object> templateJson(Sess s, Map<String, Object> t, boolean updated) {
    if (!s.pro) return map("id", t.get("id"), "n", t.get("name"), "ct", t.get("type"));
    return updated ? map("id", t.get("id"), "name", t.get("name"), "calc_type", t.get("type"))
        : map("id", t.get("id"), "nm", t.get("name"), "ct", t.get("type"));
  }

  /** Pro: points as a "lat,lon,r,..." string. Local: id and name in searches, all fields otherwise. */
  static Map<String, Object> zoneJson(boolean pro, Map<String, Object> z, boolean full) {
    List<Object> points = list(z, "points");
    if (pro) {
      String p = points.stream().map(pt -> L(pt).stream().map(FleetServer::text).collect(Collectors.joining(",")))
          .collect(Collectors.joining(","));
      return map("i", z.get("id"), "n", z.get("name"), "t", lng(z, "type"), "d", lng(z, "width"), "p", p,
          "dr", map(), "c", lng(z, "color"));
    }
    if (!full) return map("id", z.get("id"), "n", z.get("name"), "t", lng(z, "type"));
    List<Object> p = points.stream()
        .map(pt -> (Object) map("x", num(L(pt), 1), "y", num(L(pt), 0), "r", num(L(pt), 2))).toList();
    return map("id", z.get("id"), "n", z.get("name"), "d", str(z, "descr", ""), "t", lng(z, "type"),
        "w", lng(z, "width"), "f", lng(z, "flags"), "c", lng(z, "color"), "p", p);
  }

  // ---- messages

  record Msg(long t, double lat, double lon, int s, int c, int sc, double km) {
    Msg at(long time) {
      return new Msg(time, lat, lon, s, c, sc, km);
    }
  }

  /** One cycle of messages made from a route's waypoints [lat, lon, stay minutes, leg km/h]. */
  static class Route {
    final List<Msg> msgs = new ArrayList<>();
    final long period;
    final double km;

    Route(Map<String, Object> r) {
      List<Object> wps = L(r.get("wps"));
      double step = num(r, "step", num(data, "step", 60)), stayStep = num(r, "stayStep", num(data, "stayStep", 300));
      double t = 0, km = 0;
      int sats = (int) num(r, "sats", 10), course = bearing(point(wps, -1), point(wps, 0)), arrival = 0;
      for (int i = 0; i < wps.size(); i++) {
        double[] a = point(wps, i), b = point(wps, i + 1);
        double stay = a[2] * 60;
        if (stay > 0) {
          for (double x = 0; x < stay; x += stayStep) add(t + x, a[0], a[1], 0, course, sats, km);
          if (i == 0) arrival = msgs.size();
          add(t + stay, a[0], a[1], 0, course, sats, km);
          t += stay;
        }
        double d = dist(a[0], a[1], b[0], b[1]), v = a.length > 3 && a[3] > 0 ? a[3] : num(r, "speed", 40);
        double legTime = d / v * 3600;
        course = bearing(a, b);
        for (double x = step; x < legTime; x += step) {
          double f = x / legTime;
          int speed = (int) Math.round(v + (msgs.size() * 7 % 11) - 5);
          add(t + x, a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), speed, course, sats, km + f * d);
        }
        t += legTime;
        km += d;
      }
      period = Math.max(1, Math.round(t));
      this.km = km;
      // the stop at the first waypoint ends the previous cycle: the whole cycle's km until the tank is refilled at departure
      for (int j = 0; j < arrival; j++) {
        Msg m = msgs.get(j);
        msgs.set(j, new Msg(m.t(), m.lat(), m.lon(), 0, m.c(), m.sc(), km));
      }
    }

    void add(double t, double lat, double lon, int speed, int course, int sats, double km) {
      msgs.add(new Msg(Math.round(t), lat, lon, speed, course, Math.max(3, sats - msgs.size() % 4), km));
    }

    static double[] point(List<Object> wps, int i) {
      return L(wps.get(Math.floorMod(i, wps.size()))).stream().mapToDouble(o -> ((Number) o).doubleValue()).toArray();
    }
  }

  /** The route's messages between a and b (unix seconds), shifted by the unit's "shift". */
  static List<Msg> cycle(Map<String, Object> u, long a, long b) {
    List<Msg> out = new ArrayList<>();
    Route r = routes.get(str(u, "route", ""));
    if (r == null || r.msgs.isEmpty()) return out;
    long shift = lng(u, "shift");
    for (long k = Math.floorDiv(a - shift, r.period); k * r.period + shift <= b; k++) {
      for (Msg m : r.msgs) {
        long t = k * r.period + shift + m.t();
        if (t >= a && t <= b) out.add(m.at(t));
      }
    }
    return out;
  }

  /** Stored messages: those of the last "days" days, up to "until" seconds ago. */
  static List<Msg> msgs(Map<String, Object> u, long a, long b) {
    long now = now();
    // These messages are computed from the unit's route each time they are asked for. They are not
    // stored, so the same window gives the same track on every call. A real server returns the
    // messages its devices actually sent.
    return cycle(u, Math.max(a, now - lng(u, "days", lng(data, "days", 14)) * 86400), Math.min(b, now - lng(u, "until")));
  }

  /** The latest message: the last stored one for a unit that stopped reporting, else the track at now. */
  static Msg last(Map<String, Object> u) {
    Route r = routes.get(str(u, "route", ""));
    long now = now(), until = lng(u, "until");
    if (r == null || r.msgs.isEmpty()) return null;
    if (until > 0) {
      List<Msg> l = msgs(u, now - until - r.period, now);
      return l.isEmpty() ? null : l.get(l.size() - 1);
    }
    List<Msg> before = cycle(u, now - r.period, now), after = cycle(u, now + 1, now + r.period);
    Msg p = before.get(before.size() - 1), n = after.get(0);
    double f = (double) (now - p.t()) / (n.t() - p.t()), nextKm = n.km() < p.km() ? r.km : n.km();
    boolean moving = p.lat() != n.lat() || p.lon() != n.lon();
    return new Msg(now, p.lat() + f * (n.lat() - p.lat()), p.lon() + f * (n.lon() - p.lon()),
        moving ? Math.max(p.s(), n.s()) : 0, moving ? n.c() : p.c(), p.sc(), p.km() + f * (nextKm - p.km()));
  }

  /** Message parameters the sensors read: ignition, cargo door (open when stopped), fuel. */
  static Map<String, Object> params(Map<String, Object> u, Msg m) {
    return map("ign", m.s() > 0 ? 1 : 0, "din1", m.s() > 0 ? 0 : 1, "fuel", Math.round(fuel(u, m) * 10) / 10.0);
  }

  /** The tank is filled at the start of each route cycle and drains with the distance driven. */
  static double fuel(Map<String, Object> u, Msg m) {
    return Math.max(0, num(u, "tank", 0) - num(u, "use", 0) * m.km() / 100);
  }

  /** Mileage (km) and engine hours: the data's values plus what was driven since the server started. */
  static double[] counters(Map<String, Object> u) {
    List<Msg> l = msgs(u, STARTED, now());
    Msg m = last(u);
    if (m != null && lng(u, "until") == 0) l.add(m);
    double[] w = walk(l);
    return new double[]{num(u, "km", 0) + w[0], num(u, "hours", 0) + w[1] / 3600};
  }

  /** km, moving seconds, max speed and the index of the fastest message. */
  static double[] walk(List<Msg> l) {
    double[] w = new double[4];
    for (int i = 0; i < l.size(); i++) {
      Msg m = l.get(i);
      if (i > 0) {
        double d = dist(l.get(i - 1).lat(), l.get(i - 1).lon(), m.lat(), m.lon());
        w[0] += d;
        if (d > 0) w[1] += m.t() - l.get(i - 1).t();
      }
      if (m.s() > w[2]) {
        w[2] = m.s();
        w[3] = i;
      }
    }
    return w;
  }

  static List<Map<String, Object>> sensors(Map<String, Object> u) {
    List<Map<String, Object>> out = new ArrayList<>();
    L(M(data.get("sensorSets")).get(str(u, "sensors", ""))).forEach(o -> out.add(M(o)));
    return out;
  }

  /** The nearest named place of the data file, or the coordinates when none is near. */
  static String address(double lat, double lon) {
    Map<String, Object> best = null;
    double bestKm = Double.MAX_VALUE;
    for (Object o : L(data.get("places"))) {
      double d = dist(lat, lon, num(M(o), "lat", 0), num(M(o), "lon", 0));
      if (d < bestKm) {
        bestKm = d;
        best = M(o);
      }
    }
    // Only the data file's places are searched. Beyond 30 km of all of them, the coordinates come
    // back as text, and within 30 km the answer is distance and direction from that place. A real
    // geocoding service returns a street address for any point.
    if (best == null || bestKm > 30) return String.format(Locale.ROOT, "%.5f, %.5f", lat, lon);
    if (bestKm < 0.2) return str(best, "name", "");
    String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    double[] from = {num(best, "lat", 0), num(best, "lon", 0)};
    int dir = (int) Math.round(bearing(from, new double[]{lat, lon}) / 45.0) % 8;
    return String.format(Locale.ROOT, "%.1f km %s of %s", bestKm, dirs[dir], str(best, "name", ""));
  }

  static double dist(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6371 * Math.asin(Math.sqrt(h));
  }

  static int bearing(double[] a, double[] b) {
    double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
    double deg = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(la2),
        Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLon)));
    return (int) Math.round((deg + 360) % 360) % 360;
  }

  static List<Double> bounds(List<Msg> ms) {
    Box box = new Box();
    ms.forEach(m -> box.add(m.lat(), m.lon(), 0));
    return box.bounds();
  }

  /** Bounds [minLat, minLon, maxLat, maxLon], widened by radii in metres and to at least ~100 m. */
  static class Box {
    double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;

    void add(double lat, double lon, double radius) {
      double dLat = radius / 111320, dLon = radius / (111320 * Math.cos(Math.toRadians(lat)));
      minLat = Math.min(minLat, lat - dLat);
      maxLat = Math.max(maxLat, lat + dLat);
      minLon = Math.min(minLon, lon - dLon);
      maxLon = Math.max(maxLon, lon + dLon);
    }

    boolean empty() {
      return minLat > maxLat;
    }

    List<Double> bounds() {
      double padLat = Math.max(0, 0.001 - (maxLat - minLat) / 2), padLon = Math.max(0, 0.001 - (maxLon - minLon) / 2);
      return List.of(round6(minLat - padLat), round6(minLon - padLon), round6(maxLat + padLat), round6(maxLon + padLon));
    }
  }

  // ---- sessions, reports, lookups

  static class Sess {
    final String sid = hex(16), host;
    final boolean pro;
    final Map<String, Object> acct;
    final Set<String> renderers = new HashSet<>();
    final Map<String, Boolean> layers = new LinkedHashMap<>();
    /** "renderer/layer" (pro) or "sid/layer" (local) -> the layer's bounds, for its tiles. */
    final Map<String, List<Double>> boxes = new HashMap<>();
    int tz;
    Rep report;

    Sess(String host, boolean pro, Map<String, Object> acct) {
      this.host = host;
      this.pro = pro;
      this.acct = acct;
    }
  }

  record Rep(String title, String unit, List<Table> tables, List<Object> stats) {
  }

  static class Table {
    final String name, label;
    final List<String> header = new ArrayList<>(List.of("№"));
    final List<Map<String, Object>> rows = new ArrayList<>();

    Table(String name, String label, String... header) {
      this.name = name;
      this.label = label;
      this.header.addAll(List.of(header));
    }

    /** A row whose first cell is its number. */
    void add(Object... cells) {
      List<Object> c = new ArrayList<>(List.of(String.valueOf(rows.size() + 1)));
      c.addAll(Arrays.asList(cells));
      rows.add(map("n", rows.size(), "c", c));
    }
  }

  static Table table(Sess s, long index) {
    if (s.report == null) throw new Err(5);
    if (index < 0 || index >= s.report.tables().size()) throw new Err(4);
    return s.report.tables().get((int) index);
  }

  static Map<String, Object> unit(Sess s, long id) {
    Map<String, Object> u = find(list(s.acct, "units"), id);
    if (u == null) throw new Err(4);
    return u;
  }

  static Map<String, Object> resource(Sess s, long id) {
    Map<String, Object> r = M(s.acct.get("resource"));
    if (r == null || lng(r, "id") != id) throw new Err(4);
    return r;
  }

  /** The user, a unit or the resource of the session's account. */
  static Map<String, Object> item(Sess s, long id) {
    Map<String, Object> user = M(s.acct.get("user"));
    if (lng(user, "id") == id) return user;
    Map<String, Object> u = find(list(s.acct, "units"), id);
    return u != null ? u : resource(s, id);
  }

  /** A read-only account may look but not change anything. */
  static void change(Sess s) {
    if (Boolean.TRUE.equals(s.acct.get("readOnly"))) throw new Err(7);
  }

  static Map<String, Object> find(List<Object> items, long id) {
    for (Object o : items) if (lng(M(o), "id") == id) return M(o);
    return null;
  }

  static long nextId(List<Object> items) {
    return items.stream().mapToLong(o -> lng(M(o), "id")).max().orElse(0) + 1;
  }

  static Map<String, Object> timeCell(Sess s, Msg m) {
    return map("t", time(s, m.t()), "v", m.t(), "x", round6(m.lon()), "y", round6(m.lat()));
  }

  static Map<String, Object> placeCell(Msg m) {
    return map("t", address(m.lat(), m.lon()), "x", round6(m.lon()), "y", round6(m.lat()));
  }

  static String time(Sess s, long t) {
    ZoneOffset offset = ZoneOffset.ofTotalSeconds(Math.max(-64800, Math.min(64800, s.tz)));
    return TIME.format(Instant.ofEpochSecond(t).atOffset(offset));
  }

  static String duration(long secs) {
    return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
  }

  static String km(double v) {
    return String.format(Locale.ROOT, "%.2f km", v);
  }

  static String kmh(double v) {
    return Math.round(v) + " km/h";
  }

  static String liters(double v) {
    return String.format(Locale.ROOT, "%.1f l", v);
  }

  static String text(Object cell) {
    return cell instanceof Map ? str(M(cell), "t", "") : cell instanceof Number ? Json.write(cell) : String.valueOf(cell);
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---- small helpers

  record FileOut(String name, String type, byte[] body) {
  }

  /** An error answer {"error": code}. */
  static class Err extends RuntimeException {
    final int code;

    Err(int code) {
      this.code = code;
    }
  }

  static Map<String, Object> error(int code) {
    return map("error", code);
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> M(Object o) {
    return (Map<String, Object>) o;
  }

  @SuppressWarnings("unchecked")
  static List<Object> L(Object o) {
    return o instanceof List ? (List<Object>) o : new ArrayList<>();
  }

  /** The list under key, created when missing so that it can be changed. */
  static List<Object> list(Map<String, Object> m, String key) {
    return L(m.computeIfAbsent(key, k -> new ArrayList<>()));
  }

  static String str(Map<String, Object> m, String key, String def) {
    Object o = m == null ? null : m.get(key);
    return o == null ? def : o.toString();
  }

  static double num(Map<String, Object> m, String key, double def) {
    Object o = m == null ? null : m.get(key);
    return o instanceof Number n ? n.doubleValue() : def;
  }

  static double num(List<Object> l, int i) {
    return i < l.size() && l.get(i) instanceof Number n ? n.doubleValue() : 0;
  }

  static long lng(Map<String, Object> m, String key) {
    return (long) num(m, key, 0);
  }

  static long lng(Map<String, Object> m, String key, long def) {
    return (long) num(m, key, def);
  }

  static double round6(double v) {
    return Math.round(v * 1e6) / 1e6;
  }

  static long now() {
    return System.currentTimeMillis() / 1000;
  }

  static String hex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  static byte[] utf8(String s) {
    return s.getBytes(UTF_8);
  }

  /** A small JSON reader (objects become LinkedHashMap, arrays ArrayList, numbers Long or Double) and writer. */
  static final class Json {
    private final String s;
    private int i;

    private Json(String s) {
      this.s = s;
    }

    static Object parse(String text) {
      Json j = new Json(text);
      Object v = j.value();
      j.space();
      if (j.i != text.length()) throw j.fail();
      return v;
    }

    private Object value() {
      space();
      if (i >= s.length()) throw fail();
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        space();
        if (skip('}')) return m;
        do {
          space();
          String key = string();
          space();
          if (!skip(':')) throw fail();
          m.put(key, value());
          space();
        } while (skip(','));
        if (!skip('}')) throw fail();
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        space();
        if (skip(']')) return l;
        do {
          l.add(value());
          space();
        } while (skip(','));
        if (!skip(']')) throw fail();
        return l;
      }
      if (c == '"') return string();
      for (Object word : new Object[]{true, false, null}) {
        if (s.startsWith(String.valueOf(word), i)) {
          i += String.valueOf(word).length();
          return word;
        }
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(start, i);
      try {
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
      } catch (NumberFormatException e) {
        throw fail();
      }
    }

    private String string() {
      if (!skip('"')) throw fail();
      StringBuilder b = new StringBuilder();
      while (i < s.length()) {
        char c = s.charAt(i++);
        if (c == '"') return b.toString();
        if (c != '\\') {
          b.append(c);
          continue;
        }
        char e = s.charAt(i++);
        if (e == 'u') {
          b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
          i += 4;
        } else {
          b.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
        }
      }
      throw fail();
    }

    private void space() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean skip(char c) {
      if (i < s.length() && s.charAt(i) == c) {
        i++;
        return true;
      }
      return false;
    }

    private IllegalArgumentException fail() {
      return new IllegalArgumentException("bad JSON at " + i);
    }

    static String write(Object v) {
      StringBuilder b = new StringBuilder();
      write(b, v);
      return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
      String sep = "";
      if (v instanceof Map<?, ?> m) {
        b.append('{');
        for (Map.Entry<?, ?> e : m.entrySet()) {
          quote(b.append(sep), String.valueOf(e.getKey()));
          write(b.append(':'), e.getValue());
          sep = ",";
        }
        b.append('}');
      } else if (v instanceof Collection<?> l) {
        b.append('[');
        for (Object x : l) {
          write(b.append(sep), x);
          sep = ",";
        }
        b.append(']');
      } else if (v instanceof String str) {
        quote(b, str);
      } else if (v instanceof Double d) {
        boolean whole = d == Math.rint(d) && Math.abs(d) < 1e15;
        b.append(d.isNaN() || d.isInfinite() ? "null" : whole ? String.valueOf(d.longValue()) : d.toString());
      } else {
        b.append(v);
      }
    }

    private static void quote(StringBuilder b, String str) {
      b.append('"');
      for (char c : str.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    }
  }
}
