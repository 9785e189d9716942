/**
 * The game's logic, which Main loads by this name. A game adds its handlers here.
 */
public class App extends GameServerRoomEventHandler {
}
