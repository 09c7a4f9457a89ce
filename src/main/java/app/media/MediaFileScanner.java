/*
 * Collects font entries from directories or single files, with MediaTools.listFonts reading each
 * file against a string of test characters. scanAll merges the caller's paths with fixed system
 * font locations, scans each into one shared list and drops entries already present by equals. It
 * then sorts the fonts that support the test characters to the front. findDefault picks one entry
 * from that result.
 */
package app.media;

import com.garrolix.media.FontInfo;
import com.garrolix.media.MediaTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MediaFileScanner {
    /**
     * These locations are added on every scan, whatever paths the caller supplies.
     */
    private static final Set<String> fontDirs = new HashSet<String>() {{
        add("/system/fonts");
        add("/system/font");
        add("/data//fonts");
    }};

    /**
     * A path may be a single file or a directory. Directories are read one level deep only, and
     * their subdirectories are skipped. Any exception is printed and ends the scan of that path,
     * but the entries added before it are kept.
     */
    private static void scanPath(String path, List<FontInfo> resultList, String testChars) {
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                return;
            }
            if (!dir.isDirectory()) {
                List<FontInfo> results = scanMediaFile(path, testChars);
                if (results != null) {
                    for (FontInfo fi : results) {
                        // The list is shared across all paths, so a font found in two places is
                        // kept once, at its first position. The contains check is a linear scan.
                        if (!resultList.contains(fi)) {
                            resultList.add(fi);
                        }
                    }
                }
                return;
            }

            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) {
                return;
            }
            for (File m : files) {
                if (!m.isDirectory()) {
                    List<FontInfo> results = scanMediaFile(m.getAbsolutePath(), testChars);
                    if (results == null) {
                        continue;
                    }
                    for (FontInfo fi : results) {
                        if (!resultList.contains(fi)) {
                            resultList.add(fi);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<FontInfo> scanMediaFile(String filePath, String testChars) {
        return MediaTools.listFonts(filePath, testChars);
    }

    /**
     * Negating the comparison puts true before false. Collections.sort is stable, so each group
     * keeps its scan order.
     */
    private static int compareByChecked(FontInfo fi1, FontInfo fi2) {
        return -Boolean.compare(fi1.getSupportTestChars(), fi2.getSupportTestChars());
    }

    public static List<FontInfo> scanAll(String[] paths, String testChars) {
        // The TreeSet removes repeated paths and visits them in lexical order, not in the caller's
        // order.
        Set<String> dirs = new TreeSet<>();
        if (paths != null && paths.length > 0) {
            Collections.addAll(dirs, paths);
        }
        dirs.addAll(fontDirs);

        List<FontInfo> ls = new ArrayList<>();
        for (String dir : dirs) {
            scanPath(dir, ls, testChars);
        }

        Collections.sort(ls, (fi1, fi2) -> compareByChecked(fi1, fi2));

        return ls;
    }

    public static FontInfo findDefault(String[] paths, String testChars) {
        List<FontInfo> l = scanAll(paths, testChars);
        FontInfo defaultFontInfo = null;
        // The loop does not stop early, so it keeps the last supporting entry. For [A(true),
        // B(true), C(false)] it returns B. With no supporting entry it returns the first one, and
        // with an empty list it returns null.
        for (FontInfo fontInfo : l) {
            if (fontInfo.getSupportTestChars() == true) {
                defaultFontInfo = fontInfo;
            }
        }
        if (defaultFontInfo == null && l.size() > 0) {
            defaultFontInfo = l.get(0);
        }
        return defaultFontInfo;
    }
}
