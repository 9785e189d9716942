/*
 * Starts the server as Main does and checks a reply on CSStream, and checks how
 * GameServerData.initConfig reads Config.json over repeated calls. freePort, StreamClient and
 * request are shared helpers that the other test classes use too.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stream.CSStreamGrpc;
import stream.Simple;

class GameServerTest {

    /**
     * Binds port 0 to learn a free port, then closes the socket before returning, so another
     * process could still take the port before the server binds it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A peer on localhost that opens CSStream to the server and keeps the frames that come back. */
    static class StreamClient {
        final BlockingQueue<Simple.Package.Frame> received = new LinkedBlockingQueue<>();
        final StreamObserver<Simple.Package.Frame> requests;

        StreamClient(int port) {
            requests = CSStreamGrpc.newStub(ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build())
                    .withWaitForReady().stream(new StreamObserver<Simple.Package.Frame>() {
                        @Override
                        public void onNext(Simple.Package.Frame frame) {
                            // Called on gRPC threads, so the blocking queue hands each frame to
                            // the test thread.
                            received.add(frame);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }

        void send(int cmdId, ByteString message) {
            requests.onNext(Simple.Package.Frame.newBuilder().setCmdId(cmdId).setMessage(message).build());
        }

        Simple.Package.Frame next() throws InterruptedException {
            // Waits at most 5 seconds and then fails the test instead of blocking.
            Simple.Package.Frame frame = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame, "no frame came back");
            return frame;
        }
    }

    static ByteString request(int userID, int gameID, long roomID) {
        return Gsmvs.Request.newBuilder().setUserID(userID).setGameID(gameID).setRoomID(roomID).build().toByteString();
    }

    @Test
    void mainStartsAppFromConfigAndAnswersStream(@TempDir Path dir) throws Exception {
        int port = freePort();
        // The file sets only the port and local mode; the other settings keep the values
        // GameServerData already holds.
        Path config = Files.write(dir.resolve("Config.json"), ("{\"localPort\":" + port + ",\"isRemote\":false}").getBytes());
        Main.main(new String[]{config.toString()});
        try {
            assertTrue(Main.gameServer.logic instanceof App);
            StreamClient client = new StreamClient(port);
            // A 1203 frame is answered with 1204, whose Reply carries back the user, game and room
            // ids of the request, here 7, 9 and 42.
            client.send(1203, request(7, 9, 42));
            Simple.Package.Frame frame = client.next();
            assertEquals(1204, frame.getCmdId());
            Gsmvs.Reply reply = Gsmvs.Reply.parseFrom(frame.getMessage());
            assertEquals(7, reply.getUserID());
            assertEquals(9, reply.getGameID());
            assertEquals(42, reply.getRoomID());
            assertEquals(Errorcode.ErrorCode.OK, reply.getErrno());
            assertEquals("OnCreateRoom success", reply.getErrMsg());
        } finally {
            // Stops the server even when an assertion fails, so the port and the main loop are
            // freed for later tests.
            Main.gameServer.stop();
        }
    }

    @Test
    void initConfigKeepsMissingKeysAndLetsIsPaasForceRemote(@TempDir Path dir) throws IOException {
        Path config = dir.resolve("Config.json");
        // Set before reading a file with no remotePort key, to show that a missing key leaves the
        // field as it was.
        GameServerData.remotePort = 1234;
        // Saved so the last step can restore them, because userID is derived from these two names.
        String svcName = GameServerData.svcName;
        String podName = GameServerData.podName;
        Files.write(config, "{\"isPAAS\":true,\"isRemote\":false,\"localPort\":4321,\"svcName\":\"s\",\"podName\":\"p\"}".getBytes());
        GameServerData.initConfig(config.toString());
        // isPAAS true forces isRemote on, even though the file says false.
        assertTrue(GameServerData.isRemote);
        assertEquals(4321, GameServerData.localPort);
        assertEquals(1234, GameServerData.remotePort);
        // userID is the hash of svcName followed by podName: "s" and "p" give "sp".hashCode().
        assertEquals("sp".hashCode(), GameServerData.userID);

        Files.write(config, "{\"isRemote\":true}".getBytes());
        GameServerData.initConfig(config.toString());
        assertTrue(GameServerData.isRemote);

        Files.write(config, "{}".getBytes());
        GameServerData.initConfig(config.toString());
        // With neither key present isRemote ends up false, unlike localPort and remotePort, which
        // keep their earlier values.
        assertFalse(GameServerData.isRemote);

        // A missing file raises nothing here and leaves isRemote and localPort as the previous
        // read set them.
        GameServerData.initConfig(dir.resolve("missing.json").toString());
        assertFalse(GameServerData.isRemote);
        assertEquals(4321, GameServerData.localPort);

        // back to the names that the other tests' userid header was built from
        Files.write(config, ("{\"svcName\":\"" + svcName + "\",\"podName\":\"" + podName + "\"}").getBytes());
        GameServerData.initConfig(config.toString());
    }
}
