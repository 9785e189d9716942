/*
 * Adds a fixed set of string headers to every outgoing gRPC call on a channel it intercepts:
 * interceptCall wraps the call made by the next channel, and the wrapper's start writes each map
 * entry into the call's Metadata before starting the real call.
 */
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.Map;

/**
 * Puts every entry of the map into the headers of each outgoing call.
 */
public class HeaderClientInterceptor implements ClientInterceptor {
    private final Map<String, String> headerMap;

    public HeaderClientInterceptor(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                               CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    // Values use the ASCII marshaller, and Metadata.Key.of rejects an ASCII key
                    // that ends in "-bin".
                    headers.put(Metadata.Key.of(entry.getKey(), Metadata.ASCII_STRING_MARSHALLER), entry.getValue());
                }
                // The headers must be written before super.start, which sends them.
                super.start(responseListener, headers);
            }
        };
    }
}
