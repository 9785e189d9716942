import io.grpc.stub.StreamObserver;

import stream.Simple;

/**
 * The game logic that GameServerBase runs: frames received on a stream, frames sent to one, and
 * the start and stop of the main loop.
 */
public interface IGameServerLogic {
    boolean onReceive(Simple.Package.Frame frame, StreamObserver<Simple.Package.Frame> channel);

    boolean send(Simple.Package.Frame frame, StreamObserver<Simple.Package.Frame> channel);

    void onStart();

    void onStop();
}
