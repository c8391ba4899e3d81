import javax.microedition.lcdui.Graphics;

/**
 * The game's pop-up message: show() queues it on GameCanvas.messageQueue, and paint() draws the
 * head of the queue once a frame until draw() returns true.
 */
final class MessageBox {
    private String text;
    /** Frames left on screen (paint() calls draw() once a frame). */
    private int frames;
    /** true: closes by itself when the frames run out; false: stays until a key is pressed. */
    private boolean timed;

    public void show(String text, int frames, boolean timed) {
        this.text = text;
        this.frames = frames;
        this.timed = timed;
        GameCanvas.messageQueue.addElement(this);
    }

    public boolean draw(Graphics g) {
        g.setClip(0, 0, 320, 240);
        TextRenderer.drawPanel(g, 10, 96, 300, 48);
        TextRenderer.drawText(g, text, 160, 111, Graphics.HCENTER);
        return timed ? --frames < 0 : GameCanvas.isKeyDown(-1);
    }
}
