import io.grpc.stub.StreamObserver;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.Simple;

/**
 * Process-wide settings held in static fields. The defaults below apply until initConfig
 * overwrites them.
 */
public class GameServerData {
    public static Logger log = LoggerFactory.getLogger(GameServerData.class.getSimpleName());

    public static String svcName = "svc-201865-0";//The service of the game server to which the current pod belongs
    public static String podName = ""; //POD name
    /**
     * Computed from svcName and podName, at class load and again by initConfig. With podName empty
     * it equals svcName.hashCode().
     */
    public static int userID = (svcName + podName).hashCode();
    public static String localHost = "0.0.0.0";
    public static int localPort = 30353;
    public static String roomServerHost = "0.0.0.0";
    public static int roomServerPort = 0;
    public static String KEY_USERID = "userid";
    public static int gameID = 201865; // game id
    public static boolean isRemote = false;
    public static String remoteHost = "directory10.matchvs.com";//directory server host
    public static int remotePort = 9982;//directory server port
    /**
     * Starts null; GameServiceServerModel.stream() sets it to the stream a peer opened last. The
     * buildMvsMsg senders in GameServerRoomEventHandler call onNext on it.
     */
    public static StreamObserver<Simple.Package.Frame> ResponseObserver = null;
    public static String RoomPodName = "JavaRoomPodName";//room pod name
    public static String RoomSvcName = "JavaRoomSvcName";//room service name

    /**
     * A missing key keeps the current value. An exception stops the update partway, leaving
     * earlier fields changed and later ones untouched, and is only logged.
     */
    public static void initConfig(String path) {
        try {
            JSONObject dataJson = GameSeverUtil.readConfig(path);
            log.info("GameServerData dataJson: " + dataJson);
            gameID = dataJson.optInt("gameID", gameID);
            localHost = dataJson.optString("localHost", localHost);
            localPort = dataJson.optInt("localPort", localPort);
            // isPAAS true forces remote mode. Otherwise the isRemote key decides, defaulting to
            // false because isRemote was just reset.
            isRemote = dataJson.optBoolean("isPAAS", false);
            if (!isRemote) {
                isRemote = dataJson.optBoolean("isRemote", isRemote);
            }
            podName = dataJson.optString("podName", podName);
            svcName = dataJson.optString("svcName", svcName);
            userID = (svcName + podName).hashCode();
            remoteHost = dataJson.optString("remoteHost", remoteHost);
            remotePort = dataJson.optInt("remotePort", remotePort);
            roomServerHost = dataJson.optString("roomServerHost", roomServerHost);
            roomServerPort = dataJson.optInt("roomServerPort", roomServerPort);
            RoomPodName = dataJson.optString("roomPodName", RoomPodName);
            RoomSvcName = dataJson.optString("roomSvcName", RoomSvcName);
        } catch (Exception e) {
            log.error("read config.json err, ", e);
        }


    }

}
