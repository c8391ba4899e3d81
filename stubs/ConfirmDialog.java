import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK the game calls (it cannot be had here). It shows no dialog and
 * sends no SMS: every purchase answers "not paid" and grants nothing, and recording a purchase
 * changes nothing. Only test code sets paid.
 */
final class ConfirmDialog {
    static boolean paid;

    // Asks the player to buy the item (prompt, price in tenths of a yuan); true only when paid.
    static boolean confirm(MIDlet midlet, Canvas canvas, String prompt, String channel, String app,
            String code, String count, int price) {
        return paid;
    }

    // Reports a completed purchase of the given code to the billing server.
    static void record(String code, int count) {
    }
}
