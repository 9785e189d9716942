/*
 * Sends room create, touch and destroy requests to a directory service as blocking unary gRPC
 * calls over one shared channel. A single, lazily created instance takes its service name, pod
 * name and target address from environment variables when DIRECTORY_SVC_NAME is set, and from
 * GameServerData otherwise. It opens the channel in its constructor. Each request method stamps
 * the pod and service names into the caller's builder, wraps it in a LeagueMessage frame, and
 * parses the reply payload into the matching ack.
 */
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.Gsdirectory;
import stream.Simple;
import stream.SimpleServiceGrpc;

public class RoomManager {
    public Logger log = LoggerFactory.getLogger("RoomManager");

    private String podName;
    private String svcName = System.getenv("DIRECTORY_SVC_NAME");
    private String remoteHost;
    private int remotePort;
    private ManagedChannel channel;

    private int userID;

    private RoomManager(){
        // When DIRECTORY_SVC_NAME is set, DIRECTORY_REMOTE_PORT must hold a valid integer.
        // Otherwise parseInt throws while the holder class initializes, and getInstance fails.
        if ( svcName == null || svcName.isEmpty()){
            svcName = GameServerData.RoomSvcName;

            podName = GameServerData.RoomPodName;

            remoteHost = GameServerData.roomServerHost;
            remotePort = GameServerData.roomServerPort;
        }else {

            podName = System.getenv("DIRECTORY_POD_NAME");

            remoteHost = System.getenv("DIRECTORY_REMOTE_HOST");
            remotePort = Integer.parseInt(System.getenv("DIRECTORY_REMOTE_PORT"));
        }
        log.info("svcName: "+svcName
                +",podName:"+podName
                +",remoteHost:"+remoteHost
                +",remotePort"+remotePort);
        userID = (svcName+podName).hashCode();
        Connect();
    }

    private void Connect(){
        // Reuses the client model's header interceptor, which triggers GameServiceClientModel's
        // static header setup if it has not run yet.
        channel = ManagedChannelBuilder.forAddress(remoteHost, remotePort)
                .intercept(GameServiceClientModel.headerClientInterceptor).usePlaintext().build();
    }

    public Gsdirectory.CreateRoomAck  createRoom(Gsdirectory.RoomInfo.Builder roomInfo, int Ttl){
        Gsdirectory.CreateRoom.Builder createRoom = Gsdirectory.CreateRoom.newBuilder();
        createRoom.setPodName(podName);
        createRoom.setSvcName(svcName);
        createRoom.setRoomInfo(roomInfo);
        createRoom.setGameID(GameServerData.gameID);
        createRoom.setTtl(Ttl);
        // The blocking stub waits for the reply. A failed call surfaces as a gRPC
        // StatusRuntimeException; the null return below only covers an unparsable payload.
        Simple.Package.Frame frame = SimpleServiceGrpc.newBlockingStub(channel).simpleRequest(buildRoomMsg(4001,createRoom.build().toByteString()));
        try {
            Gsdirectory.CreateRoomAck createRoomAck = Gsdirectory.CreateRoomAck.parseFrom(frame.getMessage());
            log.info("createRoom :"+createRoomAck.toString());
            return createRoomAck;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Gsdirectory.TouchRoomAck touchRoom(Gsdirectory.TouchRoom.Builder touchRoom){
        // This writes into the caller's builder, so the names set here stay on it after the call.
        touchRoom.setPodName(podName);
        touchRoom.setSvcName(svcName);
        Simple.Package.Frame frame = SimpleServiceGrpc.newBlockingStub(channel).simpleRequest(buildRoomMsg(4003,touchRoom.build().toByteString()));
        try {
            Gsdirectory.TouchRoomAck touchRoomAck = Gsdirectory.TouchRoomAck.parseFrom(frame.getMessage());
            log.info("touchRoom :"+touchRoomAck.toString());
            return touchRoomAck;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same frame layout as GameServiceClientModel.build, except the type is
     * LeagueMessage. The commands used here are 4001, 4003 and 4005.
     */
    public static Simple.Package.Frame buildRoomMsg(int cmd, ByteString msg){
        Simple.Package.Frame.Builder frame = Simple.Package.Frame.newBuilder();
        frame.setType(Simple.Package.FrameType.LeagueMessage);
        frame.setCmdId(cmd);
        frame.setVersion(2);
        frame.setUserId(GameServerData.userID);
        frame.setMessage(msg);
        frame.setReserved(0);
        return frame.build();
    }

    public Gsdirectory.DestroyRoomAck destroyRoom(Gsdirectory.DestroyRoom.Builder destroyRoom){
        destroyRoom.setPodName(podName);
        destroyRoom.setSvcName(svcName);
        Simple.Package.Frame frame = SimpleServiceGrpc.newBlockingStub(channel).simpleRequest(buildRoomMsg(4005,destroyRoom.build().toByteString()));
        try {
            Gsdirectory.DestroyRoomAck destroyRoomAck = Gsdirectory.DestroyRoomAck.parseFrom(frame.getMessage());
            log.info("destroyRoom :"+destroyRoomAck.toString());
            return destroyRoomAck;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The holder class loads on the first getInstance call. The JVM guards class initialization,
     * so the constructor and its channel are created exactly once even if several threads call at
     * the same time.
     */
    private static class Holder{
        static RoomManager rm = new RoomManager();
    }

    public static RoomManager getInstance(){
        return Holder.rm;
    }

}
