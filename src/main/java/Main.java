/*
 * Starts the game server. It loads configuration from the path given as the first argument, or
 * from Config.json in the working directory, then instantiates the class named App by reflection
 * and passes it in as the game logic.
 */
import java.io.File;

public class Main {
    public static GameServerBase gameServer;

    public static void main(String[] args) throws Exception {
        try {

            if ((args == null || args.length <= 0 || args[0] == null || args[0].isEmpty())){
                GameServerData.initConfig(new File("./Config.json").getAbsolutePath());
            }else {
                GameServerData.initConfig(args[0]);
            }

            gameServer = new GameServerBase();
            // App must be on the classpath, have a no-argument constructor and implement
            // IGameServerLogic. Any failure is printed and main simply returns.
            gameServer.start((IGameServerLogic) Class.forName("App").newInstance());

        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
