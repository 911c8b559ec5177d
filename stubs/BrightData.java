/*
 * Serves the two dataset calls from a catalog file. Each snapshot id maps to the requested URL and
 * the time its result becomes ready, and a finished snapshot stays readable, so the same id can be
 * fetched again.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Bright Data datasets API (https://api.brightdata.com/datasets/v3/), which can't
 * be reached here. A small HTTP server on 127.0.0.1 that answers the two calls that
 * MenardsPricingActivity.runChecks makes: POST trigger?dataset_id=... with {"input":[{"url":...}]}
 * starts a collection and answers {"snapshot_id":"sd_..."}; GET snapshot/ID answers 202 while
 * that collection runs (runMillis, set at start), then a JSON array with one result for the
 * product. Products and prices come from a catalog file (stubs/menards-catalog.csv), read on each
 * result so that it can be edited meanwhile. A request without the bearer key that the server was
 * started with gets 401.
 *
 * Run on its own: java stubs/BrightData.java PORT KEY stubs/menards-catalog.csv RUN_MILLIS
 */
public final class BrightData {
  static final String ROOT = "/datasets/v3/";
  private final HttpServer server;
  private final String key;
  private final Path catalog;
  private final long runMillis;
  private final Map<String, String[]> snapshots = new ConcurrentHashMap<>();
  private final AtomicLong count = new AtomicLong();

  public BrightData(int port, String key, Path catalog, long runMillis) throws IOException {
    this.key = key;
    this.catalog = catalog;
    this.runMillis = runMillis;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(ROOT, this::handle);
    server.start();
  }

  /** The address to give the app as its brightdata.url setting. */
  public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT; }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(ROOT.length());
    String method = exchange.getRequestMethod();
    if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      send(exchange, 401, "{\"error\":\"Invalid API key\"}");
    } else if (method.equals("POST") && path.equals("trigger")) {
      Matcher url = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
          .matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (!url.find()) { send(exchange, 400, "{\"error\":\"input needs a url\"}"); return; }
      String id = "sd_" + Long.toString(System.currentTimeMillis(), 36) + count.incrementAndGet();
      snapshots.put(id, new String[]{url.group(1).replace("\\/", "/"), Long.toString(System.currentTimeMillis() + runMillis)});
      send(exchange, 200, "{\"snapshot_id\":\"" + id + "\"}");
    } else if (method.equals("GET") && path.startsWith("snapshot/") && snapshots.containsKey(path.substring(9))) {
      String[] snapshot = snapshots.get(path.substring(9));
      if (System.currentTimeMillis() < Long.parseLong(snapshot[1])) send(exchange, 202, "{\"status\":\"running\"}");
      else send(exchange, 200, "[" + result(snapshot[0]) + "]");
    } else {
      send(exchange, 404, "{\"error\":\"Not found\"}");
    }
  }

  /** The catalog line keyed by the URL or its product id: key, URL the page answers with, price, sale price. */
  private String result(String url) throws IOException {
    Matcher id = Pattern.compile("/p-([0-9]+)(?:-|\\.htm)").matcher(url);
    String product = id.find() ? id.group(1) : url;
    for (String line : Files.readAllLines(catalog)) {
      String[] fields = line.split(",", -1);
      if (line.startsWith("#") || fields.length < 4 || !(fields[0].equals(url) || fields[0].equals(product))) continue;
      return "{\"url\":\"" + quote(fields[1]) + "\",\"price\":" + fields[2] + ",\"sale_price\":"
          + (fields[3].isEmpty() ? "null" : fields[3]) + "}";
    }
    return "{\"url\":\"" + quote(url) + "\",\"error\":\"Product page not found\",\"error_code\":\"dead_page\"}";
  }

  private static String quote(String text) { return text.replace("\\", "\\\\").replace("\"", "\\\""); }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  public static void main(String[] args) throws IOException {
    BrightData server = new BrightData(Integer.parseInt(args[0]), args[1], Path.of(args[2]), Long.parseLong(args[3]));
    System.out.println("Bright Data stand-in at " + server.url());
  }
}
