// Stand-in for the game platform's directory server, which cannot be had here. It serves the two
// services the game server calls: CSStream, where the server logs in and sends heartbeats, and
// SimpleService, which keeps rooms in memory.
// Start: mvn -q compile exec:exec -Dmain=DirectoryStub [-Dargs=PORT]  (port 9982 by default)

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.CSStreamGrpc;
import stream.Gsdirectory;
import stream.Simple;
import stream.SimpleServiceGrpc;

public class DirectoryStub {
    private static Logger log = LoggerFactory.getLogger(DirectoryStub.class);
    /** Kept rooms: roomID to ttl. */
    private static Map<Long, Integer> rooms = new ConcurrentHashMap<>();
    private static AtomicLong lastRoomID = new AtomicLong();

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9982);
        log.info("listening at:" + server.getPort());
        server.awaitTermination();
    }

    /** Port 0 takes a free port; Server.getPort tells which. */
    public static Server start(int port) throws IOException {
        // HeaderServerInterceptor logs each call's headers, the userid among them.
        return ServerBuilder.forPort(port).intercept(new HeaderServerInterceptor())
                .addService(new CSStreamGrpc.CSStreamImplBase() {
                    @Override
                    public StreamObserver<Simple.Package.Frame> stream(StreamObserver<Simple.Package.Frame> responseObserver) {
                        return new StreamObserver<Simple.Package.Frame>() {
                            @Override
                            public void onNext(Simple.Package.Frame frame) {
                                try {
                                    if (frame.getCmdId() == 3001) {
                                        Gsdirectory.GSLogin login = Gsdirectory.GSLogin.parseFrom(frame.getMessage());
                                        log.info("GSLogin " + TextFormat.shortDebugString(login));
                                        responseObserver.onNext(reply(frame, Gsdirectory.GSLoginAck.newBuilder().setStatus(200).build().toByteString()));
                                    } else if (frame.getCmdId() == 3003) {
                                        log.info("GSHeartbeat");
                                    }
                                } catch (InvalidProtocolBufferException e) {
                                    log.warn("bad GSLogin: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                log.info("stream closed: " + throwable.getMessage());
                            }

                            @Override
                            public void onCompleted() {
                                responseObserver.onCompleted();
                            }
                        };
                    }
                })
                .addService(new SimpleServiceGrpc.SimpleServiceImplBase() {
                    @Override
                    public void simpleRequest(Simple.Package.Frame frame, StreamObserver<Simple.Package.Frame> responseObserver) {
                        try {
                            responseObserver.onNext(reply(frame, roomRequest(frame)));
                            responseObserver.onCompleted();
                        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asException());
                        }
                    }
                })
                .build().start();
    }

    /** The reply to a frame: its id + 1 and the given body. */
    private static Simple.Package.Frame reply(Simple.Package.Frame frame, ByteString message) {
        return frame.toBuilder().setCmdId(frame.getCmdId() + 1).setMessage(message).build();
    }

    private static ByteString roomRequest(Simple.Package.Frame frame) throws InvalidProtocolBufferException {
        switch (frame.getCmdId()) {
            case 4001: {
                Gsdirectory.CreateRoom createRoom = Gsdirectory.CreateRoom.parseFrom(frame.getMessage());
                long roomID = lastRoomID.incrementAndGet();
                rooms.put(roomID, createRoom.getTtl());
                log.info("CreateRoom " + roomID + " " + TextFormat.shortDebugString(createRoom));
                return Gsdirectory.CreateRoomAck.newBuilder().setStatus(200).setRoomID(roomID).build().toByteString();
            }
            case 4003: {
                Gsdirectory.TouchRoom touchRoom = Gsdirectory.TouchRoom.parseFrom(frame.getMessage());
                boolean kept = rooms.replace(touchRoom.getRoomID(), touchRoom.getTtl()) != null;
                log.info("TouchRoom " + TextFormat.shortDebugString(touchRoom) + (kept ? "" : " unknown"));
                return Gsdirectory.TouchRoomAck.newBuilder().setStatus(kept ? 200 : 404).build().toByteString();
            }
            case 4005: {
                Gsdirectory.DestroyRoom destroyRoom = Gsdirectory.DestroyRoom.parseFrom(frame.getMessage());
                boolean kept = rooms.remove(destroyRoom.getRoomID()) != null;
                log.info("DestroyRoom " + TextFormat.shortDebugString(destroyRoom) + (kept ? "" : " unknown"));
                return Gsdirectory.DestroyRoomAck.newBuilder().setStatus(kept ? 200 : 404).build().toByteString();
            }
            default:
                throw new IllegalArgumentException("unknown cmdId " + frame.getCmdId());
        }
    }
}
