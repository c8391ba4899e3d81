import java.util.Vector;

/**
 * Stand-in for the platform SDK's message service (it cannot be had here): requests the game
 * queues go nowhere, and no message ever arrives.
 */
final class MessageQueue {
    static Vector queue = new Vector();
    static Vector messages = new Vector();

    // The SDK's request parameters for the given request type: none here.
    static String[] getParams(int type) {
        return new String[0];
    }
}
