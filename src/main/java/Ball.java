import javax.microedition.lcdui.Graphics;

/**
 * x, y, height, speed, vz and altup are fixed point with 8 fractional bits; a right shift by 8
 * gives whole pixels.
 */
public final class Ball {
    private TennisGame game;
    public int x, y, height, bounces, vz, altup, vx, vy;
    public int speed;
    public int timer, phase;
    public boolean visible;

    public Ball(TennisGame game) {
        this.game = game;
        // Inicializo los estados iniciales de la pelota.
        bounces = x = y = height = altup = vz = vx = vy = speed = timer = phase = 0;
        visible = false;
    }
    
    public void copyFrom(Ball other) {
        // Clones an existing Ball. Used to predict a future trajectory.
        x = other.x; y = other.y; height = other.height; altup = other.altup; vz = other.vz;
        vx = other.vx; vy = other.vy; speed = other.speed; timer = other.timer; phase = other.phase; visible = other.visible;
    }

    public void advance() {
        // A step adds 66 ms while gravity runs per 64 ms, so the 2 ms surplus grows until, every
        // 32nd call, two gravity steps run.
        timer += 66; // Tiempo de un paso de simulación (ms).

        // Gravedad.
        while (timer >= 64) {
            // Gravity comes from the game's BallTrail, not from this Ball.
            vz += -game.ball.gravity;
            timer -= 64;
            height += vz;

            // Si la pelota ha chocado contra el suelo.
            if (height >> 8 <= 0) {
                // Each bounce takes 3 whole units off the rebound speed. At 0 the ball stays on
                // the ground.
                altup -= 768;
                // La velocidad de subida (altup) nunca es negativa.
                if (altup >> 8 < 0) altup = 0;
                // The rebound speed is rounded down to a whole pixel.
                vz = altup >> 8 << 8;
                height = 0;
                // 63 ends the loop now and makes the next call run two gravity steps (63 + 66 =
                // 129).
                timer = 63;
                // Each bounce removes 30 whole units of speed (7680 = 30 << 8).
                if (speed >> 8 > 5) speed -= 7680;
            }
        }

        // Movimiento en X e Y.
        if (speed >> 8 > 5) {
            phase = phase + 66;
            if (phase >= 125) {
                // Slows by a quarter unit every 125 ms.
                speed -= 64; // Frenado progresivo.
                phase = phase - 125;
            }
            // Moves by the direction times the whole speed times 1.7, truncated.
            x = x + vx * (speed >> 8) * 170 / 100;
            y = y + vy * (speed >> 8) * 170 / 100;
        }
    }

    public void draw(Graphics g) {
        // Dibujo la pelota en el eje.
        if (visible) {
            g.setClip(0, 0, game.getWidth(), game.getHeight());
            int lx = game.worldToScreenX(this.x >> 8, this.y >> 8), ly = game.worldToScreenY(this.y >> 8);
            // Obtengo la altura corregida hacia abajo.
            int hy = game.worldToScreenY((this.y >> 8) - (height >> 8) * 5 / 6);

            // Pinto la pelota (arriba y abajo).
            TennisGame.drawSprite(g, game.ballShadowSpriteId, lx, ly, 0);
            TennisGame.drawSprite(g, game.ballSpriteId, lx, hy, 0);
        }
    }

    public void launch(int sx, int sy, int speed1, int dx, int dy, int vz1, int altup1) {
        x = sx << 8; y = sy << 8;
        speed = speed1 << 8; vx = dx; vy = dy;
        altup = altup1 << 8; timer = 0; phase = 0;
        vz = vz1 << 8;
        // The height is set only when vz1 equals altup1. Otherwise the previous height is kept.
        if (vz1 == altup1) height = vz >> 8 << 8;
        visible = true;
    }
}
