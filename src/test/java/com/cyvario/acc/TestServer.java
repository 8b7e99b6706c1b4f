package com.cyvario.acc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//An HTTP server on 127.0.0.1:8765, the localhost port the playlist arrays name; unknown paths give 404.
class TestServer {
  private final HttpServer server;
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

  TestServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8765), 0);
    server.createContext("/", exchange -> {
      byte[] body = bodies.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    server.start();
  }

  void serve(String path, String body) {
    serve(path, body.getBytes(StandardCharsets.UTF_8));
  }

  void serve(String path, byte[] body) {
    bodies.put(path, body);
  }

  void stop() {
    server.stop(0);
  }
}
