import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Drives both Athletes once per tick. Networked play reads paired input buffers; local play uses
 * the key input for the human and a mode-based state machine for the AI.
 */
public final class PlayerController {
    public TennisGame game;
    public Athlete[] players;
    public boolean[] isLocal;

    public PlayerController(TennisGame game) {
        this.game = game;
        players = new Athlete[2];
        for (int i = 0; i < players.length; i++) players[i] = new Athlete(game, i);
        isLocal = new boolean[2];
        isLocal[0] = true;
        // In a connected game both slots take input directly. Offline, slot 1 is driven by the AI.
        if (!game.connected) isLocal[1] = false; else isLocal[1] = true;
    }

    // Procesado de la entrada para el jugador y movimiento del adversario.
    public final void update(short keys) {
        byte i; String msg; int side;
        short local, remote;
        
        if (game.connected) {
            // Networked mode.

            // Lado del buffer en el que se guarda la entrada local.
            if (!game.isHost) side = 1; else side = 0;

            // Convierto el input del jugador en un mensaje para el otro dispositivo.
            byte[] txt = new byte[2];
            // Low 8 bits of the input; the shifts after int promotion leave those bits unchanged.
            // For example, 272 (0x0110) gives 0x10 here and 0x01 below.
            txt[0] = (byte)(keys << 8 >> 8);
            txt[1] = (byte)(keys >> 8);
            try { msg = new String(txt, "ISO-8859-1"); game.chat.addMessage(msg); } catch (UnsupportedEncodingException e) {}

            // Añado los comandos del jugador al buffer local.
            game.addLocalInput(side, keys);

            // Obtengo los comandos pendientes de ambos jugadores.
            local = game.localInputs[game.readIndex];
            // Local and remote commands are read at the same index, so both players advance from
            // the same tick.
            remote = game.remoteInputs[game.readIndex];
            // Consume only after both sides have been read.
            game.consumeInput();

            // Muevo a los jugadores.
            players[0].applyInput(local);
            players[1].applyInput(remote);
        }
        else {
            // Local mode: runs both the player simulation and the AI controller.
            local = keys;

            // Procesado de los players.
            for (i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    // Control por el Player.
                    if (isLocal[i]) {
                        players[i].applyInput(local);
                    }
                    // Control por código (IA).
                    else if (!game.tutorialRunning) {
                        Athlete player = players[i];
                        if (!isLocal[0] && !isLocal[1] && !game.ballBounced) player.applyInput((short)272);
                        // En el juego local la IA calcula la posición del saque.
                        if (game.serverSide == player.side && !game.ballBounced && !player.served) {
                            player.applyInput((short)272);
                            // Desplazamiento máximo según el nivel de la IA.
                            int maxXDelta = 0, maxYDelta = 0;
                            // Precondition: the level is 0, 1 or 2. Any other level leaves both
                            // limits at 0, and the modulo below throws ArithmeticException.
                            switch (game.getAiLevel()) {
                            case 0: {
                                maxXDelta = 40; maxYDelta = 50; break;
                            }
                            case 1: {
                                maxXDelta = 35; maxYDelta = 45; break;
                            }
                            case 2: {
                                maxXDelta = 30; maxYDelta = 40; break;
                            }
                            }
                            // Desplazamiento aleatorio del saque.
                            Random random = new Random();
                            // Java % keeps the dividend's sign, so at level 0 the X offset lies in
                            // -39..39. The Y offset is 0 down to -4900 in steps of 100.
                            player.serveOffsetX = random.nextInt() % maxXDelta;
                            player.serveOffsetY = -(Math.abs(random.nextInt() % maxYDelta) * 100);
                        }
                        
                        // Determino si la IA debe ir a por la pelota.
                        int rival = 0;
                        // rival is the other player; this assumes side is 0 or 1.
                        if (player.side == 0) rival = 1;
                        if (player.canHit && game.rallyActive &&
                            // Si el rival no está agachado (o su posición coincide con la del mapa).
                            (players[rival].state != 3 ||
                             TennisGame.spriteSlots[(players[rival].spriteId - 1) * 18 + 4] == game.animTable[4][players[rival].controlType - 1]) &&
                            // Y estoy en pie...
                            player.state != 3 &&
                            (player.mode == 0 || player.mode == 5) &&
                            game.rallyTimer == -1 && !game.rallyEnded) {
                            // Busco la posición en la trayectoria en la que golpear la pelota.
                            Ball hit = null;
                            // A null from a lookup, or from reading hit.height, is caught and
                            // leaves hit null, which skips the approach below.
                            try {
                                if (players[rival].state != 3 && player.mode != 5) {
                                    hit = game.ball.findHit();
                                }
                                else {
                                    // Busco el punto de la trayectoria a la altura de mi posición.
                                    hit = game.ball.findAbove(player.centerY());
                                    if (player.mode == 5) {
                                        // Si la pelota va alta.
                                        if (hit.height >> 8 >= 300) {
                                            Random random = new Random();
                                            int chance = Math.abs(random.nextInt() % 100);
                                            // Si acierto, busco el punto del primer bote.
                                            if (chance <= player.hitChance) hit = game.ball.findHit();
                                        }
                                    }
                                }
                            }
                            catch (NullPointerException e) {}

                            // Clearing this consumes the prediction, so the AI plans at most once
                            // per shot until fire() sets it again.
                            game.rallyActive = false;

                            // Si he encontrado un punto de golpeo.
                            if (hit != null) {
                                // Mode 5 becomes 7 and the others become 3; both are handled by
                                // the same approach case.
                                if (player.mode != 5) player.mode = 3;
                                else player.mode = 7;
                                    
                                // Defino en que posición espero la pelota.
                                player.targetX = hit.x >> 8; player.targetY = hit.y >> 8;

                                // Keep the target within the player's allowed Y range.
                                if (player.targetY > player.maxY) player.targetY = player.maxY;
                                else if (player.targetY < player.minY) player.targetY = player.minY;

                                // Diferencial de posición.
                                player.deltaX = player.targetX - player.centerX(); player.deltaY = player.targetY - player.centerY();
                                // Clearing the locks and hitDone starts a fresh approach toward
                                // the new target.
                                player.lockX = false; player.lockY = false; player.hitDone = false;
                            }
                        }
                    
                        // Estado (modo) de la IA.
                        switch (players[i].mode) {
                        case 0: {
                            // Sin comando.
                            players[i].applyInput((short)0x0); continue;
                        }
                        // Mode 1 falls through to 6 and uses the shared movement code.
                        case 1: {}
                        case 6: {
                            // Movimiento hacia el objetivo (tras el switch).
                            break;
                        }
                        case 2: {
                            // Muevo a la IA a su posición inicial.
                            players[i].lockY = false; players[i].lockX = false;
                            // The Y target is half of homeY; deltaY below uses the same half.
                            players[i].targetX = players[i].homeX; players[i].targetY = players[i].homeY / 2;
                            // Diferencial de posición.
                            players[i].deltaX = players[i].homeX - players[i].centerX(); players[i].deltaY = (players[i].homeY / 2) - players[i].centerY();
                            // Nuevo estado.
                            players[i].mode = 1;
                            // Mode 1 starts moving on the next tick.
                            continue;
                        }
                        case 3: {}
                        case 7: {
                            // Movimiento.
                            players[i].move();

                            // Si he llegado a la altura de la pelota, ejecuto la acción.
                            if (players[i].lockY && !players[i].hitDone) {
                                // hitDone makes sure only one hit command is sent per approach.
                                players[i].hitDone = true;
                                // Libero el bloqueo.
                                players[i].lockX = false; players[i].lockY = false;
                                players[i].applyInput((short)272);
                            }
                            else {
                                // Intento llegar a la posición.
                                if (!players[i].hitDone) steer(players[i]);
                                // Espero sin comando.
                                else if (players[i].hitDone) players[i].applyInput((short)0);
                            }
                            continue;
                        }
                        case 4: {
                            // Coloco a la IA según la posición de la pelota.
                            players[i].lockY = false; players[i].lockX = false;
                            players[i].targetX = players[i].homeX;
                            int x_b = game.ball.frames[game.ball.current].x >> 8;
                            // Si la pelota está a la izquierda de mi posición inicial.
                            if (x_b < players[i].homeX) {
                                // Moves the target 25% of the way toward 1024 (integer division).
                                // For example, x_b = 200 gives 200 + 206 = 406.
                                players[i].targetX = x_b + 25 * (1024 - x_b) / 100;
                            }
                            // Si la pelota está a la derecha.
                            else if (x_b >= players[i].homeX) {
                                // Moves the target 25% of the way toward 0. For example, x_b = 800
                                // gives 600.
                                players[i].targetX = x_b - 25 * x_b / 100;
                            }

                            // Equals 2 * homeY - 150.
                            players[i].targetY = players[i].homeY + players[i].homeY - 150;

                            // Diferencial de posición.
                            players[i].deltaX = players[i].targetX - players[i].centerX(); players[i].deltaY = players[i].targetY - players[i].centerY();
                            // Nuevo estado.
                            players[i].mode = 6;
                            // break, unlike the continue statements, moves and steers in this same
                            // tick.
                            break;
                        }
                        case 5: {
                            // Espero manteniendo la posición (sin comando).
                            players[i].applyInput((short)0);
                            continue;
                        }
                        default: {
                            // Modes outside 0 to 7 send no input at all this tick.
                            continue;
                        }
                        }

                        // Movimiento.
                        players[i].move();

                        // Compruebo si he llegado a la posición.
                        if (players[i].lockX && players[i].lockY) {
                            // Libero el bloqueo.
                            players[i].lockX = false; players[i].lockY = false;
                            // On arrival, mode 6 settles into 5 (hold position) and the others go
                            // idle (0).
                            if (players[i].mode != 6) players[i].mode = 0;
                            else players[i].mode = 5;
                        }
                        else {
                            // Intento llegar a la posición.
                            steer(players[i]);

                            // Dropping back to mode 4 recomputes the target from the ball's
                            // current frame on the next tick.
                            if (players[i].mode == 6) players[i].mode = 4;
                        }
                    }
                }
            }
        }
    }

    /**
     * The X and Y parts are added so both axes can move at once. A locked axis, or a zero delta,
     * adds nothing.
     */
    private static void steer(Athlete player) {
        // Muevo el eje X hasta que coincida con el del objetivo
        short command = 0;
        if (!player.lockX) {
            if (player.deltaX > 0) command = 520;
            else if (player.deltaX < 0) command = 132;
        }

        // Muevo el eje Y hasta que coincida con el objetivo
        if (!player.lockY) {
            if (player.deltaY > 0) command += 1026;
            else if (player.deltaY < 0) command += 8193;
        }

        // Muevo el Player de una posición a la otra.
        player.applyInput(command);
    }
}
