/*
 * Serves fixed bytes over loopback HTTP for tests. Each serve() call adds a path prefix with its
 * own status, content type and gating. All gated paths share one latch, so a single release() or
 * stop() lets every held response finish.
 */
package clar.amharicquran.luna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 that serves the test's bytes; a gated path holds back all but 1000 of them until release(). */
final class AudioServer
{
   private final HttpServer server;
   private final byte[] bytes;
   private final CountDownLatch release = new CountDownLatch(1);

   AudioServer(byte[] bytes) throws IOException
   {
      this.bytes = bytes;
      // Port 0 lets the system pick a free port, which url() reads back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // A held response keeps its own thread, so other requests are still answered.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
   }

   AudioServer serve(String path, int status, String type, boolean gated)
   {
      int first = gated ? 1000 : bytes.length;
      server.createContext(path, ex -> {
         try (OutputStream out = ex.getResponseBody())
         {
            ex.getResponseHeaders().set("Content-Type", type);
            // The full length is sent as Content-Length even when gated, so the client knows the
            // total before the first 1000 bytes arrive.
            ex.sendResponseHeaders(status, bytes.length);
            out.write(bytes, 0, first);
            out.flush();
            if (gated)
               release.await(10, TimeUnit.SECONDS);
            out.write(bytes, first, bytes.length - first);
         }
         catch (IOException | InterruptedException e)
         {
            // the client went away (cancel)
         }
      });
      return this;
   }

   String url(String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   void release()
   {
      release.countDown();
   }

   void stop()
   {
      release.countDown();
      server.stop(0);
   }
}
