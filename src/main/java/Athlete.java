import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * One player on the court. Index 0 plays the near half (y 512..1024, seen from the back), index 1
 * the far half (y 0..512, seen from the front). Positions are court units with 8 fractional bits.
 */
public final class Athlete {
    public TennisGame game;
    public int side, controlType, spriteId, state, mode;
    public boolean serving, served, canHit, cheering;
    public int homeX, homeY, minY, maxY, reachMin, reachMax, fixedY, targetX, targetY, deltaX, deltaY;
    public boolean lockX, lockY, hitDone;
    public int hitChance, serveOffsetX, serveOffsetY, serveDelay, shotDirX, shotDirY;
    public boolean swinging, swingQueued, swingStarted, swingFinished;
    public int swingTimer;
    // Posición X (<< 8), último desplazamiento y filas de animación (animTable) en curso.
    private int fixedX, moveX, moveY, animRow, swingRow;

    public Athlete(TennisGame game, int index) {
        this.game = game;
        side = index;
        controlType = index + 1;
        // El jugador cercano se ve de espaldas (hoja 1), el lejano de frente (hoja 0).
        spriteId = TennisGame.allocSprite(side == 0 ? 1 : 0);

        // Home: the receiver's service box runs from the net to homeY, split at homeX.
        homeX = 512;
        if (side == 0) {
            homeY = 768; minY = 560; maxY = 1160; reachMin = 512; reachMax = 1300;
        }
        else {
            homeY = 256; minY = -60; maxY = 464; reachMin = -276; reachMax = 512;
        }

        // Probabilidad (%) de la IA de ir a por un globo en la red.
        switch (game.getAiLevel()) {
        case 0: hitChance = 20; break;
        case 1: hitChance = 45; break;
        default: hitChance = 70; break;
        }

        // Only updateRally places the players for later points, so the first one is set up here.
        if (side == game.serverSide) {
            prepareServe(game.serverTurn);
            TennisGame.setSpriteAnim(spriteId, game.animTable[24][controlType - 1]);
            state = 3;
        }
        else {
            prepareReceive(!game.serverTurn);
            TennisGame.setSpriteAnim(spriteId, game.animTable[6][controlType - 1]);
            state = 1;
        }
        resetPose();
    }

    // Procesado de un tick de entrada: saque, movimiento, preparación del golpe y golpeo.
    public void applyInput(short keys) {
        // Espera antes del siguiente golpe.
        if (serveDelay < 0) serveDelay += 5;

        // Animación del golpe.
        if (swinging && ++swingTimer >= 6) {
            swinging = false; swingFinished = true;
            // Tras el saque el jugador pasa a jugar el punto.
            if (state == 3 && served) state = 1;
        }

        // Serve stance: stand still until a hit key serves.
        if (state == 3) {
            moveX = 0; moveY = 0;
            if (!served && (keys & 0x9910) != 0 && serveDelay >= 0) serve(keys);
            return;
        }

        // A hit key queues a swing while the ball is ours to play; it waits 12 ticks for the ball.
        if ((keys & 0x9910) != 0 && serving && serveDelay >= 0 && !swingQueued && !swinging) {
            swingQueued = true; swingTimer = 0;
        }
        if (swingQueued && (!serving || ++swingTimer > 12)) swingQueued = false;

        // Movimiento dentro de la mitad propia y del ancho de la pista. Con el golpe preparado el
        // jugador se planta y las direcciones solo apuntan.
        moveX = 0; moveY = 0;
        if (!swingQueued) {
            // La IA corre más despacio en los niveles bajos.
            int run = isCpu() ? 18 + 3 * game.getAiLevel() : 24;
            if ((keys & 132) != 0) moveX = -run;
            else if ((keys & 520) != 0) moveX = run;
            if ((keys & 8193) != 0) moveY = -18;
            else if ((keys & 1026) != 0) moveY = 18;
            fixedX = TennisGame.clampAdd(fixedX, moveX << 8, game.leftBound << 8, game.rightBound << 8);
            fixedY = TennisGame.clampAdd(fixedY, moveY << 8, minY << 8, maxY << 8);
        }

        // Golpeo: la pelota en mi mitad, a mi alcance, después del bote (o volea una vez juzgado
        // el saque) y antes del segundo bote. Sin golpe preparado solo la devuelve si viene al cuerpo.
        Ball b = game.ball.frames[game.ball.current];
        if (serving && b.visible && game.rallyState == 0 && game.bounceCount < 2
            && (game.bounceCount >= 1 || game.contactChecked && b.height >> 8 < 300)) {
            int bx = b.x >> 8, by = b.y >> 8;
            // The Y window covers half a ball step, so a fast ball cannot jump over it.
            int reachY = 24 + Math.abs(b.vy) * (b.speed >> 8) * 170 / 100 / 512;
            int reachX = swingQueued ? 110 : 50;
            if (by >= reachMin && by <= reachMax && Math.abs(by - centerY()) <= reachY && Math.abs(bx - centerX()) <= reachX) {
                aim(keys);
                int depth = 300 + shotDirY / 2;
                // La IA falla a veces: la bola se va larga.
                if (isCpu() && Math.abs(new Random().nextInt() % 100) < 20 - 8 * game.getAiLevel()) depth += 160;
                swingRow = bx < centerX() ? 16 : 17;
                strike(bx, by, 512 + shotDirX, side == 0 ? 512 - depth : 512 + depth, 65, 40);
                // Devolución (etapa 1 del tutorial).
                game.resetBall = true;
            }
        }
    }

    // Saque hacia el cuadro de servicio en diagonal.
    private void serve(short keys) {
        game.ballBounced = true;
        int tx, depth;
        if (isCpu()) {
            // La IA apunta cerca de la línea central; el desvío aleatorio la saca a veces.
            tx = (game.serverTurn ? 562 : 462) + 2 * serveOffsetX;
            depth = 216 + (-serveOffsetY >> 8);
        }
        else {
            aim(keys);
            tx = (game.serverTurn ? 768 : 256) + shotDirX * 2 / 3;
            // Up serves long, past the service line: a fault.
            if (shotDirY >= 300) depth = 290;
            else if (shotDirY < 0) depth = 60;
            else depth = 140;
        }
        // La pelota sale a la altura del lanzamiento (vz == altup).
        swingRow = 4;
        strike(centerX(), centerY(), tx, side == 0 ? 512 - depth : 512 + depth, 50, 50);
        TennisGame.setSpriteAnim(spriteId, game.animTable[4][controlType - 1]);
        animRow = 4;
        served = true;
    }

    // Dirección del golpe según las teclas (la IA la elige al azar).
    private void aim(short keys) {
        if (isCpu()) {
            Random random = new Random();
            shotDirX = (Math.abs(random.nextInt() % 3) - 1) * 300;
            int r = Math.abs(random.nextInt() % 100);
            if (r < 15 + 10 * game.getAiLevel()) shotDirY = 300;
            else if (r < 35 + 10 * game.getAiLevel()) shotDirY = -150;
            else shotDirY = 150;
            return;
        }
        shotDirX = 0;
        if ((keys & 132) != 0) shotDirX = -300;
        else if ((keys & 520) != 0) shotDirX = 300;
        shotDirY = 150;
        if ((keys & 8193) != 0) shotDirY = 300;
        else if ((keys & 1026) != 0) shotDirY = -150;
    }

    /**
     * Fires the ball from (bx, by) so that its first bounce lands on (tx, ty), then hands the ball to
     * the other player. The speed is found by flying a copy of the ball with the game's own physics.
     */
    private void strike(int bx, int by, int tx, int ty, int vz, int altup) {
        int dist = Math.abs(ty - by);
        if (dist < 40) dist = 40;
        int vy = side == 0 ? -50 : 50;
        Ball probe = new Ball(game);
        int speed = 100;
        for (int k = 0; k < 3; k++) {
            probe.copyFrom(game.ball.frames[game.ball.current]);
            probe.launch(0, 0, speed, 0, 50, vz, altup);
            int n = 0;
            do { probe.advance(); n++; } while (probe.height > 0 && n < 100);
            if (probe.y >> 8 > 0) speed = speed * dist / (probe.y >> 8);
        }
        if (speed < 20) speed = 20;
        game.ball.fire(bx, by, speed, (tx - bx) * 50 / dist, vy, vz, altup);

        // La pelota pasa al rival.
        serving = false; canHit = false; swingQueued = false;
        Athlete other = game.players.players[1 - side];
        if (other != null) { other.serving = true; other.canHit = true; }
        swinging = true; swingTimer = 0; swingStarted = true; swingFinished = false;
        if (TennisGame.settings[1] == 0) game.playSound(1);

        // Tras golpear, la IA vuelve a su sitio o sube a la red (más a menudo cuanto más nivel).
        if (isCpu()) {
            if (Math.abs(new Random().nextInt() % 100) < 10 + 15 * game.getAiLevel()) mode = 4;
            else mode = 2;
        }
    }

    private boolean isCpu() {
        return game.players != null && !game.players.isLocal[side];
    }

    // IA: diferencial hasta el objetivo y bloqueo de cada eje al llegar.
    public void move() {
        deltaX = targetX - centerX(); deltaY = targetY - centerY();
        if (!lockX && Math.abs(deltaX) <= 16) lockX = true;
        // Y locks only once X has, so the AI reaches the ball's line already in front of it.
        if (!lockY && lockX && Math.abs(deltaY) <= 12) lockY = true;
    }

    public int centerX() { return fixedX >> 8; }

    public int centerY() { return fixedY >> 8; }

    public int getDepth() { return fixedY >> 8; }

    public void draw(Graphics g) {
        // Animación según el estado y el movimiento.
        int row = 6;
        if (state == 4) row = 14;
        else if (state == 5) row = 15;
        else if (swinging) row = swingRow;
        else if (state == 3) row = 24;
        else if (moveX < 0) row = 9;
        else if (moveX > 0) row = 10;
        else if (moveY < 0) row = 7;
        else if (moveY > 0) row = 8;
        // Only a change is applied, so an animation set by TennisGame stays until the next one.
        if (row != animRow) {
            animRow = row;
            TennisGame.setSpriteAnim(spriteId, game.animTable[row][controlType - 1]);
        }
        TennisGame.drawSprite(g, spriteId, game.worldToScreenX(centerX(), centerY()), game.worldToScreenY(centerY()), 0);
        TennisGame.advanceSpriteLoop(spriteId);
    }

    // Posición de saque tras la línea de fondo, a la izquierda (x < 512) o a la derecha.
    public void prepareServe(boolean left) {
        fixedX = (left ? 362 : 662) << 8;
        fixedY = (side == 0 ? 1054 : -30) << 8;
        serving = true; served = false; canHit = false;
        serveDelay = -60;
    }

    // Posición de resto en diagonal al sacador.
    public void prepareReceive(boolean left) {
        fixedX = (left ? 300 : 724) << 8;
        fixedY = (side == 0 ? 1000 : 24) << 8;
        serving = false; served = false; canHit = false;
        serveDelay = -60;
    }

    public void resetPose() {
        moveX = 0; moveY = 0; animRow = -1;
        mode = 0; lockX = false; lockY = false; hitDone = false;
    }

    public void release() {
        TennisGame.releaseSprite(spriteId);
    }
}
