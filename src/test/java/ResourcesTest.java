/*
 * Checks the shipped resources against what the game reads. It scans the main sources for quoted
 * image, table and MIDI paths and opens each one, then opens paths the code builds from parts.
 * Sprite tables are parsed as a little-endian frame count followed by eight-byte records, and each
 * frame's edges are checked against its PNG sheet's size. The text bundle is parsed from nested
 * unsigned-byte counts and lengths, and its group sizes and alphabet are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every resource the code loads is shipped, and each sprite table holds the frames the code
 * indexes, inside its sheet.
 */
public class ResourcesTest {
    static final String IMG = "/images/data/image/";

    /**
     * The path is the assertion message, so a missing resource fails the test by name.
     */
    static InputStream open(String path) {
        InputStream in = ResourcesTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        return in;
    }

    static byte[] bytes(String path) throws Exception {
        InputStream in = open(path);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte type,
     * so the next two big-endian ints are the width and height.
     */
    static int[] size(String png) throws Exception {
        DataInputStream in = new DataInputStream(open(png));
        in.skipBytes(16);
        return new int[] {in.readInt(), in.readInt()};
    }

    /** Checks a table has at least n frames, each inside the sheet of the same name. */
    static void table(String base, int n) throws Exception {
        byte[] b = bytes(base + ".bin");
        // Little-endian 16-bit count: bytes 0x1C, 0x00 give 28.
        int count = b[0] & 255 | (b[1] & 255) << 8;
        // The file must also be long enough for every record, so 28 frames need at least 2 + 8 ×
        // 28 = 226 bytes.
        assertTrue(base, count >= n && b.length >= 2 + 8 * count);
        int[] sheet = size(base + ".png");
        for (int i = 0; i < count; i++) {
            // Frame 1 starts at offset 10, so its right edge is read from bytes 14 and 15 and its
            // bottom edge from bytes 16 and 17; the first four bytes of each record are not
            // checked.
            int at = 2 + 8 * i;
            int right = b[at + 4] & 255 | (b[at + 5] & 255) << 8;
            int bottom = b[at + 6] & 255 | (b[at + 7] & 255) << 8;
            // An edge equal to the sheet's width or height still passes.
            assertTrue(base + " frame " + i, right <= sheet[0] && bottom <= sheet[1]);
        }
    }

    @Test
    public void everyNamedResourceIsShipped() throws Exception {
        // Group 1 is the quoted path, without the quotes.
        Pattern literal = Pattern.compile("\"(/images/[^\"]+\\.(png|bin|mid))\"");
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> files = Files.list(Paths.get("src/main/java"))) {
            // Files.list is not recursive, so only files directly in src/main/java are scanned,
            // minus the two excluded ones.
            files.filter(f -> !f.endsWith("RoadView.java") && !f.endsWith("ObstacleTrack.java")).forEach(sources::add);
        }
        int found = 0;
        for (Path source : sources) {
            Matcher m = literal.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
            while (m.find()) {
                open(m.group(1)).close();
                found++;
            }
        }
        // Each match counts, repeats included; the floor fails the test if the scan finds almost
        // nothing instead of passing vacuously.
        assertTrue(found > 80);
        for (String song : new String[] {"ks", "pogonya", "masta"}) {
            // A standard MIDI file begins with the ASCII header "MThd".
            byte[] midi = bytes("/images/data/" + song + ".mid");
            assertEquals("MThd", new String(midi, 0, 4, StandardCharsets.US_ASCII));
        }
        // These paths are assembled at runtime, so the literal scan above cannot see them.
        for (int i = 1; i <= 3; i++) {
            open(IMG + "common/objects/dom/" + i + ".png").close();
        }
        for (String back : new String[] {"road4/back", "road2/back", "road3/back", "road1/mgy", "road1/les", "road1/gorod", "road1/gorodles", "road1/lesgorod"}) {
            open(IMG + back + ".png").close();
        }
        for (int car = 0; car < 4; car++) {
            open(IMG + "cars/player/car" + car + ".png").close();
            open(IMG + "cars/player/car" + car + "stop.png").close();
        }
    }

    @Test
    public void spriteTablesHoldTheFramesTheRaceReads() throws Exception {
        table(IMG + "road2/4", 28);
        table(IMG + "road1/3", 28);
        for (String side : new String[] {"gazon1", "gazon2", "trotuar2"}) {
            table(IMG + "common/trotuari/" + side, 14);
        }
        table(IMG + "common/trotuari/trotuar", 13);
        table(IMG + "common/trotuari/trotuar3", 13);
        table(IMG + "road1/smotrovaya", 14);
        for (String car : new String[] {"car0", "car1", "car2", "car3", "gazel", "bus", "car1", "car2"}) {
            table(IMG + "cars/backview/" + car, 15);
        }
        for (String car : new String[] {"bus", "audi", "car9", "gazel"}) {
            table(IMG + "cars/frontview/" + car, 4);
        }
        String[] objects = {"stolbi/2", "trees/2", "trees/elki", "zabor/zabor", "stolbi/1", "ogragdenie/ogragdenie", "trees/1"};
        // rows[i] is the minimum frame count for objects[i].
        int[] rows = {5, 4, 6, 5, 12, 5, 5};
        for (int i = 0; i < objects.length; i++) {
            table(IMG + "common/objects/" + objects[i], rows[i]);
        }
        table(IMG + "common/finish2/finish", 4);
    }

    @Test
    public void textsHaveTheShapesTheMenuReads() throws Exception {
        DataInputStream in = new DataInputStream(open("/images/texts.bin"));
        // Layout: group count, then per group a line count, then per line a byte length and that
        // many UTF-8 bytes.
        String[][] texts = new String[in.readUnsignedByte()][];
        for (int g = 0; g < texts.length; g++) {
            texts[g] = new String[in.readUnsignedByte()];
            for (int l = 0; l < texts[g].length; l++) {
                byte[] line = new byte[in.readUnsignedByte()];
                in.readFully(line);
                texts[g][l] = new String(line, StandardCharsets.UTF_8);
            }
        }
        assertEquals(32, texts.length);
        assertEquals(3, texts[1].length);
        assertEquals(19, texts[14].length);
        assertEquals(12, texts[19].length);
        assertTrue(texts[30].length >= 10 && texts[31].length >= 3);
        for (int g = 5; g <= 8; g++) {
            // Group 4 must have at least as many lines as each of groups 5 to 8.
            assertTrue(texts[4].length >= texts[g].length);
        }
        for (String row : texts[13]) {
            assertEquals(texts[13][0].length(), row.length());
        }
        // Groups 27 and 28 hold the 33-letter upper- and lower-case alphabets.
        String upper = String.join("", texts[27]);
        assertEquals(33, upper.length());
        assertEquals(upper.toLowerCase(), String.join("", texts[28]));
        for (String[] group : texts) {
            for (String line : group) {
                for (char c : line.toCharArray()) {
                    // Each character, upper-cased, must be in that alphabet or be a digit, a space
                    // or one of the listed punctuation marks.
                    assertTrue(line, upper.indexOf(Character.toUpperCase(c)) >= 0 || "0123456789!:,\\/-?#._$* ".indexOf(c) >= 0);
                }
            }
        }
    }
}
