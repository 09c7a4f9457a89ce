/*
 * Stand-in for the media engine inside native-lib (libnative-lib.so), the maker's native code behind
 * com.garrolix.media.cu. stubs/native-lib/native-lib.c forwards each native of cu to a static method
 * here, which hands the work to Debian's ffmpeg and ffprobe:
 *   cu.a   -> probe    ffprobe, turned into the JSON that MediaInfo parses (null if it can't be probed)
 *   cu.ex  -> execute  decrypts the script and runs "ffmpeg -hide_banner -nostdin <script>"
 *   cu.pl  -> play     a renderer that draws nothing: reports length and position in real time
 *   cu.fsuev / cu.fsued -> event / eventValue   pause, mute, quit, seek and volume of the playback
 *   cu.fi  -> fonts    font names of a font file (java.awt.Font) and whether it has the test chars
 *   cu.d   -> encoders ffmpeg's encoder names, comma-separated
 * Scripts are ffmpeg arguments encrypted with CryptoUtils (the Bunker scheme); arguments are split
 * at spaces outside double quotes, so quoted paths keep their spaces.
 * The static methods can be called directly, without the library.
 */
package com.garrolix.media.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.listeners.OnPlayerCallback;
import com.garrolix.media.listeners.OnProcessingListener;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Engine {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern NUMBERED = Pattern.compile("%0?\\d*d");
    private static final AtomicLong TASKS = new AtomicLong();

    // Playback state, one playback at a time (there is one player surface). session is the id of
    // the current playback, 0 when none runs; a new playback takes over from the previous one.
    private static final Object LOCK = new Object();
    private static long sessions = 0;
    private static long session = 0;
    private static boolean paused = false;
    private static boolean muted = false;
    private static boolean quit = false;
    private static double position = 0;
    private static double length = -1;
    private static double volume = 1;

    // ---------------------------------------------------------------- cu.d

    public static String encoders() {
        String out = run("ffmpeg", "-hide_banner", "-encoders");
        if (out == null) {
            return "";
        }
        List<String> names = new ArrayList<>();
        boolean table = false;
        for (String line : out.split("\n")) {
            if (line.trim().startsWith("------")) {
                table = true;
            } else if (table && !line.trim().isEmpty()) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 1) {
                    names.add(cols[1]);
                }
            }
        }
        return String.join(",", names);
    }

    // ---------------------------------------------------------------- cu.a

    public static String probe(String path) {
        JSONObject p = ffprobe(path, null);
        if (p == null) {
            return null;
        }
        JSONObject format = p.getJSONObject("format");
        JSONArray streams = p.getJSONArray("streams");
        double duration = format != null ? parseDouble(format.getString("duration"), -1) : -1;

        double streamDuration = -1;
        JSONArray videos = new JSONArray();
        JSONArray audios = new JSONArray();
        if (streams != null) {
            for (int i = 0; i < streams.size(); i++) {
                JSONObject s = streams.getJSONObject(i);
                streamDuration = Math.max(streamDuration, parseDouble(s.getString("duration"), -1));
                String type = s.getString("codec_type");
                JSONObject disposition = s.getJSONObject("disposition");
                if ("video".equals(type) && (disposition == null || disposition.getIntValue("attached_pic") == 0)) {
                    JSONObject v = new JSONObject(true);
                    v.put("videoCodec", s.getString("codec_name"));
                    v.put("width", s.getIntValue("width"));
                    v.put("height", s.getIntValue("height"));
                    v.put("videoBitrate", (int) parseDouble(s.getString("bit_rate"), 0));
                    double fps = parseRate(s.getString("avg_frame_rate"));
                    v.put("videoFramerate", fps > 0 ? fps : parseRate(s.getString("r_frame_rate")));
                    v.put("streamIndex", s.getIntValue("index"));
                    videos.add(v);
                } else if ("audio".equals(type)) {
                    JSONObject a = new JSONObject(true);
                    a.put("audioCodec", s.getString("codec_name"));
                    a.put("audioBitrate", (int) parseDouble(s.getString("bit_rate"), 0));
                    a.put("audioSamplerate", (int) parseDouble(s.getString("sample_rate"), 0));
                    a.put("channelLayout", s.getIntValue("channels"));
                    a.put("channelLayoutName", s.getString("channel_layout"));
                    a.put("streamIndex", s.getIntValue("index"));
                    audios.add(a);
                }
            }
        }

        JSONObject info = new JSONObject(true);
        info.put("filePath", path);
        // without a container duration, the longest stream's
        info.put("durationSecond", Math.max(duration >= 0 ? duration : streamDuration, 0));
        info.put("videos", videos);
        info.put("audios", audios);
        return info.toJSONString();
    }

    // ---------------------------------------------------------------- cu.ex

    public static boolean execute(String encScript, String ticket, OnProcessingListener l) {
        String id = String.valueOf(TASKS.incrementAndGet());
        List<String> args = splitArgs(CryptoUtils.decryptString(encScript));
        l.onProcessBegin(id);

        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-hide_banner");
        cmd.add("-nostdin");
        cmd.addAll(args);
        Process process;
        try {
            process = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            l.onProcessEnd(id, false, e.getMessage());
            return false;
        }

        ErrorReader reader = new ErrorReader(process.getErrorStream());
        reader.start();
        boolean stopped = false;
        double reported = -1;
        try {
            while (true) {
                boolean exited = process.waitFor(100, TimeUnit.MILLISECONDS);
                double done = reader.time;
                if (done > reported) {
                    reported = done;
                    l.onProcessUpdated(id, done);
                }
                if (exited) {
                    break;
                }
                if (l.wantToStop(id)) {
                    stopped = true;
                    process.destroy();
                    process.waitFor();
                    break;
                }
            }
            reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            stopped = true;
        }

        String message = null;
        boolean ok = false;
        if (stopped) {
            message = "stopped";
        } else if (process.exitValue() != 0) {
            message = reader.lastLines();
        } else if (args.isEmpty() || !outputExists(args.get(args.size() - 1))) {
            message = "no output file";
        } else {
            ok = true;
        }
        l.onProcessEnd(id, ok, message);
        return ok;
    }

    private static boolean outputExists(String output) {
        Matcher m = NUMBERED.matcher(output);
        if (m.find()) {
            // An image sequence: ffmpeg numbers from 1 unless told otherwise.
            return new File(String.format(Locale.ROOT, output, 1)).exists()
                    || new File(String.format(Locale.ROOT, output, 0)).exists();
        }
        return new File(output).exists();
    }

    /**
     * Reads ffmpeg's stderr (progress lines end in \r), keeping the last time= value in seconds and
     * the last lines for an error message.
     */
    private static class ErrorReader extends Thread {
        private final InputStream in;
        private final Deque<String> lines = new ArrayDeque<>();
        volatile double time = -1;

        ErrorReader(InputStream in) {
            this.in = in;
            setDaemon(true);
        }

        @Override
        public void run() {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                int c;
                while ((c = in.read()) != -1) {
                    if (c == '\r' || c == '\n') {
                        take(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    } else {
                        line.write(c);
                    }
                }
                take(line.toString(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the process was destroyed
            }
        }

        private void take(String s) {
            if (s.trim().isEmpty()) {
                return;
            }
            Matcher m = TIME.matcher(s);
            if (m.find()) {
                time = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                        + Double.parseDouble(m.group(3));
                return;
            }
            synchronized (lines) {
                lines.addLast(s.trim());
                if (lines.size() > 5) {
                    lines.removeFirst();
                }
            }
        }

        String lastLines() {
            synchronized (lines) {
                return String.join("\n", lines);
            }
        }
    }

    // ---------------------------------------------------------------- cu.pl, cu.fsuev, cu.fsued

    /**
     * Plays the script's inputs without drawing: onAllTime(length) first (-1 when unknown), then
     * onCurrentTime(position) about every 100 ms, the position advancing in real time unless paused.
     * Returns true when the playback reaches its end or is quit (event 14) or taken over by another
     * playback; false when the script has no input or an input can't be opened.
     */
    public static boolean play(String encScript, OnPlayerCallback l) {
        List<String> args = splitArgs(CryptoUtils.decryptString(encScript));
        Double total = playLength(args);
        if (total == null) {
            return false;
        }

        long me;
        synchronized (LOCK) {
            me = ++sessions;
            session = me;
            paused = false;
            muted = false;
            quit = false;
            position = 0;
            length = total;
            volume = 1;
        }
        l.onAllTime(total);

        long last = System.nanoTime();
        while (true) {
            double now;
            boolean end = false;
            synchronized (LOCK) {
                if (session != me) {
                    return true;
                }
                if (quit) {
                    session = 0;
                    return true;
                }
                long t = System.nanoTime();
                if (!paused) {
                    position += (t - last) / 1e9;
                }
                last = t;
                if (length >= 0 && position >= length) {
                    position = length;
                    end = true;
                    session = 0;
                }
                now = position;
            }
            l.onCurrentTime(now);
            if (end) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                synchronized (LOCK) {
                    if (session == me) {
                        session = 0;
                    }
                }
                return true;
            }
        }
    }

    /**
     * 1 toggles pause, 2 toggles mute, 14 quits. Returns the new state (1 or 0); ignored without a
     * playback.
     */
    public static double event(int type) {
        synchronized (LOCK) {
            if (session == 0) {
                return 0;
            }
            switch (type) {
                case 1:
                    paused = !paused;
                    return paused ? 1 : 0;
                case 2:
                    muted = !muted;
                    return muted ? 1 : 0;
                case 14:
                    quit = true;
                    return 1;
                default:
                    return 0;
            }
        }
    }

    /**
     * 12 seeks to value seconds, 16 seeks by value seconds, 17 sets the volume (0..1). Returns the
     * new position or volume; ignored without a playback.
     */
    public static double eventValue(int type, double value) {
        synchronized (LOCK) {
            if (session == 0) {
                return 0;
            }
            switch (type) {
                case 12:
                    position = clampPosition(value);
                    return position;
                case 16:
                    position = clampPosition(position + value);
                    return position;
                case 17:
                    volume = Math.max(0, Math.min(1, value));
                    return volume;
                default:
                    return 0;
            }
        }
    }

    private static double clampPosition(double p) {
        p = Math.max(0, p);
        return length >= 0 ? Math.min(length, p) : p;
    }

    /** Current playback state for checks: {session running 1/0, paused, muted, position, length, volume}. */
    public static double[] state() {
        synchronized (LOCK) {
            return new double[]{session != 0 ? 1 : 0, paused ? 1 : 0, muted ? 1 : 0, position, length, volume};
        }
    }

    /**
     * Length of what the script plays: the longest input after its own -ss/-t/-to, then cut by the
     * output -ss/-t/-to. -1 when no input has a known length. null when there is no input or one
     * can't be opened.
     */
    private static Double playLength(List<String> args) {
        double total = -1;
        boolean hasInput = false;
        double ss = 0;
        double t = -1;
        double to = -1;
        String format = null;
        boolean loop = false;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            String v = i + 1 < args.size() ? args.get(i + 1) : null;
            if (v == null) {
                break;
            }
            switch (a) {
                case "-ss":
                    ss = parseTime(v);
                    break;
                case "-t":
                    t = parseTime(v);
                    break;
                case "-to":
                    to = parseTime(v);
                    break;
                case "-f":
                    format = v;
                    break;
                case "-loop":
                    loop = !"0".equals(v);
                    break;
                case "-stream_loop":
                    loop = !"0".equals(v);
                    break;
                case "-i": {
                    JSONObject p = ffprobe(v, format);
                    if (p == null) {
                        return null;
                    }
                    hasInput = true;
                    JSONObject f = p.getJSONObject("format");
                    // a looped input has no end of its own; -t / -to still end it
                    double d = f != null && !loop ? parseDouble(f.getString("duration"), -1) : -1;
                    if (d >= 0) {
                        d = Math.max(0, d - ss);
                    }
                    if (t >= 0) {
                        d = d >= 0 ? Math.min(d, t) : t;
                    }
                    if (to >= 0) {
                        d = d >= 0 ? Math.min(d, Math.max(0, to - ss)) : Math.max(0, to - ss);
                    }
                    total = Math.max(total, d);
                    ss = 0;
                    t = -1;
                    to = -1;
                    format = null;
                    loop = false;
                    break;
                }
                default:
                    continue;
            }
            i++;
        }
        if (!hasInput) {
            return null;
        }
        // what is left applies to the output
        if (t >= 0) {
            total = total >= 0 ? Math.min(total, t) : t;
        }
        if (to >= 0) {
            total = total >= 0 ? Math.min(total, to) : to;
        }
        if (ss > 0 && total >= 0) {
            total = Math.max(0, total - ss);
        }
        return total;
    }

    // ---------------------------------------------------------------- cu.fi

    /**
     * {"fonts":[{"filePath","fontName","supportTestChars"}]}: one entry per font in the file (a
     * collection holds several); an empty list when the file is not a font. chars holds UTF-16 units.
     */
    public static String fonts(String fontPath, long[] chars) {
        JSONArray fonts = new JSONArray();
        if (fontPath != null && !fontPath.isEmpty()) {
            try {
                for (Font font : Font.createFonts(new File(fontPath))) {
                    JSONObject f = new JSONObject(true);
                    f.put("filePath", fontPath);
                    f.put("fontName", font.getFamily(Locale.ENGLISH));
                    f.put("supportTestChars", canDisplay(font, chars));
                    fonts.add(f);
                }
            } catch (FontFormatException | IOException e) {
                // not a font file: no entries
            }
        }
        JSONObject result = new JSONObject();
        result.put("fonts", fonts);
        return result.toJSONString();
    }

    private static boolean canDisplay(Font font, long[] chars) {
        StringBuilder text = new StringBuilder();
        for (long c : chars) {
            text.append((char) c);
        }
        String s = text.toString();
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
            if (!font.canDisplay(s.codePointAt(i))) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- helpers

    /** Splits at whitespace outside double quotes; the quotes themselves are dropped. */
    public static List<String> splitArgs(String script) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean token = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                token = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (token) {
                    args.add(cur.toString());
                    cur.setLength(0);
                    token = false;
                }
            } else {
                cur.append(c);
                token = true;
            }
        }
        if (token) {
            args.add(cur.toString());
        }
        return args;
    }

    private static JSONObject ffprobe(String input, String format) {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffprobe");
        cmd.add("-v");
        cmd.add("error");
        cmd.add("-print_format");
        cmd.add("json");
        cmd.add("-show_format");
        cmd.add("-show_streams");
        if (format != null) {
            cmd.add("-f");
            cmd.add(format);
        }
        cmd.add(input);
        String out = run(cmd.toArray(new String[0]));
        return out == null ? null : JSON.parseObject(out);
    }

    /** Runs a command; its standard output, or null when it can't run or exits with an error. */
    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            return p.waitFor() == 0 ? new String(out, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static double parseDouble(String s, double otherwise) {
        if (s == null) {
            return otherwise;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** "30000/1001" -> 29.97; 0 when unknown ("0/0"). */
    private static double parseRate(String s) {
        if (s == null) {
            return 0;
        }
        String[] p = s.split("/");
        double n = parseDouble(p[0], 0);
        double d = p.length > 1 ? parseDouble(p[1], 0) : 1;
        return d > 0 ? n / d : 0;
    }

    /** ffmpeg time: [-][HH:]MM:SS[.m] or seconds with an optional s/ms/us suffix. */
    private static double parseTime(String s) {
        s = s.trim();
        if (s.contains(":")) {
            double sec = 0;
            for (String part : s.replace("-", "").split(":")) {
                sec = sec * 60 + parseDouble(part, 0);
            }
            return s.startsWith("-") ? -sec : sec;
        }
        if (s.endsWith("ms")) {
            return parseDouble(s.substring(0, s.length() - 2), 0) / 1000;
        }
        if (s.endsWith("us")) {
            return parseDouble(s.substring(0, s.length() - 2), 0) / 1000000;
        }
        if (s.endsWith("s")) {
            return parseDouble(s.substring(0, s.length() - 1), 0);
        }
        return parseDouble(s, 0);
    }
}
