/*
 * Declares plain data holders for game-side room handling: a User with its ID, and a Room with its
 * ID, the stream it replies on, and its players keyed by user ID.
 */
import io.grpc.stub.StreamObserver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stream.Simple;

public interface IGameServerRoomHandler {

    class User{
        public int userID;

        public User(){

        }
        public User(int id){
            userID = id;
        }
    }

    class Room{
        public long ID;
        public StreamObserver channel;
        public Room(long roomID,StreamObserver<Simple.Package.Frame> clientChannel){

            ID = roomID;
            channel = clientChannel;
        }
        public Room(){
        }
        public String toString(){
            return  "roomID:"+ID+" " +
                    ",userList:"+ Arrays.toString(inRoomUserList.keySet().toArray());
        }
        /**
         * toString prints only these keys, for example roomID:7 ,userList:[1, 2].
         */
        public Map<Integer,User> inRoomUserList = new HashMap<Integer,User>(16);
    }

}
