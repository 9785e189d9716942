/*
 * Runs the game server against DirectoryStub on a free port. One test turns on remote mode and
 * reads the log until a heartbeat shows, checking the login the directory received. The other
 * drives the room service through App's createRoom, touchRoom and destroyRoom. Both write the
 * static GameServerData settings, which other test classes also read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TimerTask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stream.Gsdirectory;

/** The server against the directory stand-in in stubs/. */
class DirectoryTest {
    static Server directory;

    @BeforeAll
    static void startDirectory() throws IOException {
        // Port 0 makes the server take any free port, which the tests read back with getPort.
        directory = DirectoryStub.start(0);
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutdownNow();
    }

    @Test
    void remoteServerLogsInAndSendsHeartbeats() throws Exception {
        // slf4j-simple writes to System.err, and both sides log what they got
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The server and the directory both run in this JVM, so both log into this one buffer,
        // which the loop below polls.
        System.setErr(new PrintStream(logged, true));
        // Remote mode makes start log in at remoteHost and remotePort and then send heartbeats
        // there.
        GameServerData.isRemote = true;
        GameServerData.remoteHost = "localhost";
        GameServerData.remotePort = directory.getPort();
        GameServerData.localPort = GameServerTest.freePort();
        GameServerBase server = new GameServerBase();
        server.start(new App());
        try {
            // Waits up to 10 seconds for the first heartbeat; if it never comes, the assertions
            // below fail and show the whole log.
            for (long end = System.currentTimeMillis() + 10000; !logged.toString().contains("GSHeartbeat")
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
        } finally {
            server.stop();
            System.setErr(err);
            // Reset so that later tests start a local-only server.
            GameServerData.isRemote = false;
        }
        String log = logged.toString();
        assertTrue(log.contains("GSLoginAck.status:200"), log);
        assertTrue(log.contains("GSLogin gameID: " + GameServerData.gameID), log);
        assertTrue(log.contains("port: " + GameServerData.localPort), log);
        assertTrue(log.contains("userid=" + GameServerData.userID), log);
        assertTrue(log.contains("GSHeartbeat"), log);
        // stop cancels the heartbeat timer
        assertThrows(IllegalStateException.class, () -> server.clientModel.time.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    void roomServiceKeepsRoomsUntilDestroyed() {
        GameServerData.roomServerHost = "localhost";
        GameServerData.roomServerPort = directory.getPort();
        GameServerRoomEventHandler app = new App();
        Gsdirectory.CreateRoomAck created = app.createRoom(60);
        assertEquals(200, created.getStatus());
        // The directory numbers rooms from 1 upward, so a created room never gets 0.
        assertNotEquals(0, created.getRoomID());
        assertEquals(200, app.touchRoom(created.getRoomID(), 120).getStatus());
        assertEquals(200, app.destroyRoom(created.getRoomID()).getStatus());
        // A second destroy, and a touch after it, find no room and get 404.
        assertEquals(404, app.destroyRoom(created.getRoomID()).getStatus());
        assertEquals(404, app.touchRoom(created.getRoomID(), 120).getStatus());
    }
}
