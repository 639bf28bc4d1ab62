/*
 * Animates one piece of a battle number: draw renders the text with the digit image chosen by
 * style, or a fixed image for the no-damage text, then counts life down. Over its last six frames
 * the piece shakes vertically, flipping sign each frame while amplitude shrinks toward 1. The
 * delay lengthens life, so later characters finish later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DamageText {
    public int x;
    public int y;
    public int shake;
    public int life;
    public int amplitude;
    public int style;
    public String text;
    public boolean finished;

    public DamageText(String text, int x, int y, int delay, int style) {
        this.shake = 0;
        this.life = 8;
        this.amplitude = 5;
        this.text = text;
        this.x = x;
        this.y = y;
        this.life = delay + this.life;
        this.finished = false;
        this.style = style;
    }

    public final void draw(Graphics graphics) {
        if (this.text.equals("未击中")) {
            graphics.drawImage(Game.getImage(85), this.x, this.y + this.shake, 20);
        } else if (this.style == 1) {
            Game.drawDigits(graphics, Game.getImage(87), this.text, this.x, this.y + this.shake, 7, 0);
        } else if (this.style == 2) {
            Game.drawDigits(graphics, Game.getImage(88), this.text, this.x, this.y + this.shake, 7, 0);
        } else if (this.style == 3) {
            Game.drawDigits(graphics, Game.getImage(89), this.text, this.x, this.y + this.shake, 7, 0);
        }
        // With delay 0, life 8 gives two still frames and then offsets -5, 4, -3, 2, -1, 1;
        // finished is set on the ninth draw.
        if (this.life > 0) {
            if (this.life < 7) {
                if (this.life % 2 == 0) {
                    this.shake = -this.amplitude;
                } else {
                    this.shake = this.amplitude;
                }
                if (this.amplitude > 1) {
                    --this.amplitude;
                }
            }
            --this.life;
        } else {
            this.finished = true;
        }
    }
}
