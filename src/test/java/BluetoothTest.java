import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BluetoothTest {
    /** One phone: LinkedPhone in a child JVM that talks to this JVM's emulated radio. */
    static final class Linked {
        final Process process;
        final Writer in;
        final LinkedBlockingQueue<String> states = new LinkedBlockingQueue<>();
        String line = "";

        Linked(int port) throws Exception {
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfile.encoding=ISO-8859-1", "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path"), "LinkedPhone")
                .redirectErrorStream(true).start();
            in = new OutputStreamWriter(process.getOutputStream(), "ISO-8859-1");
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "ISO-8859-1"));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) if (line.startsWith("@ ")) states.add(line);
                } catch (Exception e) {
                    // The phone has ended.
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Sends a key ("code" or "code ticks", "" for none) and reads the state printed after it. */
        Linked send(String keys) throws Exception {
            in.write(keys + "\n");
            in.flush();
            line = states.poll(15, TimeUnit.SECONDS);
            assertNotNull("phone answers", line);
            return this;
        }

        String get(String key) {
            int at = line.indexOf(" " + key + "=") + key.length() + 2;
            return key.equals("search") ? line.substring(at) : line.substring(at, line.indexOf(' ', at));
        }

        boolean is(String expected) {
            for (String pair : expected.split(" ")) if (!line.contains(" " + pair + " ")) return false;
            return true;
        }

        /** Reads the state until it shows every key=value of expected. */
        Linked await(String expected, long ms) throws Exception {
            long end = System.currentTimeMillis() + ms;
            while (!send("").is(expected)) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + expected + " in " + line);
                Thread.sleep(150);
            }
            return this;
        }

        Linked await(String expected) throws Exception {
            return await(expected, 10000);
        }
    }

    private static TennisGame game;
    private static int radioPort;

    /** The emulated radio, started once in this JVM, with a 2 s inquiry instead of 11 s. */
    private static synchronized int radio() throws Exception {
        if (radioPort == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                radioPort = s.getLocalPort();
            }
            File config = File.createTempFile("bluecove", ".properties");
            config.deleteOnExit();
            try (FileWriter w = new FileWriter(config)) {
                w.write("deviceInquiryDuration=2\n");
            }
            System.setProperty("bluecove.emulator.properties", config.getPath());
            System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(radioPort));
            com.intel.bluetooth.rmi.Server.start(String.valueOf(radioPort));
        }
        return radioPort;
    }

    /** This JVM's own MIDlet, in the menus, for the tests of the parts the link rests on. */
    private static synchronized TennisGame game() {
        if (game == null) {
            game = Phone.start("memory");
            Phone.waitFor("the menus", () -> {
                Phone.press(Phone.FIRE);
                return game.screenId == 4;
            }, 20000);
        }
        return game;
    }

    private static String frame(int keys) {
        return new String(new byte[] {(byte) keys, (byte) (keys >> 8)});
    }

    @Test
    public void keyFramesArePlayedInTickOrderOnBothSides() {
        TennisGame g = game();
        // Fire, '4', '#', up, none, right, all hit keys, down: bytes from 0x00 to 0xFF.
        short[] own = {272, 128, (short) 0x8000, 8193, 0, 520, (short) 0x9910, 1026};
        short[] other = {1026, 0, 132, (short) 0x9910, 64, (short) 0x8000, 128, 272};
        short host = g.localInputs[g.readIndex], client = g.remoteInputs[g.readIndex];
        for (int side = 0; side < 2; side++) {
            g.isHost = side == 0;
            for (int t = 0; t < own.length; t++) {
                // A tick: this phone's frame, then the other's from the link, then the frame
                // written one tick earlier is played and its slots emptied.
                g.addLocalInput(side, own[t]);
                g.handleMessage(frame(other[t]));
                assertEquals("host keys, tick " + t, host, g.localInputs[g.readIndex]);
                assertEquals("client keys, tick " + t, client, g.remoteInputs[g.readIndex]);
                g.consumeInput();
                host = side == 0 ? own[t] : other[t];
                client = side == 0 ? other[t] : own[t];
            }
        }
        g.isHost = false;
    }

    @Test
    public void controlMessagesMirrorThePauseAndItsQuit() {
        TennisGame g = game();
        g.handleMessage("PA");
        assertEquals(32, g.menuId);
        assertTrue(g.opponentSentPA);
        Phone.waitFor("the pause menu", () -> g.menuMode == 3, 5000);
        g.handleMessage("P1");
        assertEquals(1, g.selectedItem);
        g.handleMessage("P0");
        assertEquals(0, g.selectedItem);
        g.handleMessage("P1");
        g.connected = true;
        g.isHost = true;
        g.consumeInput();
        g.handleMessage("PM");
        // Quit: the main menu, and the link state and key rings back to their start.
        assertEquals(3, g.menuId);
        assertFalse(g.connected || g.opponentSentPA || g.isHost);
        assertEquals(0, g.readIndex);
        assertEquals(0, g.localInputs[0]);
        assertEquals(255, g.remoteInputs[1]);
    }

    @Test
    public void aQueuedMessageGoesToOneTakerOnly() throws Exception {
        for (int round = 0; round < 100; round++) {
            MessageQueue queue = new MessageQueue();
            List<Object> taken = Collections.synchronizedList(new ArrayList<>());
            Thread[] takers = new Thread[2];
            for (int i = 0; i < 2; i++) {
                takers[i] = new Thread(() -> {
                    try {
                        taken.add(queue.take());
                    } catch (Throwable t) {
                        taken.add(t);
                    }
                });
                takers[i].start();
            }
            Thread.sleep(1);
            queue.put("PA");
            Phone.waitFor("a taker", () -> !taken.isEmpty(), 5000);
            queue.put("PM");
            for (Thread t : takers) t.join(5000);
            assertEquals("round " + round, "[PA, PM]", taken.toString());
        }
    }

    @Test
    public void aFailedWaitForTheClientIsShown() throws Exception {
        radio();
        TennisGame g = game();
        CourtBot.toMainMenu(g);
        Phone.choose(3);
        Phone.menu(34);
        Phone.choose(0);
        Phone.waitFor("the host waiting", () -> g.bluetoothHost.waiting, 20000);
        // The wait for a client fails: here the notifier closes under it.
        g.serverNotifier.close();
        Phone.waitFor("the error", () -> g.bluetoothHost.status.startsWith("Error esperando@@l"), 5000);
        Phone.menu(35);
        Phone.choose(0);
        Phone.menu(34);
    }

    @Test
    public void twoPhonesPlayALinkedMatch() throws Exception {
        int port = radio();
        Linked a = new Linked(port), b = new Linked(port);
        try {
            for (Linked p : new Linked[] {a, b}) {
                // Fire through the intro and the first menus, only while a list takes keys.
                long end = System.currentTimeMillis() + 40000;
                while (!p.send("").is("screen=4 menu=3 mode=3")) {
                    if (p.is("screen=0") || p.is("mode=3")) p.send("-5");
                    assertTrue("main menu in time", System.currentTimeMillis() < end);
                    Thread.sleep(150);
                }
                p.send("-2").send("-2").send("-2").send("-5").await("menu=34 mode=3");
            }
            // No host yet: the search fails and says so; cancel goes back to 34.
            b.send("-2").send("-5").await("menu=36 mode=3");
            long end = System.currentTimeMillis() + 20000;
            while (!b.send("").get("search").startsWith("No se encuentra el@@lservicio del juego.")) {
                assertTrue("failed search shown", System.currentTimeMillis() < end);
                Thread.sleep(150);
            }
            b.await("mode=3").send("-5").await("menu=34 mode=3");

            // A creates the game, B finds it and joins: both land in 43, linked.
            a.send("-5").await("menu=35 mode=3");
            b.send("-2").send("-5").await("menu=43 mode=3 linked=1 host=0", 30000);
            a.await("menu=43 mode=3 linked=1 host=1");

            // The host's keys drive the sets and the court on both screens; B's do nothing there.
            b.send("-2").send("-2");
            a.send("-2").await("item=1");
            b.await("item=1");
            a.send("-5").await("menu=44 mode=3 sets=3");
            b.await("menu=44 mode=3 sets=3");
            a.send("-2").await("court=1");
            b.await("court=1");
            a.send("-5").await("screen=6 phase=4");
            b.await("screen=6 phase=4");

            // B's keys move its far player on both phones; A's fire serves an ace on both.
            String start = b.get("p1");
            b.send("-3 6");
            end = System.currentTimeMillis() + 10000;
            while (b.send("").get("p1").equals(start) || !a.send("").get("p1").equals(b.get("p1"))) {
                assertTrue("player 1 moved on both", System.currentTimeMillis() < end);
                Thread.sleep(150);
            }
            assertTrue(Integer.parseInt(b.get("p1").split(",")[0]) < Integer.parseInt(start.split(",")[0]));
            a.send("-5").await("pts=15-0");
            b.await("pts=15-0");

            // Pause on B opens it on A, the cursor follows, resume acts on both.
            b.send("-6").await("menu=32 phase=1");
            a.await("menu=32 phase=1");
            b.send("-2");
            a.await("item=1");
            b.send("-1");
            a.await("item=0");
            b.send("-5").await("phase=4");
            a.await("phase=4");
            // Pause on A, quit: both back in the main menu, unlinked.
            a.send("-6").await("phase=1");
            b.await("menu=32 phase=1");
            a.send("-2").send("-5").await("screen=4 menu=3 linked=0");
            b.await("screen=4 menu=3 linked=0");

            // Linked again, then A closes: B drops the link (250 ticks) and returns to the main menu.
            a.await("mode=3").send("-2").send("-2").send("-2").send("-5").await("menu=34 mode=3");
            b.await("mode=3").send("-2").send("-2").send("-2").send("-5").await("menu=34 mode=3");
            a.send("-5").await("menu=35 mode=3");
            b.send("-2").send("-5").await("menu=43 linked=1", 30000);
            a.process.destroy();
            b.await("screen=4 menu=3 linked=0", 40000);
        } finally {
            a.process.destroyForcibly();
            b.process.destroyForcibly();
        }
    }
}
