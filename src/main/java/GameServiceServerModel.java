/*
 * Hosts the gRPC stream service that clients connect to, and answers each incoming frame with a
 * stock reply before handing the frame to game logic. For every frame, onNext copies the frame,
 * raises its command ID by one, fills in a success payload chosen by command, and sends the result
 * through logic.send. It then calls dispatchEvent, which forwards the frame to logic.onReceive
 * unless its command is in filterCMD. The constructor only builds the server; blockForListening
 * starts it and blocks until shutDown stops it.
 */
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.CSStreamGrpc;
import stream.Gsdirectory;
import stream.Simple;

public class GameServiceServerModel extends CSStreamGrpc.CSStreamImplBase {

    private final Server server;
    /**
     * Game logic supplied at construction. Every frame goes through its send method and, unless
     * filtered, its onReceive method.
     */
    private IGameServerLogic logic;
    /**
     * Commands listed here still get their automatic reply but are never passed to
     * logic.onReceive. The list currently has one entry.
     */
    private int[] filterCMD = new int[]{
            99999999,
    };
    private static Logger log = LoggerFactory.getLogger(GameServiceServerModel.class);

    public GameServiceServerModel(int port, IGameServerLogic logic){
        ServerBuilder<?> serverBuilder = ServerBuilder.forPort(port);
        serverBuilder.intercept(new HeaderServerInterceptor());
        // Registering this object as the service means stream() below is called for each new
        // client stream.
        server = serverBuilder.addService(this).build();
        // The message is logged before the port is bound; binding happens in blockForListening.
        log.info("[server] start ,  listening at:"+port);
        this.logic = logic;
    }

    @Override
    public StreamObserver<Simple.Package.Frame> stream(StreamObserver<Simple.Package.Frame> responseObserver) {
        // The lobby-side requests of GameServerRoomEventHandler go back on the stream opened last.
        GameServerData.ResponseObserver = responseObserver;
        // Each client stream gets its own observer object, but all of them share logic and
        // filterCMD from this service instance.
        return new StreamObserver<Simple.Package.Frame>() {
            @Override
            public void onNext(Simple.Package.Frame receivedFrame) {

                try {
                    // Starting from a copy keeps the type, version, user ID and original payload.
                    // A command with no matching case is therefore echoed back with only its ID
                    // raised by one.
                    Simple.Package.Frame.Builder frame = receivedFrame.toBuilder();
                    frame.setCmdId(receivedFrame.getCmdId()+1);
                    // Every frame is parsed as a Gsmvs.Request before the switch, including hotel
                    // and login frames. If this or any later step throws, no reply is sent, but
                    // dispatchEvent below still runs because it has its own try.
                    Gsmvs.Request request = Gsmvs.Request.parseFrom(receivedFrame.getMessage());
                    Gsmvs.Reply reply;
                    switch (receivedFrame.getCmdId()){
                        // Each room case echoes the request's user, game and room IDs with errno
                        // OK. For example, a frame with command 1203 gets back command 1204 with
                        // the message OnCreateRoom success.
                        case 1120:
                            log.debug("MvsNetworkStateReq:");
                            reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("OnConnectStatus success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1203:
                            log.debug("MvsCreateRoomReq:");
                             reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("OnCreateRoom success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1201:
                            log.debug("MvsJoinRoomReq:");
                            reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("OnJoinRoom success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1213:
                            log.debug("MvsJoinOverReq:");
                            reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("OnJoinOver success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1221:
                             reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("OnJoinOpen success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1205:
                            log.debug("MvsLeaveRoomReq:");
                            reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("OnLeaveRoom success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1303:
                            log.debug("MvsKickPlayerReq:");
                            reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("OnKickPlayer success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1211:
                            log.debug("GetRoomDetailPush:");
                            reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("getRoomDetail success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        case 1219:
                            log.debug("SetRoomPropertyReq:");
                            reply = Gsmvs.Reply.newBuilder().setUserID(request.getUserID())
                                    .setGameID(request.getGameID()).setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK).setErrMsg("SetRoomProperty success").build();
                            frame.setMessage(reply.toByteString());
                            break;
                        // Hotel commands reply under the command plus one with an ack carrying
                        // status 200. Command 1501 also parses its payload as a Connect, only for
                        // logging.
                        case 1501:
                            Gshotel.Connect connect = Gshotel.Connect.parseFrom(receivedFrame.getMessage());
                            log.info("HotelCreateConnect: " + connect.toString());
                            frame.setMessage(Gshotel.ConnectAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        case 1503:
                            frame.setMessage(Gshotel.HotelBroadcastAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        case 1506:
                            log.debug("HotelCloseConnect:");
                            frame.setMessage(Gshotel.CloseConnectAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        case 1601:
                            log.info("HotelPlayerCheckin:");
                            frame.setMessage(Gshotel.PlayerCheckinAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        case 1610:
                            frame.setMessage(Gshotel.GSFrameBroadcastAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        case 1612:
                            frame.setMessage(Gshotel.GSFrameBroadcastAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        case 1613:
                            frame.setMessage(Gshotel.GSGetCacheDataAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        case 1606:
                            frame.setMessage(Gshotel.GSSetFrameSyncRateAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        // The login ack is written straight to this stream with command 3002.
                        case 3001: // GSLoginReq
                            Gsdirectory.GSLoginAck ack = Gsdirectory.GSLoginAck.newBuilder().setStatus(200).build();
                            frame.setCmdId(3002);
                            frame.setType(Simple.Package.FrameType.CpsService);
                            frame.setMessage(ack.toByteString());
                            responseObserver.onNext(frame.build());
                            break;
                        // The filtered command is answered with its own ID unchanged instead of
                        // the usual plus one.
                        case 99999999:
                            frame.setCmdId(receivedFrame.getCmdId());
                            break;
                        default:
                            log.debug("Server received -> frame.cmd:"+receivedFrame);
                            log.debug("TODO , GsHotel 和GsMVS的协议未实现");
                            break;
                    }

                    // The frame is built once, so the same object is sent and, for command 1501,
                    // logged.
                    Simple.Package.Frame rsp = frame.build();

                    // logic.send receives the reply together with the sender's stream observer.
                    logic.send(rsp, responseObserver);

                    if (receivedFrame.getCmdId() == 1501){
                        log.info(rsp.toString());
                    }

                } catch (Exception e) {
                    log.info(e.getMessage());
                    e.printStackTrace();
                }

                try {
                    // This runs after the reply, so game logic sees a frame only once its
                    // automatic reply has been handed to logic.send.
                    dispatchEvent(receivedFrame, responseObserver);
                } catch (Exception e) {
                    log.info("dispatchEvent err ,case by:" + e);
                }
            }


            @Override
            public void onError(Throwable throwable) {
                // Errors with exactly this cancellation message are not logged; any other message
                // is.
                if ((!throwable.getMessage().equals("CANCELLED: cancelled before receiving half close"))){
                    log.info("Server:onError:" + throwable.getMessage());
                }
            }

            @Override
            public void onCompleted() {
                log.info("Server:onCompleted");
            }
        };
    }

    /**
     * 需要过滤的，并且业务层 不需要回调的事件， 过滤掉
     * @param receivedFrame
     * @param responseObserver
     */
    private void dispatchEvent(Simple.Package.Frame receivedFrame, StreamObserver<Simple.Package.Frame> responseObserver){
        // The loop scans the whole list without stopping at a match, so duplicate entries change
        // nothing.
        boolean isFilter = false;
        for (int i : filterCMD) {
            if (receivedFrame.getCmdId() == i){
                isFilter  = true;
            }
        }
        if (!isFilter){
            logic.onReceive(receivedFrame,responseObserver);
        }
    }

    /**
     * Blocks the calling thread until the server terminates, for example after another thread
     * calls shutDown. start throws IOException if the port can't be bound.
     */
    public void blockForListening() throws InterruptedException, IOException {

        server.start();
        server.awaitTermination();
    }

    public void shutDown(){
        // shutdownNow also cancels streams that are still open, which lets awaitTermination in
        // blockForListening return.
        server.shutdownNow();
        log.info("[shutDown] " + this);

    }
}
