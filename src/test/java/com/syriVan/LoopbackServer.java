/*
 * A JDK HttpServer for tests, bound to the loopback address on a port the system picks, so tests
 * never clash over ports. Handlers are added per path with handle, or with serve for a fixed
 * reply, and both return the server so calls can be chained in a try-with-resources header. url
 * builds addresses from the port that was actually bound. reply is static so custom handlers can
 * send a fixed reply too.
 */
package com.syriVan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on loopback for the tests, on a port the system picks. */
final class LoopbackServer implements AutoCloseable {
  private final HttpServer server;

  LoopbackServer() throws IOException {
    // Port 0 lets the system choose a free port, and a backlog of 0 uses the system's default
    // queue length.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.start();
  }

  /** Serves the body at the path with the content type. */
  LoopbackServer serve(String _path, String _contentType, byte[] _body) {
    return handle(_path, exchange -> reply(exchange, _contentType, _body));
  }

  LoopbackServer serve(String _path, String _contentType, String _body) {
    return serve(_path, _contentType, _body.getBytes(StandardCharsets.UTF_8));
  }

  LoopbackServer handle(String _path, HttpHandler _handler) {
    // HttpServer matches contexts by path prefix, so "/7.html" also answers "/7.html?x". Other
    // paths get 404.
    server.createContext(_path, _handler);
    return this;
  }

  String url(String _path) {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + _path;
  }

  static void reply(HttpExchange _exchange, String _contentType, byte[] _body) throws IOException {
    _exchange.getResponseHeaders().set("Content-Type", _contentType);
    // The length is declared before writing. A zero-length body would make HttpServer switch to
    // chunked encoding.
    _exchange.sendResponseHeaders(200, _body.length);

    // Closing the body stream ends the exchange, so the client sees the complete reply.
    try (OutputStream out = _exchange.getResponseBody()) {
      out.write(_body);
    }
  }

  @Override
  public void close() {
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.stop(0);
  }
}
