/*
 * Generates the game's placeholder resources under src/main/resources: bitmap font sheets, menu
 * and flag images, four perspective courts with their border strips, sprite sheets in a custom
 * binary wrapper around an indexed PNG, a MIDI tune and three WAV clips. main makes the output
 * directory and then runs the five generators in a fixed order. Each generator either saves an
 * ARGB image through ImageIO or builds bytes in memory and writes them out. The SURFACE and
 * SURROUND colour tables are shared by the menu thumbnails and the full courts. Sprite data flows
 * from Sheet frames through Sheet.write, which calls indexedPng and chunk to build the PNG it
 * embeds.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the placeholder resources (plain fills, outlines and blocks; fonts rendered from DejaVu)
 * into src/main/resources. Run from the repository root:
 * java -Dfile.encoding=ISO-8859-1 tools/MakeResources.java
 */
public class MakeResources {
    /**
     * The path is relative, so the tool must run from the repository root; every save and write
     * resolves its file name against this directory.
     */
    static final File OUT = new File("src/main/resources");
    // Bitmap font cell (TennisGame.computeTextMetrics: sheet width / 20, height / 11).
    static final int CW = 7, CH = 11;

    /**
     * Any exception stops the run, so generators after a failing one write nothing, and files
     * written earlier stay on disk.
     */
    public static void main(String[] args) throws Exception {
        // The boolean result is ignored; if the directory cannot be created, the first save throws
        // instead.
        OUT.mkdirs();
        fonts();
        menuImages();
        courts();
        sheets();
        sounds();
    }

    // ---------- helpers ----------

    static BufferedImage img(int w, int h) {
        // ARGB starts fully transparent, so every pixel left undrawn (around arrows, racket,
        // glyphs) stays see-through in the PNG.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        // Only text antialiasing is requested; shape antialiasing is not, so fills and outlines
        // keep hard pixel edges.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void save(BufferedImage im, String name) throws IOException {
        ImageIO.write(im, "png", new File(OUT, name));
    }

    static void write(String name, byte[] data) throws IOException {
        // Try-with-resources closes the stream even when the write fails; an existing file of the
        // same name is truncated and replaced.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    static Font font(String file, float size) {
        try {
            // Reads from a fixed system font path; any failure, such as a missing file, falls back
            // to the logical bold sans-serif at the rounded size, so the output depends on which
            // fonts are installed.
            return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + file)).deriveFont(size);
        } catch (Exception e) {
            return new Font(Font.SANS_SERIF, Font.BOLD, Math.round(size));
        }
    }

    static void centered(Graphics2D g, String s, int cx, int baseline) {
        // Integer halving of the measured width: a 41 px wide string centred on 60 starts at x 40.
        g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, baseline);
    }

    // ---------- fonts: 20 x 11 cells, the cell for byte b at index b - 33 ----------

    static void fonts() throws IOException {
        // The three sheets differ only in the fill colour; the glyph layout is identical.
        fontSheet(0xFC9634, "tipo_naranja.png");
        fontSheet(0xAAEF6A, "tipo_verde.png");
        fontSheet(0xFFFFFF, "tipo_blanco.png");
    }

    static void fontSheet(int rgb, String name) throws IOException {
        // 140 x 121 pixels: 20 columns of 7 px and 11 rows of 11 px, 220 cells in all.
        BufferedImage im = img(20 * CW, 11 * CH);
        Graphics2D g = gfx(im);
        g.setColor(new Color(rgb));
        Font base = font("DejaVuSansCondensed-Bold.ttf", 10f);
        // Bytes 33 through 252, one per cell, in reading order.
        for (int b = 33; b < 33 + 20 * 11; b++) {
            // ISO-8859-1 maps each byte to the char with the same code, so the cell index equals
            // the character code minus 33.
            String s = new String(new byte[] {(byte) b}, "ISO-8859-1");
            // && binds tighter than ||, so bytes 127 to 160 and any char the font cannot show are
            // skipped; their cells stay transparent.
            if (b >= 127 && b <= 160 || !base.canDisplay(s.charAt(0))) {
                continue;
            }
            // Example: b = 75 gives cell 42, column 2, row 2, so x0 = 14 and y0 = 22.
            int cell = b - 33, x0 = (cell % 20) * CW, y0 = (cell / 20) * CH;
            // Baseline 3 px above the cell bottom; a glyph too wide or too tall (accented
            // capitals) is squeezed to fit its cell.
            Rectangle r = base.createGlyphVector(g.getFontRenderContext(), s).getPixelBounds(null, 0, CH - 3);
            // Bounds are measured with the baseline at y 8, so a negative r.y means ink above the
            // cell top; sy maps that top onto row 0, e.g. r.y = -2 gives 8 / 10 = 0.8. For a glyph
            // with zero width the division gives Infinity and min keeps sx at 1.0.
            double sx = Math.min(1.0, (double) CW / r.width), sy = r.y < 0 ? (CH - 3.0) / (CH - 3 - r.y) : 1.0;
            Font f = base.deriveFont(AffineTransform.getScaleInstance(sx, sy));
            // Remeasured after scaling so the centring below uses the squeezed width and left
            // bearing.
            r = f.createGlyphVector(g.getFontRenderContext(), s).getPixelBounds(null, 0, CH - 3);
            // The clip is replaced for each cell, so ink past a cell edge is cut off instead of
            // spilling into a neighbour.
            g.setClip(x0, y0, CW, CH);
            g.setFont(f);
            // Subtracting r.x puts the leftmost ink at x0, then half the spare width centres it,
            // e.g. r.x 1 and width 5 draw at x0 - 1 + 1.
            g.drawString(s, x0 - r.x + (CW - r.width) / 2, y0 + CH - 3);
        }
        g.dispose();
        // The graphics is disposed first so all drawing is finished before the PNG is encoded.
        save(im, name);
    }

    // ---------- intro and menu images ----------

    static void menuImages() throws IOException {
        BufferedImage im = img(120, 60);
        Graphics2D g = gfx(im);
        g.setColor(new Color(0x1E4F9C));
        g.fillRect(0, 0, 120, 60);
        g.setColor(Color.WHITE);
        // A 115 x 55 outline covers x 2 to 117 and y 2 to 57, leaving a 2 px margin on every side.
        g.drawRect(2, 2, 115, 55);
        g.setFont(font("DejaVuSans-Bold.ttf", 16f));
        centered(g, "SPLASH", 60, 37);
        save(im, "vtsp.png");

        im = img(176, 170);
        g = gfx(im);
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 176, 170);
        g.setColor(Color.WHITE);
        // Outline of a court with a centre line, a short vertical line and two lines inset 16 px
        // from the sides.
        g.drawRect(20, 70, 135, 90);
        g.drawLine(20, 115, 155, 115);
        g.drawLine(87, 92, 87, 138);
        g.drawLine(36, 92, 139, 92);
        g.drawLine(36, 138, 139, 138);
        g.setColor(new Color(0xE6E600));
        g.fillOval(146, 6, 22, 22);
        g.setColor(Color.WHITE);
        g.setFont(font("DejaVuSans-Bold.ttf", 26f));
        centered(g, "TENNIS", 88, 52);
        save(im, "titulo.png");

        im = img(176, 130);
        g = gfx(im);
        g.setColor(new Color(0x10204A));
        g.fillRect(0, 0, 176, 130);
        g.setColor(new Color(0x6C8CD5));
        // Two nested outlines: the outer one runs along the very edge of the 176 x 130 image, the
        // inner one 2 px inside.
        g.drawRect(0, 0, 175, 129);
        g.drawRect(2, 2, 171, 125);
        save(im, "fondo.png");

        im = img(16, 16);
        g = gfx(im);
        g.setColor(new Color(0x24408A));
        g.fillRect(0, 0, 16, 16);
        g.setColor(new Color(0x2C4C9E));
        // Two lighter 8 px quadrants on one diagonal make a checker that repeats seamlessly every
        // 16 px.
        g.fillRect(0, 0, 8, 8);
        g.fillRect(8, 8, 8, 8);
        save(im, "nombre_tile.png");

        im = img(22, 20);
        g = gfx(im);
        g.setColor(new Color(0xE0E0E0));
        // The 2 px stroke applies to the oval and the line drawn after it.
        g.setStroke(new BasicStroke(2f));
        g.drawOval(8, 1, 12, 12);
        g.setColor(new Color(0x8B5A2B));
        g.drawLine(9, 12, 2, 18);
        g.setColor(new Color(0xE6E600));
        g.fillOval(1, 2, 6, 6);
        save(im, "raqueta.png");

        // Flags 0 English, 1 French, 2 Italian, 3 German, 4 Spanish, 5 USA; 16 x 11 each.
        im = img(96, 11);
        // 96 px wide: six flags of 16 px side by side, flag n starting at x = n * 16.
        g = gfx(im);
        Color red = new Color(0xCE1126), white = Color.WHITE, blue = new Color(0x0033A0);
        g.setColor(white);
        g.fillRect(0, 0, 16, 11);
        g.setColor(red);
        g.fillRect(6, 0, 4, 11);
        // The cross bars are drawn over the white field of the first 16 px flag.
        g.fillRect(0, 4, 16, 3);
        // vstripes uses widths 5, 6 and 5, filling exactly one 16 px slot.
        vstripes(g, 16, blue, white, red);
        vstripes(g, 32, new Color(0x009246), white, red);
        // Stripe heights must add up to the flag height: 4 + 3 + 4 and 3 + 5 + 3 both give 11.
        hstripes(g, 48, new int[] {0x000000, 0xDD0000, 0xFFCE00}, new int[] {4, 3, 4});
        hstripes(g, 64, new int[] {0xAA151B, 0xF1BF00, 0xAA151B}, new int[] {3, 5, 3});
        for (int i = 0; i < 11; i++) {
            // Rows alternate starting with red at row 0, giving six red and five white one-pixel
            // rows.
            g.setColor(i % 2 == 0 ? red : white);
            g.fillRect(80, i, 16, 1);
        }
        g.setColor(new Color(0x3C3B6E));
        // The canton covers columns 80 to 86 and rows 0 to 5, on top of the stripes.
        g.fillRect(80, 0, 7, 6);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(0x404040));
            // A 15 x 10 outline covers 16 x 11 pixels, framing each flag slot exactly.
            g.drawRect(i * 16, 0, 15, 10);
        }
        save(im, "banderas.png");

        // Court thumbnails 0 clay, 1 indoor, 2 hard, 3 grass; 44 x 52 each.
        im = img(176, 52);
        // 176 px wide: four 44 px thumbnails, one per court index.
        g = gfx(im);
        for (int c = 0; c < 4; c++) {
            int x = c * 44;
            g.setColor(new Color(SURROUND[c]));
            g.fillRect(x, 0, 44, 52);
            // A trapezoid 18 px wide at the top and 32 px at the bottom, narrow end away from the
            // viewer.
            Polygon p = new Polygon(new int[] {x + 13, x + 31, x + 38, x + 6}, new int[] {6, 6, 46, 46}, 4);
            g.setColor(new Color(SURFACE[c]));
            g.fillPolygon(p);
            g.setColor(Color.WHITE);
            g.drawPolygon(p);
            g.drawLine(x + 9, 26, x + 35, 26);
            g.setColor(Color.BLACK);
            g.drawRect(x, 0, 43, 51);
        }
        save(im, "campos.png");

        // Arrows: flechas_campos up, down (11 x 6 each); flechas_campos2 right, left (6 x 11 each).
        im = img(22, 6);
        // Two triangles in one 22 x 6 strip: apex up in x 0 to 11, apex down in x 11 to 22.
        g = gfx(im);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {5, 11, 0}, new int[] {0, 6, 6}, 3);
        g.fillPolygon(new int[] {11, 22, 16}, new int[] {0, 0, 6}, 3);
        save(im, "flechas_campos.png");
        im = img(12, 11);
        // Two 6 px halves: the triangle pointing right in x 0 to 6, the one pointing left in x 6
        // to 12.
        g = gfx(im);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {0, 6, 0}, new int[] {0, 5, 11}, 3);
        g.fillPolygon(new int[] {12, 6, 12}, new int[] {0, 5, 11}, 3);
        save(im, "flechas_campos2.png");

        // Soft-key marks: left (back) and right (accept), 10 x 10.
        im = img(10, 10);
        g = gfx(im);
        g.setColor(new Color(0xFC9634));
        // Apex at (0, 5) makes this triangle point left; derecha below mirrors it to point right.
        g.fillPolygon(new int[] {0, 9, 9}, new int[] {5, 0, 10}, 3);
        save(im, "izquierda.png");
        im = img(10, 10);
        g = gfx(im);
        g.setColor(new Color(0xAAEF6A));
        g.fillPolygon(new int[] {10, 1, 1}, new int[] {5, 0, 10}, 3);
        save(im, "derecha.png");
    }

    /**
     * Three vertical stripes 5, 6 and 5 px wide over the full 11 px height, starting at x.
     */
    static void vstripes(Graphics2D g, int x, Color a, Color b, Color c) {
        g.setColor(a);
        g.fillRect(x, 0, 5, 11);
        g.setColor(b);
        g.fillRect(x + 5, 0, 6, 11);
        g.setColor(c);
        g.fillRect(x + 11, 0, 5, 11);
    }

    /**
     * Stacks stripes downward from y 0; heights needs at least as many entries as colours, and
     * they should add up to 11 to fill a flag.
     */
    static void hstripes(Graphics2D g, int x, int[] colours, int[] heights) {
        int y = 0;
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(x, y, 16, heights[i]);
            y += heights[i];
        }
    }

    // ---------- courts ----------

    // Court 0 clay, 1 indoor, 2 hard, 3 grass: playing area and run-off colours.
    static final int[] SURFACE = {0xC8642D, 0x6A4C9C, 0x2F6DB5, 0x4CA03C};
    /**
     * Indexed by court number; the same entries also colour the menu thumbnails, so a change here
     * shows in both places.
     */
    static final int[] SURROUND = {0xA9522A, 0x4E3A78, 0x3E8A4A, 0x3C8030};
    // Whole court 336 x 340 (centred on x 168): top border 100 high, left and right 60 wide, bottom
    // 20 high. The line judges stand at y 103 by the far baseline, the umpire at x 92 by the net.
    static final int TOP = 100, SIDE = 60, BOTTOM = 20, CWIDTH = 216, CHEIGHT = 220;

    // TennisGame.projectX for x, y already scaled to 100 x 174.
    static int projectX(int x, int y) {
        // k grows from 0 at y 0 to 9 at y 174, so rows further down the court are stretched wider.
        int k = (9 * y) / 174;
        if (x > 50) {
            // Distance from the centre column grows by k/50; for x 100 at y 174, k = 9 and the
            // result is 168 + 50 + 9 = 227.
            return 168 + (x - 50) + (k * (x - 50)) / 50;
        }
        // x 50 lands here and returns 168; x 0 at y 174 gives 168 - 50 - 9 = 109.
        return 168 - (50 - x) - (k * (50 - x)) / 50;
    }

    // Whole-court pixel of court units (TennisGame.worldToScreenX/Y with the camera at 0).
    static int wx(int ux, int uy) {
        // Court units run 0 to 1024 on both axes and scale by integer division to 100 wide and 174
        // deep, e.g. 512 becomes 50 and 87.
        return projectX(ux * 100 / 1024, uy * 174 / 1024);
    }

    static int wy(int uy) {
        // Maps court depth 0 to 1024 onto whole-court rows 120 to 294.
        return uy * 174 / 1024 + 120;
    }

    static void courts() throws IOException {
        for (int c = 0; c < 4; c++) {
            // 216 x 220 is the whole 336 x 340 court minus the 60 px side, 100 px top and 20 px
            // bottom borders.
            BufferedImage im = img(CWIDTH, CHEIGHT);
            Graphics2D g = im.createGraphics();
            g.setColor(new Color(SURROUND[c]));
            g.fillRect(0, 0, CWIDTH, CHEIGHT);
            // After this translation, whole-court coordinates draw into the cut-out image: whole
            // (60, 100) lands on pixel (0, 0).
            g.translate(-SIDE, -TOP);
            // The playing area row by row at its projected x range, then its lines.
            g.setColor(new Color(SURFACE[c]));
            // Rows 120 to 294 match wy(0) to wy(1024); each row spans projectX(0) to projectX(100)
            // inclusive, from 118 to 218 at the top and 109 to 227 at the bottom.
            for (int y = 120; y <= 294; y++) {
                int sx = projectX(0, y - 120), ex = projectX(100, y - 120);
                g.fillRect(sx, y, ex - sx + 1, 1);
            }
            g.setColor(Color.WHITE);
            // Sidelines, baselines, the two service lines at depth 256 and 768, and the centre
            // service line between them.
            line(g, 0, 0, 0, 1024);
            line(g, 1024, 0, 1024, 1024);
            line(g, 0, 0, 1024, 0);
            line(g, 0, 1024, 1024, 1024);
            line(g, 0, 256, 1024, 256);
            line(g, 0, 768, 1024, 768);
            line(g, 512, 256, 512, 768);
            // Net at the middle: posts a little outside the sidelines and a grey band.
            int ny = wy(512);
            g.setColor(new Color(0x303030));
            // wx(0, 512) is 114 and wx(1024, 512) is 222, so the band runs from x 108 to 228
            // inclusive: 108 + 13 = 121 px wide, rows 203 to 206.
            g.fillRect(wx(0, 512) - 6, ny - 4, wx(1024, 512) - wx(0, 512) + 13, 4);
            g.setColor(new Color(0xE0E0E0));
            g.drawLine(wx(0, 512) - 6, ny - 4, wx(1024, 512) + 6, ny - 4);
            // Posts are 2 x 8 px, at x 107 and 228, just outside each end of the band.
            g.fillRect(wx(0, 512) - 7, ny - 8, 2, 8);
            g.fillRect(wx(1024, 512) + 6, ny - 8, 2, 8);
            g.dispose();
            // Files are numbered from one: court index 0 is written as campo1.png.
            save(im, "campo" + (c + 1) + ".png");
        }
        // Top and bottom strips span the full 336 px width; left and right strips fill the 220 px
        // between them.
        border("bordetop.png", SIDE + CWIDTH + SIDE, TOP);
        border("bordebottom.png", SIDE + CWIDTH + SIDE, BOTTOM);
        border("bordeleft.png", SIDE, CHEIGHT);
        border("borderight.png", SIDE, CHEIGHT);
    }

    static void line(Graphics2D g, int x0, int y0, int x1, int y1) {
        // x depends on the depth of each end, so lines along the court's length come out slanted
        // by the perspective.
        g.drawLine(wx(x0, y0), wy(y0), wx(x1, y1), wy(y1));
    }

    // Borders: a plain stand colour with a darker band of wall along the court side.
    static void border(String name, int w, int h) throws IOException {
        BufferedImage im = img(w, h);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0x2B3A2E));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x1C261E));
        // Lines every 8 px: horizontal when the strip is wider than tall, vertical otherwise,
        // which includes square strips.
        for (int i = 0; i < Math.max(w, h); i += 8) {
            if (w > h) {
                g.drawLine(0, i, w, i);
            } else {
                g.drawLine(i, 0, i, h);
            }
        }
        g.dispose();
        save(im, name);
    }

    // ---------- sprite sheets (TennisGame.loadSpriteSheet) ----------

    /** One sheet: frames of one size stacked in one indexed PNG, one part per frame. */
    static class Sheet {
        /**
         * w and h are the frame size in pixels; offX and offY are written unchanged into every
         * frame record.
         */
        int w, h, offX, offY;
        /**
         * Each frame is a w * h array of palette indices, one byte per pixel.
         */
        List<byte[]> frames = new ArrayList<>();
        /**
         * Each animation is a list of frame indices, in playback order.
         */
        List<int[]> anims = new ArrayList<>();

        Sheet(int w, int h, int offX, int offY) {
            this.w = w;
            this.h = h;
            this.offX = offX;
            this.offY = offY;
        }

        /**
         * Appends a zeroed frame, so every pixel starts at index 0, and returns it for drawing; a
         * frame's index is the order in which frame() was called.
         */
        byte[] frame() {
            byte[] f = new byte[w * h];
            frames.add(f);
            return f;
        }

        /**
         * Parts of the rectangle outside the frame are dropped, so callers may pass negative or
         * oversized coordinates.
         */
        void rect(byte[] f, int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) {
                    if (i >= 0 && i < w && j >= 0 && j < h) {
                        f[j * w + i] = (byte) c;
                    }
                }
            }
        }

        /**
         * Output, big-endian: the palette count, each palette as a length-prefixed PLTE chunk,
         * then the frame and animation counts, the embedded PNG, one record per frame and one list
         * of parts per animation.
         */
        byte[] write(int[][] palettes, int[] alpha) throws IOException {
            byte[] pixels = new byte[w * h * frames.size()];
            for (int i = 0; i < frames.size(); i++) {
                // Frames are stacked vertically, so frame i occupies rows i * h to i * h + h - 1
                // of the PNG.
                System.arraycopy(frames.get(i), 0, pixels, i * w * h, w * h);
            }
            // Only the first palette goes into the PNG itself; the others exist only as the PLTE
            // blocks below.
            byte[] png = indexedPng(w, h * frames.size(), pixels, palettes[0], alpha);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(palettes.length);
            for (int[] p : palettes) {
                byte[] block = chunk("PLTE", rgb(p));
                out.writeShort(block.length);
                out.write(block);
            }
            out.writeShort(0);
            out.writeShort(frames.size());
            out.writeShort(anims.size());
            // Ten zero bytes of fixed padding before the image count.
            out.write(new byte[10]);
            out.writeShort(1);
            // The PNG length is written as a 16-bit field, like the other counts.
            out.writeShort(png.length);
            out.write(png);
            for (int i = 0; i < frames.size(); i++) {
                out.writeShort(0);
                out.writeShort(i * h);
                // write(int) keeps only the low byte, so frame width and height each take one
                // byte.
                out.write(w);
                out.write(h);
                out.writeShort(offX);
                out.writeShort(offY);
            }
            for (int[] anim : anims) {
                // The part count takes one byte, followed by a zero byte.
                out.write(anim.length);
                out.write(0);
                for (int part : anim) {
                    // Each part is eight bytes: 0x10, a zero byte, two zero shorts, then the frame
                    // index as a short.
                    out.write(1 << 4);
                    out.write(0);
                    out.writeShort(0);
                    out.writeShort(0);
                    out.writeShort(part);
                }
            }
            return bytes.toByteArray();
        }
    }

    static byte[] rgb(int[] palette) {
        byte[] b = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // Three bytes per entry from bits 16 to 23, 8 to 15 and 0 to 7; the top byte of each
            // int is ignored.
            b[i * 3] = (byte) (palette[i] >> 16);
            b[i * 3 + 1] = (byte) (palette[i] >> 8);
            b[i * 3 + 2] = (byte) palette[i];
        }
        return b;
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // PNG chunk layout: length of the data only, four-byte type, data, then a CRC-32 over the
        // type and data but not the length.
        out.writeInt(data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The cast keeps the 32-bit CRC bit pattern, which writeInt emits big-endian as PNG
        // requires.
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /** An 8-bit indexed PNG; alpha gives the tRNS entries (index 0 transparent). */
    static byte[] indexedPng(int w, int h, byte[] pixels, int[] palette, int[] alpha) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The standard eight-byte PNG signature.
        bytes.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(hdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (palette), then default compression, filter and no interlace.
        d.write(new byte[] {8, 3, 0, 0, 0});
        bytes.write(chunk("IHDR", hdr.toByteArray()));
        bytes.write(chunk("PLTE", rgb(palette)));
        // tRNS may be shorter than the palette; entries it leaves out are opaque, so {0} makes
        // only index 0 transparent and {0, 110} also makes index 1 partly see-through.
        byte[] trns = new byte[alpha.length];
        for (int i = 0; i < alpha.length; i++) {
            trns[i] = (byte) alpha[i];
        }
        bytes.write(chunk("tRNS", trns));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Closing the DeflaterOutputStream finishes the zlib stream that IDAT expects before raw
        // is read; pixels must hold at least w * h bytes.
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                // Each scanline starts with filter type 0, meaning the row bytes are stored
                // unfiltered.
                z.write(0);
                z.write(pixels, y * w, w);
            }
        }
        bytes.write(chunk("IDAT", raw.toByteArray()));
        bytes.write(chunk("IEND", new byte[0]));
        return bytes.toByteArray();
    }

    /**
     * These four tables are indexed by palette block, front view first, back view second.
     */
    static final int[] SHIRT_FRONT = {0xF0F0F0, 0xD02020, 0xF0D000, 0x20A040};
    static final int[] SHORTS_FRONT = {0x303030, 0xFFFFFF, 0x2040A0, 0x202020};
    static final int[] SHIRT_BACK = {0x2060D0, 0x00A0C0, 0xE05020, 0xFFFFFF};
    static final int[] SHORTS_BACK = {0xFFFFFF, 0x303030, 0xFFFFFF, 0x2040A0};

    static void sheets() throws IOException {
        // Players: 4 palette blocks (loadSprites: court 0 uses 1, 1 uses 3, 2 uses 2, 3 uses 0);
        // colours 1 outline, 2 skin, 3 shirt, 4 shorts, 5 racket, 6 hair, 7 shoes, 8 handle.
        for (int view = 0; view < 2; view++) {
            int[][] palettes = new int[4][];
            for (int i = 0; i < 4; i++) {
                // Nine entries: index 0 is the transparent background, 1 to 8 follow the list
                // above; only indices 3 and 4 differ between blocks and views.
                palettes[i] = new int[] {0xFF00FF, 0x202020, 0xF0C090, view == 0 ? SHIRT_FRONT[i] : SHIRT_BACK[i],
                    view == 0 ? SHORTS_FRONT[i] : SHORTS_BACK[i], 0xE8E8E8, 0x5A3A1A, 0xFFFFFF, 0x804020};
            }
            // Offsets -10 and -34 are written into every frame record of both player sheets.
            Sheet sh = new Sheet(20, 36, -10, -34);
            // Poses are added in order, so each frame index equals its pose number.
            for (int pose = 0; pose < 11; pose++) {
                player(sh, sh.frame(), pose, view == 0);
            }
            // Poses: 0 stand, 1 stand low, 2 and 3 run, 4 serve stance, 5 serve hit, 6 racket
            // out right, 7 racket in front, 8 racket out left, 9 arms up, 10 ready crouch.
            int[] run = {2, 3}, rightSwing = {6, 6, 7, 0}, leftSwing = {8, 8, 7, 0};
            // 28 animations; indices 19 to 26 alternate, e.g. 20 is the right swing and 21 the
            // left.
            for (int a = 0; a < 28; a++) {
                int[] frames = run;
                if (a == 3) {
                    frames = new int[] {4, 5, 5, 7, 0};
                } else if (a == 7) {
                    frames = new int[] {0, 1};
                } else if (a == 8) {
                    frames = new int[] {4};
                } else if (a == 9) {
                    frames = new int[] {10, 1};
                } else if (a == 17 || a == 18 || a == 27) {
                    frames = new int[] {9, 9, 0, 0};
                } else if (a >= 19 && a <= 26) {
                    frames = a % 2 == 0 ? rightSwing : leftSwing;
                }
                sh.anims.add(frames);
            }
            // Only index 0 is transparent in the player sheets.
            write(view == 0 ? "playerfront.bin" : "playerback.bin", sh.write(palettes, new int[] {0}));
        }

        // Ball: anim 0 shadow (half transparent), anim 1 ball.
        Sheet ball = new Sheet(6, 6, -3, -3);
        byte[] f = ball.frame();
        // Frame 0 is the shadow, drawn in index 1, which the alpha table below makes partly
        // transparent.
        ball.rect(f, 1, 2, 4, 3, 1);
        ball.rect(f, 0, 3, 6, 1, 1);
        // Frames 1 and 2 are the ball; the highlight moves one pixel down and right between them.
        for (int i = 0; i < 2; i++) {
            f = ball.frame();
            ball.rect(f, 1, 0, 4, 6, 2);
            ball.rect(f, 0, 1, 6, 4, 2);
            ball.rect(f, 2 + i, 1 + i, 1, 1, 3);
        }
        ball.anims.add(new int[] {0});
        ball.anims.add(new int[] {1, 2});
        write("pelota.bin", ball.write(new int[][] {{0xFF00FF, 0x000000, 0xE8F020, 0xFFFFFF}}, new int[] {0, 110}));

        // Umpire on a chair and line judges: 1 outline, 2 skin, 3 blazer, 4 trousers, 5 chair, 6 cap.
        Sheet ref = new Sheet(16, 32, -8, 3);
        for (int i = 0; i < 2; i++) {
            f = ref.frame();
            ref.rect(f, 3, 12, 10, 2, 5);
            ref.rect(f, 3, 14, 2, 18, 5);
            ref.rect(f, 11, 14, 2, 18, 5);
            ref.rect(f, 3, 22, 10, 2, 5);
            ref.rect(f, 6, 0, 5, 5, 2);
            ref.rect(f, 6, 0, 5, 2, 6);
            ref.rect(f, 5, 5, 7, 7, 3);
            ref.rect(f, 5, 12, 7, 3, 4);
            // The umpire's arm at the side is 5 px tall from row 6 in frame 0 and 6 px tall from
            // row 0 in frame 1.
            ref.rect(f, 12, i == 0 ? 6 : 0, 2, i == 0 ? 5 : 6, 2);
        }
        for (int i = 0; i < 2; i++) {
            f = ref.frame();
            // In the judge frames the head drops one row and the arms shorten by one from frame 2
            // to frame 3.
            ref.rect(f, 5, i, 5, 4, 2);
            ref.rect(f, 5, i, 5, 2, 6);
            ref.rect(f, 4, 4, 7, 5, 3);
            ref.rect(f, 2, 4, 2, 5 - i, 3);
            ref.rect(f, 11, 4, 2, 5 - i, 3);
            ref.rect(f, 4, 9, 7, 4, 4);
            ref.rect(f, 4, 13, 7, 1, 1);
        }
        ref.anims.add(new int[] {0});
        // Animation 1 shows each umpire frame twice, so the arm alternates every two steps.
        ref.anims.add(new int[] {0, 0, 1, 1});
        ref.anims.add(new int[] {2});
        ref.anims.add(new int[] {2, 3});
        write("arbitros.bin", ref.write(new int[][] {{0xFF00FF, 0x202020, 0xF0C090, 0x1A2A5A, 0x505050, 0x2E6E3E, 0xF0F0F0}}, new int[] {0}));

        // Ball machine: 1 outline, 2 body, 3 wheels, 4 tube, 5 light on, 6 light off, 7 ball.
        Sheet machine = new Sheet(20, 18, -10, -18);
        for (int i = 0; i < 2; i++) {
            f = machine.frame();
            machine.rect(f, 2, 6, 16, 8, 1);
            machine.rect(f, 3, 7, 14, 6, 2);
            machine.rect(f, 8, 0, 4, 7, 4);
            machine.rect(f, 9, 1, 2, 2, 7);
            machine.rect(f, 3, 14, 4, 4, 3);
            machine.rect(f, 13, 14, 4, 4, 3);
            // The two frames differ only in the light's index, 5 or 6, so the 0, 0, 1, 1 animation
            // blinks it.
            machine.rect(f, 5, 9, 2, 2, i == 0 ? 5 : 6);
        }
        machine.anims.add(new int[] {0, 0, 1, 1});
        write("lanzapelotas.bin", machine.write(new int[][] {{0xFF00FF, 0x202020, 0x3060C0, 0x101010, 0xA0A0A0, 0xFF3030, 0x602020, 0xE8F020}}, new int[] {0}));
    }

    /** A player figure of blocks in a 20 x 36 frame; the front view is mirrored. */
    static void player(Sheet sh, byte[] f, int pose, boolean front) {
        // In poses 1 and 10 head and body move down one row, and the legs shorten by one so the
        // feet stay at row 31.
        int low = pose == 1 || pose == 10 ? 1 : 0;
        sh.rect(f, 7, 1 + low, 6, 6, 6);
        if (front) {
            // The front view covers the lower part of the hair block with skin; the back view
            // keeps only hair.
            sh.rect(f, 7, 3 + low, 6, 4, 2);
        }
        sh.rect(f, 6, 7 + low, 8, 10, 3);
        sh.rect(f, 6, 17 + low, 8, 5, 4);
        int legL = 0, legR = 0;
        if (pose == 2) {
            legL = -1;
            legR = 1;
        } else if (pose == 3) {
            legL = 1;
            legR = -1;
        } else if (pose == 10) {
            legL = -2;
            legR = 2;
        }
        // Legs run from row 22 + low for 9 - low rows, so they always end at row 30, just above
        // the shoes.
        sh.rect(f, 7 + legL, 22 + low, 2, 9 - low, 2);
        sh.rect(f, 11 + legR, 22 + low, 2, 9 - low, 2);
        sh.rect(f, 6 + legL, 31, 3, 2, 7);
        sh.rect(f, 11 + legR, 31, 3, 2, 7);
        // Free arm, racket arm and racket head per pose.
        if (pose == 9) {
            sh.rect(f, 4, 0, 2, 8, 2);
        } else if (pose == 4) {
            sh.rect(f, 4, 1, 2, 7, 2);
        } else {
            sh.rect(f, 4, 8 + low, 2, 7, 2);
        }
        // One row per pose, so pose must be 0 to 10: handle x, y, width and height, then the
        // racket head's top-left corner.
        int[] racket = new int[][] {
            {14, 8, 2, 7, 14, 16},
            {14, 9, 2, 7, 14, 17},
            {14, 8, 2, 7, 14, 16},
            {14, 8, 2, 7, 14, 16},
            {14, 3, 2, 5, 14, 0},
            {13, 0, 2, 8, 7, 0},
            {14, 9, 4, 2, 15, 4},
            {10, 12, 5, 2, 7, 14},
            {1, 10, 14, 2, 0, 4},
            {14, 0, 2, 8, 14, 0},
            {12, 12, 4, 2, 10, 14},
        }[pose];
        sh.rect(f, racket[0], racket[1], racket[2], racket[3], 2);
        // The 5 x 6 head is filled with outline colour, then a 3 x 4 racket-colour block one pixel
        // in leaves a one-pixel rim.
        sh.rect(f, racket[4], racket[5], 5, 6, 1);
        sh.rect(f, racket[4] + 1, racket[5] + 1, 3, 4, 5);
        if (front) {
            // Each row is mirrored in place by swapping x with w - 1 - x; with w = 20 there is no
            // middle column to skip.
            for (int y = 0; y < sh.h; y++) {
                for (int x = 0; x < sh.w / 2; x++) {
                    byte t = f[y * sh.w + x];
                    f[y * sh.w + x] = f[y * sh.w + sh.w - 1 - x];
                    f[y * sh.w + sh.w - 1 - x] = t;
                }
            }
        }
    }

    // ---------- sounds ----------

    static void sounds() throws Exception {
        // Menu tune: a short square-lead melody, 120 bpm, 4 ticks a beat.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        // Program 80 is the first synth lead (square) in General MIDI's zero-based numbering.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 80, 0), 0));
        int[] notes = {72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84, 83, 79, 74, 72};
        for (int i = 0; i < notes.length; i++) {
            // Every fourth note lasts 4 ticks, the rest 2, so a group of four takes 2 + 2 + 2 + 4
            // = 10 ticks.
            int len = i % 4 == 3 ? 4 : 2;
            // Groups start every 10 ticks, so notes follow back to back: note 5 starts at 10 + 2 =
            // 12, and note 3 ends at tick 10 as note 4 begins.
            int at = (i / 4) * 10 + (i % 4) * 2;
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), at));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), at + len));
        }
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        // Type 0 MIDI file, which holds this single track.
        MidiSystem.write(seq, 0, midi);
        write("nadal.mid", midi.toByteArray());

        // Short PCM clips, 8 kHz 8-bit mono: applause (noise bursts), a hit (decaying thump),
        // the out call (two falling tones).
        java.util.Random r = new java.util.Random(1);
        // 4800 samples is 0.6 s at 8000 samples per second.
        byte[] clap = new byte[4800];
        for (int i = 0; i < clap.length; i++) {
            // A burst every 400 samples (50 ms) decays with a 60-sample time constant, while the
            // whole clip fades linearly to silence.
            double env = Math.exp(-(i % 400) / 60.0) * (1 - i / (double) clap.length);
            // 8-bit WAV samples are unsigned around 128; the noise spans -100 to 99, so values
            // stay within 28 to 227 before the byte cast.
            clap[i] = (byte) (128 + (r.nextInt(200) - 100) * env);
        }
        write("aplausos.wav", wav(clap));
        // 640 samples is 80 ms: a 180 Hz sine of amplitude 70 plus noise of up to 30 either way,
        // all decaying.
        byte[] hit = new byte[640];
        for (int i = 0; i < hit.length; i++) {
            double env = Math.exp(-i / 90.0);
            hit[i] = (byte) (128 + env * (70 * Math.sin(i * 2 * Math.PI * 180 / 8000) + r.nextInt(60) - 30));
        }
        write("golpe2.wav", wav(hit));
        // 2800 samples is 0.35 s: 880 Hz for the first 1400 samples, then 660 Hz.
        byte[] out = new byte[2800];
        for (int i = 0; i < out.length; i++) {
            int hz = i < 1400 ? 880 : 660;
            // i * hz * 2 / 8000 counts half periods; even ones are +40 and odd ones -40, giving a
            // square wave.
            out[i] = (byte) (128 + ((i * hz * 2 / 8000) % 2 == 0 ? 40 : -40));
        }
        write("out.wav", wav(out));
    }

    /**
     * Builds a 44-byte RIFF header in front of the samples; DataOutputStream is big-endian, so
     * each number is byte-reversed to get WAV's little-endian order.
     */
    static byte[] wav(byte[] pcm) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        out.writeInt(Integer.reverseBytes(36 + pcm.length));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // The byte rate equals the sample rate because each frame is one channel of one byte, so
        // the block align below is also 1.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(pcm.length));
        out.write(pcm);
        return bytes.toByteArray();
    }
}
