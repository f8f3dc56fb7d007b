package mobi.torvarix.protogen.framework;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Runs the framework's connection tests on this folder's copies of ClientConnection and ServerConnection, first on the classpath. */
public class ConnectionCopyTest extends ConnectionTest {
  @Test(timeout = 20000)
  public void clientShutdownEndsReconnectDelay() throws Exception {
    // Waits until the client sits in its reconnect delay, then checks that shutdown ends the
    // thread within five seconds.
    ask("eve", 0);
    server.getConnection("eve").shutdown();
    while (client.getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(1);
    }
    client.shutdown();
    client.join(5000);
    assertFalse(client.isAlive());
  }
}
