package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite in battle. Every animation plays the sprite's frames once and then holds the last one
 * with finished set. (x, y) is the foot.
 */
public final class Unit {
    public UnitStats stats;
    public int index;
    public int x;
    public int y;
    public boolean finished;
    public Image image;
    public int width;
    public int height;
    public int frames;
    public int frame;
    public int animation;
    public int flags;

    public final void update() {
        if (frame < frames - 1) {
            ++frame;
        } else {
            finished = true;
        }
    }

    public final void draw(Graphics graphics) {
        drawAt(graphics, x, y, false, false);
    }

    /**
     * flipX mirrors the frame left to right and flipY top to bottom.
     */
    public final void drawAt(Graphics graphics, int x1, int y1, boolean flipX, boolean flipY) {
        Game.drawFrame(graphics, frame, image, x1, y1, (flipX ? 2 : 0) | (flipY ? 1 : 0), 33, width, height);
    }

    public final void setAnimation(int anim, boolean restart) {
        if (restart || anim != animation) {
            animation = anim;
            frame = 0;
            finished = false;
        }
    }

    public final int getAnimation() {
        return animation;
    }

    public final boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    public final void setFlag(int bit, boolean on) {
        if (on) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
    }
}
