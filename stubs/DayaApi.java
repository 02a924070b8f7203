/*
 * Stand-in for the DAYA API (the `api` address of the page's login session), for tests and tries on
 * this machine: an HTTP server on 127.0.0.1 at the port its caller chooses (0: any free one). It reads
 * the posted JSON body; `action=notif` with the session token it was given is answered with
 * {"ok":true,"data":{"notif":[...]}} from the notifications it holds, any other action or session
 * with {"ok":false}. With `redirect` set, it answers the POST with one redirect to a GET of the same
 * reply. By hand: java -cp <android-all jar, for org.json> stubs/DayaApi.java <port> <token>
 * [<id> <waktu> <judul> <isi>]...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayaApi {
  private static final String REFUSED = "{\"ok\":false}";
  private final HttpServer server;
  private final String token;
  private final JSONArray notif = new JSONArray();
  private volatile String pending = REFUSED;
  public volatile boolean redirect;

  public DayaApi(int port, String token) throws IOException {
    this.token = token;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
  }

  public synchronized void add(String id, String waktu, String judul, String isi) throws JSONException {
    notif.put(new JSONObject().put("id", id).put("waktu", waktu).put("judul", judul).put("isi", isi));
  }

  private synchronized String reply(String body) {
    try {
      JSONObject b = new JSONObject(body);
      if ("notif".equals(b.optString("action")) && token.equals(b.optString("token"))) {
        return new JSONObject().put("ok", true).put("data", new JSONObject().put("notif", notif)).toString();
      }
    } catch (JSONException e) {
      // not JSON: refused below
    }
    return REFUSED;
  }

  private void handle(HttpExchange x) throws IOException {
    String out = pending;
    if ("POST".equals(x.getRequestMethod())) {
      out = reply(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (redirect) {
        pending = out;
        x.getResponseHeaders().set("Location", url() + "?ulang=1");
        x.sendResponseHeaders(302, -1);
        x.close();
        return;
      }
    }
    byte[] b = out.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(200, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  public void stop() {
    server.stop(0);
  }

  /** Arguments: port, token, then id, waktu, judul, isi of each notification it holds. */
  public static void main(String[] args) throws IOException, JSONException {
    DayaApi api = new DayaApi(Integer.parseInt(args[0]), args[1]);
    for (int i = 2; i + 3 < args.length; i += 4) api.add(args[i], args[i + 1], args[i + 2], args[i + 3]);
  }
}
