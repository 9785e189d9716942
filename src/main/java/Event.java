import io.grpc.stub.StreamObserver;

import stream.Simple;

/**
 * A frame queued for the main loop, with the stream it came on or goes to.
 */
public class Event {
    public StreamObserver<Simple.Package.Frame> client;
    public Simple.Package.Frame frame;

    public Event(StreamObserver<Simple.Package.Frame> client, Simple.Package.Frame frame) {
        this.client = client;
        this.frame = frame;
    }
}
