/*
 * Registers this game server with a directory service over a gRPC bidirectional stream and keeps
 * that stream alive with heartbeats. The constructor builds a plaintext channel that attaches
 * shared headers to every call. connectDirectory then opens the stream, sends one login frame, and
 * starts a timer that pushes heartbeat frames through the same request observer. Frames coming
 * back are handled by the responseObserver field, which only reads login acks. shutDown stops the
 * heartbeat timer before it closes the channel.
 */
import com.google.protobuf.ByteString;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.CSStreamGrpc;
import stream.Gsdirectory;
import stream.Simple;

/**
 * 游戏子服与中心服的通信模块
 * 功能：
 * 1.向中心服注册自己
 * 2.定时发送心跳，保持gRPC双向流的连接
 */

public class GameServiceClientModel {

    Logger logger = LoggerFactory.getLogger("GameServiceClientModel");

    private final ManagedChannel channel;
    /**
     * The map is filled once, when the class loads, so the user ID header carries
     * GameServerData.userID as it was at that moment. Later changes to userID do not reach it.
     * RoomManager reuses the same interceptor.
     */
    static HashMap<String, String> headerMap =  new HashMap<>();
    static HeaderClientInterceptor headerClientInterceptor;

    static {
        headerMap.put(GameServerData.KEY_USERID,GameServerData.userID+"");
        headerMap.put("ctx","ctx");
        headerClientInterceptor = new HeaderClientInterceptor(headerMap);
    }

    public GameServiceClientModel(String host, int port) {
        this(ManagedChannelBuilder.forAddress(host, port).intercept(headerClientInterceptor).usePlaintext().build());
    }

    GameServiceClientModel(ManagedChannel channel) {
        this.channel = channel;
        logger.info("channel:"+channel.toString());
    }

    public void shutDown() {
        logger.info("[shutDown] " + this);
        // The timer stays null until connectDirectory has run at least once.
        if (time != null) {
            time.cancel();
        }
        channel.shutdown();
    }

    Timer time;

    /**
     * 注册GS
     *
     * @param gameID
     * @param svcName
     * @param podName
     * @param localHost
     * @param localPort
     * @throws IOException
     * @throws InterruptedException
     */
    public void connectDirectory(int gameID, String svcName, String podName, String localHost, int localPort) throws IOException, InterruptedException {

        //连接directory
        logger.info("connectDirectory  ...");
        CSStreamGrpc.CSStreamStub stub = CSStreamGrpc.newStub(channel);
        // Opening the stream routes server replies to responseObserver. The returned observer is
        // the only way to send on this stream, and the heartbeat task below captures it.
        StreamObserver<Simple.Package.Frame> requestObserver = stub.stream(responseObserver);

        // 发起注册
        Simple.Package.Frame.Builder frame = Simple.Package.Frame.newBuilder();
        Gsdirectory.GSLogin pack = Gsdirectory.GSLogin.newBuilder()
                .setGameID(gameID)
                .setSvcName(svcName)
                .setPodName(podName)
                .setHost(localHost)
                .setPort(localPort).build();
        frame.setCmdId(3001);
        frame.setType(Simple.Package.FrameType.CpsService);
        frame.setMessage(pack.toByteString());
        requestObserver.onNext(frame.build());

        // 发送心跳
        if (time != null){
            time.cancel();
        }
        time = new Timer();
        // The first heartbeat goes out after 3 seconds, then one every 10 seconds. Each is an
        // empty GSHeartbeat sent under command 3003.
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                Gsdirectory.GSHeartbeat heartbeat = Gsdirectory.GSHeartbeat.newBuilder().build();
                requestObserver.onNext(build(3003,heartbeat.toByteString()));
            }
        },3000,10000);
    }

    StreamObserver<Simple.Package.Frame> responseObserver = new StreamObserver<Simple.Package.Frame>() {

        @Override
        public void onCompleted() {
            logger.info("onCompleted: ");
        }

        @Override
        public void onError(Throwable throwable) {
            logger.error("onError: " + throwable);
        }

        @Override
        public void onNext(Simple.Package.Frame recvFrame) {
            // Parse errors are printed and swallowed rather than thrown out of onNext.
            try {
                switch (recvFrame.getCmdId()) {
                    case 3002: // GSLoginAck
                        Gsdirectory.GSLoginAck loginAck = Gsdirectory.GSLoginAck.parseFrom(recvFrame.getMessage());
                        int status = loginAck.getStatus();
                        logger.info("GSLoginAck.status:" + status);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * This standalone entry point only logs every 3 seconds, starting after 3. The timer's thread
     * is not a daemon, so the process keeps running.
     */
    public static void main(String[] args) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LoggerFactory.getLogger("GameServiceClientModel").info("timer");
            }
        },3000,3000);
    }

    /**
     * Wraps a payload in a CpsService frame with version 2, reserved 0, and the user ID read from
     * GameServerData at call time. For example, build(3003, bytes) produces a heartbeat frame.
     */
    public static Simple.Package.Frame build(int cmd, ByteString msg) {
        Simple.Package.Frame.Builder frame = Simple.Package.Frame.newBuilder();
        frame.setCmdId(cmd);
        frame.setType(Simple.Package.FrameType.CpsService);
        frame.setVersion(2);
        frame.setUserId(GameServerData.userID);
        frame.setMessage(msg);
        frame.setReserved(0);
        return frame.build();
    }
}
