/**
 * Stand-in for the platform SDK's device and channel information (it cannot be had here): empty
 * values, and no detailed goods string.
 */
final class PlayerInfo {
    static String code = "";
    static String version = "";
    static String platform = "";
    static boolean detailed;

    static String getModel() {
        return "";
    }
}
