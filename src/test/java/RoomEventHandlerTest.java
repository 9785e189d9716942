/*
 * Runs a RecordingApp in a real GameServerBase on a free port, with one StreamClient as the room's
 * peer, and checks traffic in both directions. Frames the peer sends get their answers, then reach
 * the app's onReceive on the thread named MainLoop. Calls made on the app produce frames on the
 * peer's stream. startServer builds a new server for each test and waits for one round trip, so
 * the server is listening and lastStream is set. Timer tests reach the same server through
 * Main.gameServer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.grpc.stub.StreamObserver;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stream.Gsdirectory;
import stream.Simple;

/** A game's App, started as Main starts it, and a room's peer on CSStream. */
class RoomEventHandlerTest {

    /** Keeps what reaches the game logic once GameServerRoomEventHandler has handled it. */
    static class RecordingApp extends GameServerRoomEventHandler {
        /**
         * Filled on the main loop and drained by the test thread, hence a blocking queue.
         */
        final BlockingQueue<Simple.Package.Frame> received = new LinkedBlockingQueue<>();
        /**
         * Names of the threads that ran onStart and onReceive; the set is concurrent because those
         * threads are not the test's.
         */
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * volatile so that the test thread sees the stream written on the main loop.
         */
        volatile StreamObserver<Simple.Package.Frame> lastStream;

        @Override
        public void onStart() {
            threads.add(Thread.currentThread().getName());
            started.countDown();
        }

        @Override
        public void onStop() {
            stopped.countDown();
        }

        @Override
        public boolean onReceive(Simple.Package.Frame frame, StreamObserver<Simple.Package.Frame> stream) {
            // The base class handles the frame first, so by the time a frame reaches received,
            // roomMap already shows its effect, which the room tests rely on.
            boolean handled = super.onReceive(frame, stream);
            threads.add(Thread.currentThread().getName());
            lastStream = stream;
            received.add(frame);
            return handled;
        }

        /**
         * Waits at most 5 seconds for the next frame the app received, and fails if none comes.
         */
        Simple.Package.Frame next() throws InterruptedException {
            Simple.Package.Frame frame = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame, "nothing reached App.onReceive");
            return frame;
        }
    }

    int port;
    RecordingApp app;
    GameServerTest.StreamClient client;

    @BeforeEach
    void startServer() throws Exception {
        port = GameServerTest.freePort();
        GameServerData.isRemote = false;
        GameServerData.localPort = port;
        app = new RecordingApp();
        // Stored in Main.gameServer, which the timer test and stopServer use.
        Main.gameServer = new GameServerBase();
        Main.gameServer.start(app);
        client = new GameServerTest.StreamClient(port);
        // one round trip: the server listens and this client's stream is the one opened last
        client.send(7777, GameServerTest.request(1, 2, 3));
        // 7777 comes back as 7778 with the same body, and only then reaches the app.
        assertEquals(7778, client.next().getCmdId());
        assertEquals(7777, app.next().getCmdId());
    }

    @AfterEach
    void stopServer() {
        // A test may already have stopped the server, so a second stop here must still pass.
        Main.gameServer.stop();
    }

    /** Opens room roomID on the client's stream with 1501 and checks its ack. */
    void connect(long roomID) throws Exception {
        // 1501 opens the room on this stream. The 1502 ack reaches the peer before the frame
        // reaches the app, and the room is then bound to this stream in roomMap.
        client.send(1501, Gshotel.Connect.newBuilder().setRoomID(roomID).build().toByteString());
        Simple.Package.Frame ack = client.next();
        assertEquals(1502, ack.getCmdId());
        assertEquals(200, Gshotel.ConnectAck.parseFrom(ack.getMessage()).getStatus());
        assertEquals(1501, app.next().getCmdId());
    }

    @Test
    void answersEachFrameAndHandsAllButFilteredOnesToAppOnMainLoop() throws Exception {
        // One GSLogin from the peer draws two 3002 acks with status 200, and reaches the app once.
        client.send(3001, Gsdirectory.GSLogin.newBuilder().setGameID(9).build().toByteString());
        for (int i = 0; i < 2; i++) {
            Simple.Package.Frame ack = client.next();
            assertEquals(3002, ack.getCmdId());
            assertEquals(200, Gsdirectory.GSLoginAck.parseFrom(ack.getMessage()).getStatus());
        }
        assertEquals(3001, app.next().getCmdId());

        // An unknown id comes back with the same id, not plus one, and its answer arrives before
        // the 7778 sent after it.
        client.send(99999999, ByteString.EMPTY);
        client.send(7777, GameServerTest.request(7, 9, 42));
        assertEquals(99999999, client.next().getCmdId());
        Simple.Package.Frame echoed = client.next();
        assertEquals(7778, echoed.getCmdId());
        assertEquals(GameServerTest.request(7, 9, 42), echoed.getMessage());
        assertEquals(7777, app.next().getCmdId());
        // onStart and every onReceive so far ran on the single thread named MainLoop.
        assertEquals(Collections.singleton("MainLoop"), app.threads);
    }

    @Test
    void tracksRoomsWithTheirStreamAndUsers() throws Exception {
        connect(5);
        // A PlayerCheckin for room 6, which was never connected, also adds that room, on the
        // stream it came on.
        client.send(1601, Gshotel.PlayerCheckin.newBuilder().setRoomID(6).build().toByteString());
        assertEquals(1602, client.next().getCmdId());
        assertEquals(1601, app.next().getCmdId());
        assertEquals(app.lastStream, app.roomMap.get(5L).channel);
        assertEquals(app.lastStream, app.roomMap.get(6L).channel);

        // CloseConnect is acked with 1507 and removes room 5 from roomMap.
        client.send(1506, Gshotel.CloseConnect.newBuilder().setRoomID(5).build().toByteString());
        assertEquals(1507, client.next().getCmdId());
        assertEquals(1506, app.next().getCmdId());
        assertFalse(app.roomMap.containsKey(5L));

        // A second addRoom on the same room adds user 12 to the existing entry instead of
        // replacing it, so after removing 11, only 12 is left.
        app.addRoom(7, app.lastStream, 11);
        app.addRoom(7, app.lastStream, 12);
        app.roomRemoveUser(app.roomMap.get(7L), 11);
        assertEquals(Collections.singleton(12), app.roomMap.get(7L).inRoomUserList.keySet());
    }

    /**
     * Reads the next frame and checks that it is a 1505 push before decoding it.
     */
    Gshotel.PushToHotelMsg nextPush() throws Exception {
        Simple.Package.Frame frame = client.next();
        assertEquals(1505, frame.getCmdId());
        return Gshotel.PushToHotelMsg.parseFrom(frame.getMessage());
    }

    @Test
    void pushesToTheRoomsStream() throws Exception {
        connect(5);
        // Exclude, Include and broadcast each become a 1505 PushToHotelMsg on the room's stream.
        // They differ only in pushType and the destination uid list, which is empty for broadcast.
        assertTrue(app.sendMsgExclude(5, "a".getBytes(), 2));
        Gshotel.PushToHotelMsg push = nextPush();
        assertEquals(Gshotel.PushMsgType.UserTypeExclude, push.getPushType());
        assertEquals(Arrays.asList(2), push.getDstUidsList());
        assertEquals("a", push.getCpProto().toStringUtf8());
        assertEquals(5, push.getRoomID());
        assertEquals(GameServerData.gameID, push.getGameID());

        assertTrue(app.sendMsgInclude(5, "b".getBytes(), 3, 4));
        push = nextPush();
        assertEquals(Gshotel.PushMsgType.UserTypeSpecific, push.getPushType());
        assertEquals(Arrays.asList(3, 4), push.getDstUidsList());

        app.broadcast(5, "c".getBytes());
        push = nextPush();
        assertEquals(Gshotel.PushMsgType.UserTypeAll, push.getPushType());
        assertEquals(0, push.getDstUidsCount());

        // Room 99 was never connected, so each send returns false and writes nothing to the
        // stream.
        assertFalse(app.sendMsgExclude(99, "d".getBytes(), 2));
        assertFalse(app.sendMsgInclude(99, "d".getBytes(), 2));
        assertFalse(app.sendMsgToAllUserInRoom(99, "d".getBytes()));
    }

    @Test
    void lobbyRequestsGoBackOnThePeersStream() throws Exception {
        // No room is connected here. These lobby requests go out on the stream opened last, in the
        // order called, as 1303, 1213, 1221, 1209 and 1219.
        app.kickPlayer(5, 11);
        app.joinOver(5);
        app.joinOpen(5);
        app.getRoomDetail(5);
        app.setRoomProperty(5, "p");
        Simple.Package.Frame frame = client.next();
        assertEquals(1303, frame.getCmdId());
        assertEquals(11, Gsmvs.KickPlayer.parseFrom(frame.getMessage()).getUserID());
        assertEquals(1213, client.next().getCmdId());
        assertEquals(1221, client.next().getCmdId());
        frame = client.next();
        assertEquals(1209, frame.getCmdId());
        assertEquals(5, Gsmvs.GetRoomDetailReq.parseFrom(frame.getMessage()).getRoomID());
        frame = client.next();
        assertEquals(1219, frame.getCmdId());
        assertEquals("p", Gsmvs.SetRoomPropertyReq.parseFrom(frame.getMessage()).getRoomProperty().toStringUtf8());
    }

    @Test
    void frameSyncRequestsGoToTheRoomsStream() throws Exception {
        connect(5);
        // Room 99 is unknown, so this broadcast sends nothing, and the first frame read is the
        // 1603 sync rate.
        app.frameBroadcast(99, "lost", 1);
        app.setFrameSyncRate(5, 10, 1, 500);
        app.frameBroadcast(5, "f", 2);
        app.getCacheData(5, 300);
        Simple.Package.Frame frame = client.next();
        assertEquals(1603, frame.getCmdId());
        assertEquals(10, Gshotel.GSSetFrameSyncRate.parseFrom(frame.getMessage()).getFrameRate());
        frame = client.next();
        assertEquals(1610, frame.getCmdId());
        Gshotel.GSFrameBroadcast broadcast = Gshotel.GSFrameBroadcast.parseFrom(frame.getMessage());
        assertEquals("f", broadcast.getCpProto().toStringUtf8());
        assertEquals(2, broadcast.getOperation());
        frame = client.next();
        assertEquals(1613, frame.getCmdId());
        assertEquals(300, Gshotel.GSGetCacheData.parseFrom(frame.getMessage()).getCacheFrameMS());
    }

    @Test
    void timersRunOnMainLoopOnceRepeatedlyThenNoMore() throws Exception {
        Set<String> threads = ConcurrentHashMap.newKeySet();
        AtomicInteger once = new AtomicInteger();
        AtomicInteger ticks = new AtomicInteger();
        Runnable tick = () -> {
            threads.add(Thread.currentThread().getName());
            ticks.incrementAndGet();
        };
        // a failing callback is logged and the loop goes on
        Main.gameServer.setTimeOut(() -> {
            throw new IllegalStateException("game fault");
        }, 0);
        // Runs once after 10 ms; once is still 1 after all the waits below.
        Main.gameServer.setTimeOut(once::incrementAndGet, 10);
        // Repeats every 10 ms until cleared; the loop below waits up to 5 seconds for three ticks.
        Main.gameServer.setInterval(tick, 10);
        for (long end = System.currentTimeMillis() + 5000; ticks.get() < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(ticks.get() >= 3);
        // game code calls clearInterval on the main loop
        Main.gameServer.setTimeOut(() -> Main.gameServer.clearInterval(tick), 0);
        // The first 200 ms let the clear run and any tick already due finish; no tick may come in
        // the next 200 ms.
        Thread.sleep(200);
        int cleared = ticks.get();
        Thread.sleep(200);
        assertEquals(cleared, ticks.get());
        assertEquals(1, once.get());
        // Timeouts and intervals run on MainLoop, like onReceive.
        assertEquals(Collections.singleton("MainLoop"), threads);

        // another thread sets and clears timers while the main loop runs them
        AtomicInteger shots = new AtomicInteger();
        // 20000 zero-delay timeouts are set from the test thread, each followed by a clear of an
        // interval that is already gone, and every one must still run.
        for (int i = 0; i < 20000; i++) {
            Main.gameServer.setTimeOut(shots::incrementAndGet, 0);
            Main.gameServer.clearInterval(tick);
        }
        for (long end = System.currentTimeMillis() + 5000; shots.get() < 20000 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(20000, shots.get());
    }

    @Test
    void stopRunsOnStopAndReleasesThePort() throws Exception {
        // onStart has finished before stop is called, so onStop follows a completed start.
        assertTrue(app.started.await(5, TimeUnit.SECONDS));
        Main.gameServer.stop();
        assertTrue(app.stopped.await(5, TimeUnit.SECONDS));
        ServerSocket socket = null;
        // The port can be freed a little after stop returns, so binding is retried for up to 5
        // seconds.
        for (long end = System.currentTimeMillis() + 5000; socket == null && System.currentTimeMillis() < end; ) {
            try {
                socket = new ServerSocket(port);
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        assertNotNull(socket, "port " + port + " still taken");
        socket.close();
    }

    @Test
    void getChannelFindsTheSocketBehindAStream() {
        // lastStream is the server-side stream to this client. Its socket's local port is the
        // server's, and its remote end is the test's loopback client.
        NioSocketChannel channel = GameServerRoomEventHandler.getChannel(app.lastStream);
        assertNotNull(channel);
        assertEquals(port, channel.localAddress().getPort());
        assertTrue(channel.remoteAddress().getAddress().isLoopbackAddress());
    }
}
