/*
 * Keeps a map from room ID to Room, filled when hotel frames 1501 or 1601 arrive and cleared on
 * 1506, and sends messages to rooms and to the match service. Pushes aimed at room players are
 * wrapped as PushToHotelMsg in a 1505 frame and passed through Main.gameServer.send. Cache,
 * frame-rate and frame-broadcast requests are written straight to the room's stored channel with
 * sendToRoom. Kick, join and room-property requests go to GameServerData.ResponseObserver, and
 * room creation, touch and destroy go through the RoomManager singleton. Every frame built here
 * carries GameServerData.userID as its user id.
 */
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.Gsdirectory;
import stream.Simple;

public abstract class GameServerRoomEventHandler implements IGameServerLogic, IGameServerRoomHandler {
    /**
     * Keyed by room ID; each Room holds the channel of the first 1501 or 1601 frame seen for that
     * room.
     */
    public Map<Long, Room> roomMap = new ConcurrentHashMap<>(256);
    Logger log = LoggerFactory.getLogger(GameServerRoomEventHandler.class);

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Handles only commands 1501, 1506 and 1601; other commands are ignored. A payload that fails
     * to parse is printed and skipped, and the method returns false in every case.
     */
    @Override
    public boolean onReceive(Simple.Package.Frame receivedFrame, StreamObserver<Simple.Package.Frame> clientChannel) {
        try {
            switch (receivedFrame.getCmdId()) {
                case 1501: {
                    Gshotel.Connect connect = Gshotel.Connect.parseFrom(receivedFrame.getMessage());
                    addRoom(connect.getRoomID(), clientChannel);
                    log.info("HotelCreateConnect: {}", connect.getRoomID());
                }
                break;
                case 1506: {
                    Gshotel.CloseConnect closeConnect = Gshotel.CloseConnect.parseFrom(receivedFrame.getMessage());
                    removeRoom(closeConnect.getRoomID(), clientChannel);
                    log.info("HotelCloseConnect: {}", closeConnect.getRoomID());
                }
                break;
                case 1601: {
                    Gshotel.PlayerCheckin playerCheckin = Gshotel.PlayerCheckin.parseFrom(receivedFrame.getMessage());
                    addRoom(playerCheckin.getRoomID(), clientChannel);
                    log.info("HotelPlayerCheckIn: {}", playerCheckin.getRoomID());
                }
                break;
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean send(Simple.Package.Frame clientEvent, StreamObserver<Simple.Package.Frame> clientChannel) {
        return Main.gameServer.send(clientEvent, clientChannel);
    }


    /**
     * Changes only the local user list of the Room; no message is sent.
     */
    public void roomRemoveUser(Room room, int userID) {
        room.inRoomUserList.remove(userID);
    }

    /**
     * If the room already exists its channel is kept, so a later connect for the same room does
     * not replace the stored channel.
     */
    public void addRoom(long roomID, StreamObserver<Simple.Package.Frame> clientChannel) {
        Room room = roomMap.get(roomID);
        if (room == null) {
            room = new Room(roomID, clientChannel);
            roomMap.put(roomID, room);
        } else {
            log.info("room has exist {}", room);
        }

    }

    /**
     * Same as the two-argument form, and also adds a User for userID when one is not already
     * listed; a duplicate user is logged and left as it is.
     */
    public void addRoom(long roomID, StreamObserver<Simple.Package.Frame> clientChannel, int userID) {
        Room room = roomMap.get(roomID);
        if (room == null) {
            room = new Room(roomID, clientChannel);
            roomMap.put(roomID, room);
        } else {
            log.info("room has exist: {}", room);
        }

        if (!room.inRoomUserList.containsKey(userID)) {
            room.inRoomUserList.put(userID, new User(userID));
        } else {
            log.info("user has exist: {}", userID);
        }
    }

    /**
     * Removes by room ID only; the channel argument is not used.
     */
    public void removeRoom(long roomID, StreamObserver<Simple.Package.Frame> clientChannel) {
        roomMap.remove(roomID);
    }

    /**
     * The push type starts as UserTypeAll and changes only when at least one user ID is given: it
     * becomes `type`, or UserTypeSpecific if `type` is null. Example: sendMsgInclude(r, msg, 7, 9)
     * sets dstUids to 7 and 9 with UserTypeSpecific; sendMsgExclude with no IDs stays UserTypeAll.
     * Returns true once send is called, whatever send returns.
     */
    private boolean sendMsgToOtherUserInRoom(StreamObserver channel, long roomID, byte[] msg, Gshotel.PushMsgType type, int... userIDs) {
        Gshotel.PushToHotelMsg.Builder builder = Gshotel.PushToHotelMsg.newBuilder();
        builder.setCpProto(ByteString.copyFrom(msg));
        builder.setPushType(Gshotel.PushMsgType.UserTypeAll);
        builder.setGameID(GameServerData.gameID);
        builder.setRoomID(roomID);
        try {
            if (userIDs != null) {
                for (int i = 0; i < userIDs.length; i++) {
                    builder.addDstUids(userIDs[i]);
                    builder.setPushType(type == null ? Gshotel.PushMsgType.UserTypeSpecific : type);
                }
            }

            Simple.Package.Frame frame = buildHotelMsg(1505, builder.build().toByteString());
            send(frame, channel);
            return true;
        } catch (Exception e) {
            // getChannel is used here only to log which network channel the failure was on.
            if (channel != null) {
                log.info("exception channel:" + getChannel(channel));
            }
            log.error("onReceive fail to channelcase Exception: " + e);
            return false;
        }
    }

    /**
     * Fields are identical to buildMvsMsg: PushMessage type, version 2, reserved 0 and
     * GameServerData.userID as the user id.
     */
    private Simple.Package.Frame buildHotelMsg(int cmd, ByteString msg) {
        Simple.Package.Frame.Builder frame = Simple.Package.Frame.newBuilder();
        frame.setCmdId(cmd);
        frame.setType(Simple.Package.FrameType.PushMessage);
        frame.setVersion(2);
        frame.setUserId(GameServerData.userID);
        frame.setMessage(msg);
        frame.setReserved(0);
        return frame.build();
    }


    /**
     * 广播给房间中除了userID之外的其他人员，若无userID，则等同于广播给房间所有人
     *
     * @param roomID  房间ID
     * @param msg     传输的数据
     * @param userIDs 不接收的用户id
     * @return 是否广播成功
     */
    public boolean sendMsgExclude(long roomID, byte[] msg, int... userIDs) {
        // The stored room channel is used, not the channel of the current caller.
        Room room = roomMap.get(roomID);
        if (null != room && room.channel != null) {
            return sendMsgToOtherUserInRoom(room.channel, roomID, msg, Gshotel.PushMsgType.UserTypeExclude, userIDs);
        } else {
            log.info("not found room or room.channel:" + roomID);
            return false;
        }

    }

    /**
     * 发送给某个玩家或某些玩家
     */
    public boolean sendMsgInclude(long roomID, byte[] msg, int... userIDs) {
        Room room = roomMap.get(roomID);
        if (null != room && room.channel != null) {
            return sendMsgToOtherUserInRoom(room.channel, roomID, msg, Gshotel.PushMsgType.UserTypeSpecific, userIDs);
        } else {
            log.info("not found room or room.channel: {}", roomID);
            return false;
        }
    }

    /**
     * 广播给房间所有人
     *
     * @param roomID 房间ID
     * @param msg    传输的数据
     * @return 是否广播成功
     */
    public boolean sendMsgToAllUserInRoom(long roomID, byte[] msg) {
        Room room = roomMap.get(roomID);
        if (null != room && room.channel != null) {
            // With a null type and no user IDs the push type stays UserTypeAll.
            return sendMsgToOtherUserInRoom(room.channel, roomID, msg, null);
        } else {
            log.info("not found room or room.channel: {}", roomID);
            return false;
        }

    }


    // reads the netty channel out of the gRPC observer's private fields
    public static NioSocketChannel getChannel(StreamObserver<Simple.Package.Frame> clientChannel) {
        // Follows the fields call, delegate, stream and channel by reflection. Any exception, such
        // as an observer class without these fields, is printed and gives null.
        try {
            Object call = ReflectUtil.getMemberValue(clientChannel, "call");
            Object delegate = ReflectUtil.getMemberValue(call, "delegate");
            Object stream = ReflectUtil.getMemberValue(delegate, "stream");
            return (NioSocketChannel) ReflectUtil.getMemberValue(stream, "channel");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    ///////// 相关请求

    public void getCacheData(long roomID, int cacheFrameMS) {
        // Command 1613 to the room's channel; if the room is unknown or has no channel it is only
        // logged.
        Gshotel.GSGetCacheData.Builder getCacheData = Gshotel.GSGetCacheData.newBuilder();
        getCacheData.setCacheFrameMS(cacheFrameMS);
        getCacheData.setRoomID(roomID);
        getCacheData.setGameID(GameServerData.gameID);
        sendToRoom(roomID, 1613, getCacheData.build().toByteString());
    }

    public Simple.Package.Frame buildMvsMsg(int cmd, ByteString msg) {
        Simple.Package.Frame.Builder frame = Simple.Package.Frame.newBuilder();
        frame.setCmdId(cmd);
        frame.setType(Simple.Package.FrameType.PushMessage);
        frame.setVersion(2);
        frame.setUserId(GameServerData.userID);
        frame.setMessage(msg);
        frame.setReserved(0);
        return frame.build();
    }


    /**
     * 将消息广播给房间所有人
     *
     * @param roomID 房间ID
     * @param msg    需要广播的数据
     */
    public void broadcast(long roomID, byte[] msg) {
        // The boolean result of sendMsgToAllUserInRoom is dropped, so a missing room is reported
        // only in the log.
        sendMsgToAllUserInRoom(roomID, msg);
    }


    /**
     * This and the following request methods call onNext on GameServerData.ResponseObserver, so a
     * peer stream must already have been set there; it starts as null.
     */
    public void kickPlayer(long RoomID, int userID) {
        Gsmvs.KickPlayer.Builder kickPlayer = Gsmvs.KickPlayer.newBuilder();
        kickPlayer.setRoomID(RoomID);
        kickPlayer.setUserID(userID);
        GameServerData.ResponseObserver.onNext(buildMvsMsg(1303, kickPlayer.build().toByteString()));
    }

    public void joinOver(long roomID) {
        Gsmvs.JoinOverReq.Builder joinOverReq = Gsmvs.JoinOverReq.newBuilder();
        joinOverReq.setGameID(GameServerData.gameID);
        joinOverReq.setRoomID(roomID);
        GameServerData.ResponseObserver.onNext(buildMvsMsg(1213, joinOverReq.build().toByteString()));
    }

    public void joinOpen(long roomID) {
        Gsmvs.JoinOpenReq.Builder joinOpenReq = Gsmvs.JoinOpenReq.newBuilder();
        joinOpenReq.setGameID(GameServerData.gameID);
        joinOpenReq.setRoomID(roomID);
        GameServerData.ResponseObserver.onNext(buildMvsMsg(1221, joinOpenReq.build().toByteString()));
    }

    public void getRoomDetail(long roomID) {
        Gsmvs.GetRoomDetailReq.Builder getRoomDetail = Gsmvs.GetRoomDetailReq.newBuilder();
        getRoomDetail.setRoomID(roomID);
        getRoomDetail.setGameID(GameServerData.gameID);
        GameServerData.ResponseObserver.onNext(buildMvsMsg(1209, getRoomDetail.build().toByteString()));
    }

    public void setRoomProperty(long roomID, String roomProperty) {
        Gsmvs.SetRoomPropertyReq.Builder roomPropertyReq = Gsmvs.SetRoomPropertyReq.newBuilder();
        roomPropertyReq.setRoomProperty(ByteString.copyFromUtf8(roomProperty));
        roomPropertyReq.setRoomID(roomID);
        roomPropertyReq.setGameID(GameServerData.gameID);
        GameServerData.ResponseObserver.onNext(buildMvsMsg(1219, roomPropertyReq.build().toByteString()));
    }

    /**
     * Logs and returns if the room is unknown or has no channel. The frame goes to room.channel
     * directly from the caller's thread, not through send().
     */
    private void sendToRoom(long roomID, int cmd, ByteString msg) {
        if (!roomMap.containsKey(roomID)) {
            log.info("room not exist");
            return;
        }
        Room room = roomMap.get(roomID);
        if (room.channel == null) {
            log.info("room.channel not exist");
            return;
        }
        room.channel.onNext(buildHotelMsg(cmd, msg));
    }

    /**
     * Sent with sendToRoom. Priority 0 and frame index 1 are fixed.
     */
    public void setFrameSyncRate(long roomID, int rate, int enableGS, int cacheFrameMS) {
        Gshotel.GSSetFrameSyncRate.Builder setFrameSyncRateReq = Gshotel.GSSetFrameSyncRate.newBuilder();
        setFrameSyncRateReq.setGameID(GameServerData.gameID);
        setFrameSyncRateReq.setRoomID(roomID);
        setFrameSyncRateReq.setFrameRate(rate);
        setFrameSyncRateReq.setPriority(0);
        setFrameSyncRateReq.setFrameIdx(1);
        setFrameSyncRateReq.setCacheFrameMS(cacheFrameMS);
        setFrameSyncRateReq.setEnableGS(enableGS);

        // Sent on the calling thread, not through the main loop's send queue, so its order
        // relative to queued sends is not fixed.
        sendToRoom(roomID, 1603, setFrameSyncRateReq.build().toByteString());
    }

    public void frameBroadcast(long roomID, String cpProto, int operation) {
        Gshotel.GSFrameBroadcast.Builder frameBroadcast = Gshotel.GSFrameBroadcast.newBuilder();
        frameBroadcast.setCpProto(ByteString.copyFromUtf8(cpProto));
        frameBroadcast.setGameID(GameServerData.gameID);
        frameBroadcast.setRoomID(roomID);
        frameBroadcast.setOperation(operation);
        // The cpProto string is encoded as UTF-8 bytes before it is sent.
        sendToRoom(roomID, 1610, frameBroadcast.build().toByteString());
    }


    /**
     * Only the TTL comes from the caller; name, two max players, mode, watch and visibility flags
     * and the property "Hello" are fixed.
     */
    public Gsdirectory.CreateRoomAck createRoom(int Ttl) {
        Gsdirectory.RoomInfo.Builder roomInfo = Gsdirectory.RoomInfo.newBuilder();
        String roomName = "game server room";
        roomInfo.setRoomName(roomName);
        roomInfo.setMaxPlayer(2);
        roomInfo.setMode(1);
        roomInfo.setCanWatch(1);
        roomInfo.setVisibility(1);
        roomInfo.setRoomProperty(ByteString.copyFromUtf8("Hello"));

        return RoomManager.getInstance().createRoom(roomInfo, Ttl);
    }

    /**
     * The builder itself, not a built message, is handed to RoomManager.touchRoom.
     */
    public Gsdirectory.TouchRoomAck touchRoom(long RoomID, int Ttl) {
        Gsdirectory.TouchRoom.Builder touchRoom = Gsdirectory.TouchRoom.newBuilder();
        touchRoom.setGameID(GameServerData.gameID);
        touchRoom.setRoomID(RoomID);
        touchRoom.setTtl(Ttl);

        return RoomManager.getInstance().touchRoom(touchRoom);
    }

    /**
     * The builder itself, not a built message, is handed to RoomManager.destroyRoom, the same way
     * as in touchRoom.
     */
    public Gsdirectory.DestroyRoomAck destroyRoom(long roomID) {
        Gsdirectory.DestroyRoom.Builder destroyRoom = Gsdirectory.DestroyRoom.newBuilder();
        destroyRoom.setGameID(GameServerData.gameID);
        destroyRoom.setRoomID(roomID);

        return RoomManager.getInstance().destroyRoom(destroyRoom);
    }
}
