/**
 * The work behind the splash screen's left soft key, run off the game thread: opens the home page,
 * which then exits the game.
 */
final class LoaderTask implements Runnable {
    public void run() {
        InfunGOH.openHomePage();
    }
}
