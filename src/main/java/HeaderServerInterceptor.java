import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the headers of each incoming call. The call is handed on wrapped, and
 * GameServerRoomEventHandler.getChannel reads the wrapped call through the field "delegate".
 */
public class HeaderServerInterceptor implements ServerInterceptor {
    private static Logger log = LoggerFactory.getLogger(HeaderServerInterceptor.class);

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        log.info("header received from client: {}", headers);
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
        }, headers);
    }
}
