/*
 * Builds everything lazily from the index: readIndex parses it once and fills the language list,
 * the resource-to-file map, the per-pack id lists and each image's group and geometry. Raw
 * resources are cached by id until released. Images are created per group by loadGroup and dropped
 * by unloadGroup, and group 0 also carries the string table of the current language. getString and
 * the drawing calls only read what is loaded, returning "" or drawing nothing otherwise, so a
 * group must be loaded before its images or strings appear.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's resources, read from the JAR: /res/index.txt lists the languages, the raw
 * resources of each pack (sounds, world data) and the images with their groups; the strings of a
 * language are in /res/strings-LL.txt. The art is missing, so every image is a blank placeholder
 * of its listed size and colour, made when its group loads. Three threads call this class, so
 * every entry point is synchronized.
 */
public final class GfxAssets {

    /**
     * Index entries must use image ids 0 to 445; a larger id overruns the arrays sized here.
     */
    private static final int IMAGE_COUNT = 446;

    private static Vector languages;
    private static Hashtable resourceFiles;
    private static Hashtable packIds;
    /**
     * Group of each image id; -1 marks an id that no img line lists.
     */
    private static int[] imageGroup;
    /**
     * Per image: width, height, anchor x, anchor y and the ARGB fill colour.
     */
    private static int[][] imageInfo;
    private static Image[] images = new Image[IMAGE_COUNT];
    private static Hashtable resources = new Hashtable();
    /**
     * Index into languages, used the next time the string table is read.
     */
    private static int language = 0;
    private static String[] strings = null;

    public static synchronized void openPack(int pack) {
        readIndex();
    }

    // Loading goes on from the files, so closing a pack has nothing to release.
    public static synchronized void closePack(int pack) {
    }

    public static synchronized short[] getResourceIds(int pack) {
        readIndex();
        Vector ids = (Vector) packIds.get(new Integer(pack));
        // A pack with no res lines gives an empty array.
        short[] result = new short[ids == null ? 0 : ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Short) ids.elementAt(i)).shortValue();
        }
        return result;
    }

    public static synchronized void loadResource(int id) {
        Integer key = new Integer(id);
        // A loaded id stays cached, so loading it again does not reread the file.
        if (resources.get(key) == null) {
            readIndex();
            resources.put(key, readFile((String) resourceFiles.get(key)));
        }
    }

    public static synchronized Object getResource(int id) {
        loadResource(id);
        return resources.get(new Integer(id));
    }

    public static synchronized void releaseResource(int id) {
        resources.remove(new Integer(id));
    }

    public static synchronized void loadGroup(int group) {
        readIndex();
        // Strings are read only when none are loaded, so switching language needs unloadGroup(0)
        // before loadGroup(0).
        if (group == 0 && strings == null) {
            strings = readStrings(language);
        }
        for (int id = 0; id < IMAGE_COUNT; id++) {
            // Images already created are kept, so loading a group twice builds nothing new.
            if (imageGroup[id] == group && images[id] == null) {
                int[] info = imageInfo[id];
                // One int per pixel, all set to the fill: a 16 x 8 image gets 128 entries. A fill
                // of 0 has alpha 0, so with processAlpha true the image is fully transparent.
                int[] argb = new int[info[0] * info[1]];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = info[4];
                }
                images[id] = Image.createRGBImage(argb, info[0], info[1], true);
            }
        }
    }

    public static synchronized void unloadGroup(int group) {
        readIndex();
        if (group == 0) {
            strings = null;
        }
        for (int id = 0; id < IMAGE_COUNT; id++) {
            if (imageGroup[id] == group) {
                images[id] = null;
            }
        }
    }

    public static synchronized String[] getLanguages() {
        readIndex();
        // Copies into a new array, so callers cannot change the Vector.
        String[] names = new String[languages.size()];
        languages.copyInto(names);
        return names;
    }

    // Takes effect at the next loadGroup(0).
    public static synchronized void setLanguage(int index) {
        // No range check here; an index outside languages fails later in readStrings.
        language = index;
    }

    public static synchronized String getString(int id) {
        // Before group 0 is loaded, and for unknown or gap ids, the result is "".
        if (strings == null || id < 0 || id >= strings.length || strings[id] == null) {
            return "";
        }
        return strings[id];
    }

    /**
     * Replaces %0 to %9 with the arguments of the same index.
     */
    public static synchronized String formatString(int id, String[] args) {
        String text = getString(id);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The character after '%' minus '0'; only 0 to 9 counts as a placeholder. With text
            // "%1 of %0" and args {"3", "5"} the result is "5 of 3". A '%' at the end or before a
            // non-digit is copied as it is.
            int arg = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
            if (c == '%' && arg >= 0 && arg <= 9) {
                // A missing or null argument drops the placeholder without output.
                if (arg < args.length && args[arg] != null) {
                    out.append(args[arg]);
                }
                // Skips the digit just consumed.
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Draws image id with its anchor at (x, y). An id of -1, or an image whose group is not
     * loaded, draws nothing.
     */
    public static synchronized void drawSprite(int x, int y, int id, Graphics g) {
        // The anchor is subtracted, so an image with anchor (8, 4) drawn at (20, 20) has its
        // top-left at (12, 16).
        if (id < 0 || images[id] == null) {
            return;
        }
        g.drawImage(images[id], x - imageInfo[id][2], y - imageInfo[id][3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * field 2 = width, 3 = height, 4 = anchor x, 5 = anchor y; readable without the group.
     */
    public static synchronized int getSpriteSize(int id, int field) {
        readIndex();
        // Fields 2 to 5 map to imageInfo entries 0 to 3, so getSpriteSize(id, 3) returns the
        // height; the fill colour is not reachable.
        if (id < 0 || field < 2 || field > 5) {
            return 0;
        }
        return imageInfo[id][field - 2];
    }

    // The image of a map value is the image of the same id, drawn from its top-left corner.
    public static synchronized void drawTile(int x, int y, int tile, Graphics g) {
        // Unlike drawSprite there is no anchor and no test for a negative value.
        if (images[tile] != null) {
            g.drawImage(images[tile], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void readIndex() {
        // A non-null imageInfo marks the index as read.
        if (imageInfo != null) {
            return;
        }
        languages = new Vector();
        resourceFiles = new Hashtable();
        packIds = new Hashtable();
        imageGroup = new int[IMAGE_COUNT];
        imageInfo = new int[IMAGE_COUNT][5];
        for (int id = 0; id < IMAGE_COUNT; id++) {
            imageGroup[id] = -1;
        }
        Vector lines = readLines("/res/index.txt");
        for (int n = 0; n < lines.size(); n++) {
            String[] f = fields((String) lines.elementAt(n));
            // Line forms: "lang name" and "res id pack file"; img lines are described below.
            if (f[0].equals("lang")) {
                languages.addElement(f[1]);
            } else if (f[0].equals("res")) {
                // f[1] is the resource id, f[2] its pack, f[3] its file path. An id listed twice
                // keeps the last path.
                Integer pack = new Integer(Integer.parseInt(f[2]));
                if (packIds.get(pack) == null) {
                    packIds.put(pack, new Vector());
                }
                ((Vector) packIds.get(pack)).addElement(new Short(Short.parseShort(f[1])));
                resourceFiles.put(new Integer(Integer.parseInt(f[1])), f[3]);
            } else if (f[0].equals("img")) {
                // img first[-last] group width height anchorX anchorY [argb]
                int dash = f[1].indexOf('-');
                // A range such as "12-15" gives ids 12 to 15 the same group, size, anchor and
                // fill.
                int first = Integer.parseInt(dash < 0 ? f[1] : f[1].substring(0, dash));
                int last = dash < 0 ? first : Integer.parseInt(f[1].substring(dash + 1));
                for (int id = first; id <= last; id++) {
                    imageGroup[id] = Integer.parseInt(f[2]);
                    for (int k = 0; k < 4; k++) {
                        imageInfo[id][k] = Integer.parseInt(f[3 + k]);
                    }
                    // Parsed as a long because a fill such as FF000000 is above the int range; the
                    // cast keeps the bits, giving an opaque colour. A missing fill gives 0.
                    imageInfo[id][4] = f.length > 7 ? (int) Long.parseLong(f[7], 16) : 0;
                }
            }
        }
    }

    // Lines of the form "id text"; "\n" in the text is a line break.
    private static String[] readStrings(int index) {
        String name = (String) languages.elementAt(index);
        // The text after the first ';' names the file: "English;en" reads /res/strings-en.txt.
        // Without ';', indexOf gives -1 and the whole name is used.
        Vector lines = readLines("/res/strings-" + name.substring(name.indexOf(';') + 1) + ".txt");
        String[] result = new String[0];
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // The table grows to the highest id seen; ids with no line stay null and read as "".
            if (id >= result.length) {
                String[] grown = new String[id + 1];
                System.arraycopy(result, 0, grown, 0, result.length);
                result = grown;
            }
            StringBuffer text = new StringBuffer(space < 0 ? "" : line.substring(space + 1));
            // The bound is recomputed each pass, since each replacement shortens the text by one
            // character.
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                    text.delete(i, i + 2);
                    text.insert(i, '\n');
                }
            }
            result[id] = text.toString();
        }
        return result;
    }

    // The non-empty lines of a UTF-8 text file that don't start with '#'.
    private static Vector readLines(String path) {
        String text;
        try {
            // readFile throws when the file is absent, so a missing index or string file stops
            // loading with a RuntimeException.
            text = new String(readFile(path), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also removes the '\r' that CRLF files leave before each '\n'.
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    private static String[] fields(String line) {
        Vector parts = new Vector();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            // Runs of spaces yield no empty fields.
            if (end > start) {
                parts.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static byte[] readFile(String path) {
        try {
            InputStream in = GfxAssets.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // A missing resource, where the stream is null, fails here too, with the path in the
            // message.
            throw new RuntimeException("cannot read " + path + ": " + e);
        }
    }
}
