/*
 * Runs a loopback HTTP server that answers from an in-memory map of exact paths to bodies. A
 * single root context looks up each request path and replies 200 with the body, or 404 with none.
 * handle adds contexts that win over the root for their own prefix. url is built from the port
 * actually bound, so tests can pass port 0.
 */
package com.cyvario.acc;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//An HTTP server on 127.0.0.1; unknown paths give 404. Port 8765 is the one the playlist arrays name.
class TestServer {
  static final int PLAYLIST_PORT = 8765;

  private final HttpServer server;
  /**
   * A concurrent map, because server handler threads read it while the test thread adds bodies
   * after start.
   */
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

  //Port 0 takes a free one.
  TestServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", exchange -> {
      // getPath drops any query string, so "/7.html?x=1" is answered from "/7.html".
      byte[] body = bodies.get(exchange.getRequestURI().getPath());
      // A length of -1 sends headers with no body; a found body is sent with its exact length.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      // Closing the response stream completes the exchange, including the empty 404.
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  void serve(String path, String body) {
    serve(path, body.getBytes(StandardCharsets.UTF_8));
  }

  void serve(String path, byte[] body) {
    // A second call for the same path replaces the earlier body; this works while the server is
    // running.
    bodies.put(path, body);
  }

  //A path answered by the test's own handler, e.g. one that holds its response.
  void handle(String path, HttpHandler handler) {
    // HttpServer picks the longest matching context, so this handler takes its path away from the
    // map lookup under "/".
    server.createContext(path, handler);
  }

  void stop() {
    // After a zero-delay stop, later requests to the url fail to connect.
    server.stop(0);
  }
}
