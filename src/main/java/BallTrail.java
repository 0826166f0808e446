import javax.microedition.lcdui.Graphics;

/**
 * Ring buffer of 75 predicted ball states. current is the frame shown; the slots after it hold the
 * prediction that fire() computes.
 */
public final class BallTrail {
    public TennisGame game;
    public Ball[] frames;
    public int current, frameCount;
    public int[] hitIndices; // AIPlayer data: Indexes of the first/second court-bounce registered in the last prediction. -1 = none.
    public int hitCount;
    // Velocidad y altura del lanzamiento de la máquina (desplazadas << 8 y en píxeles) y gravedad.
    public int launchSpeed, launchSpeedPx, launchZ, launchZPx, gravity;

    public BallTrail(TennisGame g) {
        game = g;
        
        // AIPlayer: Array to guide Player AI.
        hitIndices = new int[2]; hitCount = -1;
        for (int i = 0; i < 2; i++) hitIndices[i] = -1;
        // Number of samples in the future (1 = 1 simulation frame).
        frameCount = 75;
        // Array that holds a prediction of the trayectory per 1 sample.
        frames = new Ball[frameCount];
        for (int i = 0; i < frameCount; i++) frames[i] = new Ball(game);
        current = 0;

        // In pixels: launchSpeed is 60, launchZ is 100, and gravity is 9 per step.
        launchSpeed = 15360; gravity = 2304; launchZ = 25600;
        launchSpeedPx = launchSpeed >> 8; launchZPx = launchZ >> 8;
    }

    public void reset() {
        // Destruyo la parábola.
        for (int i = 0; i < frameCount; i++) { frames[i] = new Ball(game); }
        current = 0;
    }

    public void next() {
        // Calculo el siguiente frame a partir del último de la predicción.
        int last = (current + frameCount - 1) % frameCount;
        advanceFrame(last, frames[last].bounces);
        // Muevo la pelota al siguiente frame.
        current = (current + 1) % frameCount;

        // Detección del choque de la pelota contra el suelo.
        if (frames[current].height >> 8 == 0 && frames[current].altup >> 8 > 0 && game.bounceCount != -1) {
            // Cuento el bote.
            game.bounceCount++;
            // Le notifico que hay un nuevo bote.
            game.bouncePending = true;
        }
    }

    public void fire(int sx, int sy, int speed1, int dx, int dy, int vz1, int altup1) {
        // Creo la parábola (calculo el recorrido de la pelota).
        hitCount = -1; for (int i = 0; i < 2; i++) hitIndices[i] = -1;
        
        // Establezco el lanzamiento.
        frames[current].launch(sx, sy, speed1, dx, dy, vz1, altup1);

        // Obtengo las posiciones (x, y, z) de la pelota en los siguientes frames.
        int f_current = current, bounces = 0;
        // 74 steps fill every slot after current, all the way round the ring.
        for (int i = 0; i < frameCount - 1; i++) {
            // Cuento los botes.
            if (advanceFrame(f_current, bounces)) bounces++;
            // Siguiente frame (entorno circular).
            f_current = (f_current + 1) % frameCount;
        }
        
        // Activo el control de pelota.
        game.rallyActive = true;
        game.bounceCount = 0;
        
        // Reinicio el estado de los jugadores controlados por la IA.
        for (int i = 0; i < 2; i++) {
            if (game.players.players[i] != null && !game.players.isLocal[i]) {
                // AI players in modes 0 to 3 go idle (0); the others hold position (5).
                if (game.players.players[i].mode <= 3) game.players.players[i].mode = 0;
                else game.players.players[i].mode = 5;
            }
        }
    }

    // Calculo del siguiente frame de la pelota.
    private boolean advanceFrame(int from, int bounces) {
        boolean jumped = false;
        int to = (from + 1) % frameCount;

        // Apunto al frame que ha de ser rellenado y lo copio del actual.
        frames[to].copyFrom(frames[from]);

        // Obtengo la siguiente posición (x,y,z).
        frames[to].advance();

        // Si la pelota ha chocado contra el suelo.
        if (frames[to].height >> 8 == 0 && frames[to].altup >> 8 > 0) { jumped = true; bounces++; }
        
        // AIPlayer: registro de los índices de los dos primeros botes.
        frames[to].bounces = bounces;
        // Only the first two bounce slots of a prediction are recorded.
        if (hitCount + 1 < hitIndices.length) {
            if (frames[to].height >> 8 == 0 && frames[to].altup >> 8 > 0) { hitCount++; hitIndices[hitCount] = to; }
        }
        return(jumped);
    }

    public void draw(Graphics g) {
        // Dibujo la pelota en el eje.
        frames[current].draw(g);
    }

    // Obtengo una referencia sobre uno de los puntos en la trayectoria de la pelota.
    public Ball findHit() {
        // Obtengo la posición donde bota la pelota por primera vez.
        int first = hitIndices[0]; int lx = frames[first].x >> 8, ly = frames[first].y >> 8;

        // Solo si el primer bote cae dentro de la zona de juego (con margen).
        if (lx >= game.leftBound - 10 && lx <= game.rightBound + 10 && ly >= game.topBound - 10 && ly <= game.bottomBound / 2 + 10) {
            // Busco la altura máxima (Z) hasta el segundo bote (entorno circular).
            int last = hitIndices[1] >= 0 && hitIndices[1] < first ? hitIndices[1] + frameCount : hitIndices[1];
            for (int i = first + 1; i < last; i++) {
                if (frames[i % frameCount].height >> 8 > frames[first].height >> 8) first = i % frameCount;
            }
            // Devuelvo la posición más idónea (referencia).
            return(frames[first]);
        }
        return(null);
    }

    // Obtengo el primer punto de la trayectoria cuya posición en Y es igual o menor que la indicada.
    public Ball findAbove(int hc) {
        Ball hit;

        int i = current; hit = frames[i];
        // Looks at most 74 frames ahead. It stops before assigning once the second bounce
        // (bounces == 2) is reached, and it never returns null.
        for (int k = 0; k < frameCount - 1; k++) {
            // Siguiente frame (entorno circular).
            i = (i + 1) % frameCount;
            if (frames[i].bounces == 2) break;
            if ((hit = frames[i]).y >> 8 <= hc) break;
        }
        // Devuelvo la posición más idónea (referencia).
        return(hit);
    }
}
