/*
 * Part of the backend stand-in (see StubServer): the object store behind the Tencent COS SDK
 * stand-in (/cos/{bucket}/{key}, reached with the temporary credentials of
 * /api/mediatask/file/upload/config), the user's media tasks, text to speech (Debian's espeak-ng)
 * and speech to text (Debian's pocketsphinx with its US English model), and sample media for the
 * online-detect screen (/media/page.html, made with ffmpeg lavfi on first request).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import stubserver.Accounts.Account;
import stubserver.StubServer.Request;

class MediaJobs {

    static final String BUCKET = "vcompress-1250000000";
    static final String REGION = "ap-guangzhou";
    static final int CREDENTIAL_SECONDS = 1800;
    static final int OUTPUT_KEEP_DAYS = 7;

    static final int MAX_CHAR_COUNT = 500;
    static final double SCORE_PER_CHAR = 0.1;
    static final double SCORE_PER_CHAR_ADVANCED = 0.2;
    static final int STT_MAX_MINUTE = 10;
    static final int STT_MAX_BYTES = 50 * 1024 * 1024;
    static final double STT_SCORE_PER_MINUTE = 2;

    /** espeak-ng voices: id, name, espeak voice, pitch, female, child, english, local, advanced. */
    private static final Object[][] VOICES = {
            {1L, "Mandarin (male)", "cmn", 50, false, false, false, false, false},
            {2L, "Mandarin (female)", "cmn+f3", 50, true, false, false, false, false},
            {3L, "English (male)", "en-us", 50, false, false, true, false, false},
            {4L, "English (female)", "en-us+f4", 50, true, false, true, false, false},
            {5L, "English (child)", "en-us+f5", 90, true, true, true, false, false},
            {6L, "Cantonese", "yue", 50, false, false, false, true, false},
            {7L, "English (whisper)", "en-us+whisperf", 50, true, false, true, false, true},
    };

    static class Session {
        long accountId;
        long expire;
    }

    static class Task {
        long id;
        long accountId;
        String action;
        String status;
        String msg;
        int progress;
        long created;
        List<JSONObject> inputs = new ArrayList<>();
        List<JSONObject> outputs = new ArrayList<>();
    }

    private final Accounts accounts;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicLong taskIds = new AtomicLong(0);
    private final AtomicLong fileIds = new AtomicLong(0);
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private File workDir;

    MediaJobs(Accounts accounts) {
        this.accounts = accounts;
    }

    void shutdown() {
        jobs.shutdownNow();
    }

    private synchronized File workDir() throws IOException {
        if (workDir == null) {
            workDir = Files.createTempDirectory("stubserver").toFile();
            workDir.deleteOnExit();
        }
        return workDir;
    }

    JSONObject handle(Request req) {
        String action = req.path.substring("/api/".length());
        switch (action) {
            case "audioextractor/ttscfg":
                return ttsConfig();
            case "audioextractor/sttcfg":
                return sttConfig();
            default:
                break;
        }
        Account acc = accounts.caller(req);
        if (acc == null) {
            return StubServer.fail(Accounts.LOGIN_REQUIRED, "login required");
        }
        switch (action) {
            case "mediatask/file/upload/config":
                return uploadConfig(acc);
            case "mediatask/list":
                return list(acc, req.body.getIntValue("pageIndex"));
            case "mediatask/delete":
                return delete(acc, req.body.getLongValue("taskId"));
            case "audioextractor/tts":
                return tts(acc, req.body);
            case "audioextractor/stt":
                return stt(acc, req.body);
            default:
                return null;
        }
    }

    // ---- COS ----

    /** Temporary keys for the user's own folders: input/{id}/ to write, output/{id}/ to read. */
    private JSONObject uploadConfig(Account acc) {
        long now = System.currentTimeMillis() / 1000;
        String token = hex(24);
        Session s = new Session();
        s.accountId = acc.id;
        s.expire = now + CREDENTIAL_SECONDS;
        sessions.put(token, s);

        JSONObject cred = new JSONObject(new LinkedHashMap<>());
        cred.put("tmpSecretId", "AKID" + hex(12));
        cred.put("tmpSecretKey", hex(16));
        cred.put("sessionToken", token);
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("credentials", cred);
        data.put("startTime", now);
        data.put("expiredTime", s.expire);
        data.put("bucket", BUCKET);
        data.put("region", REGION);
        data.put("inputPath", "input/" + acc.id);
        return StubServer.ok(data);
    }

    byte[] object(String key) {
        return objects.get(key);
    }

    /** PUT or POST stores the body, GET or HEAD returns it; the session token header is required. */
    void handleCos(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getPath().substring("/cos/".length());
        int slash = rest.indexOf('/');
        if (slash <= 0) {
            StubServer.sendText(ex, 404, "no key");
            return;
        }
        String bucket = rest.substring(0, slash);
        String key = rest.substring(slash + 1);
        // Only the x-cos-security-token header is checked in this stub, and the request's
        // Authorization signature is never read. Tencent COS also verifies that signature against
        // the temporary secret key. Here, any client holding a live session token can read or
        // write its own input/ and output/ folders without signing.
        Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("x-cos-security-token")));
        if (!BUCKET.equals(bucket)) {
            // Errors come back in this stub as plain text such as NoSuchBucket, AccessDenied or
            // NoSuchKey. Tencent COS answers with an XML error document that carries the code in
            // its Code element.
            StubServer.sendText(ex, 404, "NoSuchBucket");
            return;
        }
        if (s == null || s.expire < System.currentTimeMillis() / 1000) {
            StubServer.sendText(ex, 403, "AccessDenied");
            return;
        }
        String method = ex.getRequestMethod().toUpperCase();
        // This stub treats POST like PUT and stores the raw request body under the key from the
        // path. Tencent COS's POST Object expects an HTML-form multipart upload.
        if (method.equals("PUT") || method.equals("POST")) {
            if (!key.startsWith("input/" + s.accountId + "/")) {
                StubServer.sendText(ex, 403, "AccessDenied");
                return;
            }
            objects.put(key, StubServer.readAll(ex.getRequestBody()));
            StubServer.sendText(ex, 200, "");
            return;
        }
        if (!key.startsWith("input/" + s.accountId + "/") && !key.startsWith("output/" + s.accountId + "/")) {
            StubServer.sendText(ex, 403, "AccessDenied");
            return;
        }
        byte[] data = objects.get(key);
        if (data == null) {
            StubServer.sendText(ex, 404, "NoSuchKey");
            return;
        }
        StubServer.sendBytes(ex, 200, "application/octet-stream", data);
    }

    // ---- media tasks ----

    /** Newest first, 10 a page, page numbers from 0. */
    private JSONObject list(Account acc, int page) {
        List<Task> mine = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.accountId == acc.id) {
                mine.add(t);
            }
        }
        mine.sort((a, b) -> Long.compare(b.id, a.id));
        int size = 10;
        JSONArray content = new JSONArray();
        for (int i = page * size; i < Math.min(mine.size(), (page + 1) * size); i++) {
            content.add(taskJson(mine.get(i)));
        }
        return StubServer.ok(Accounts.page(content, page, size, mine.size()));
    }

    private JSONObject delete(Account acc, long taskId) {
        Task t = tasks.get(taskId);
        if (t == null || t.accountId != acc.id) {
            return StubServer.fail(Shop.NO_SUCH_THING, "no such task");
        }
        tasks.remove(taskId);
        for (JSONObject out : t.outputs) {
            objects.remove(out.getString("path"));
        }
        return StubServer.ok(null);
    }

    private Task newTask(Account acc, String action) {
        Task t = new Task();
        t.id = taskIds.incrementAndGet();
        t.accountId = acc.id;
        t.action = action;
        t.status = "PROCESSING";
        t.created = System.currentTimeMillis();
        tasks.put(t.id, t);
        return t;
    }

    private JSONObject taskJson(Task t) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", t.id);
        o.put("accountId", t.accountId);
        o.put("action", t.action);
        o.put("progress", t.progress);
        o.put("status", t.status);
        o.put("msg", t.msg);
        o.put("created", t.created);
        o.put("mediaInputs", new JSONArray(new ArrayList<>(t.inputs)));
        JSONArray outs = new JSONArray();
        for (JSONObject out : t.outputs) {
            JSONObject copy = new JSONObject(new LinkedHashMap<>(out));
            copy.put("expired", out.getLongValue("created") + OUTPUT_KEEP_DAYS * Accounts.DAY_MS < System.currentTimeMillis()
                    || !objects.containsKey(out.getString("path")));
            outs.add(copy);
        }
        o.put("mediaOutputs", outs);
        return o;
    }

    /** Stores a finished file as the task's output, with what ffprobe reads from it. */
    private void addOutput(Task t, File file, String name) throws IOException {
        String key = "output/" + t.accountId + "/" + t.id + "_" + name;
        objects.put(key, Files.readAllBytes(file.toPath()));
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", fileIds.incrementAndGet());
        o.put("taskId", t.id);
        o.put("accountId", t.accountId);
        o.put("path", key);
        o.put("fileSize", file.length());
        probeInto(file, o);
        o.put("expired", false);
        o.put("updated", System.currentTimeMillis());
        o.put("created", System.currentTimeMillis());
        t.outputs.add(o);
    }

    private void probeInto(File file, JSONObject o) {
        try {
            String json = run(null, "ffprobe", "-v", "quiet", "-print_format", "json", "-show_streams", "-show_format", file.getAbsolutePath());
            JSONObject probe = JSON.parseObject(json);
            int videos = 0;
            int audios = 0;
            JSONArray streams = probe.getJSONArray("streams");
            for (int i = 0; streams != null && i < streams.size(); i++) {
                JSONObject s = streams.getJSONObject(i);
                if ("video".equals(s.getString("codec_type"))) {
                    if (videos++ == 0) {
                        o.put("vcodec", s.getString("codec_name"));
                        o.put("width", s.getInteger("width"));
                        o.put("height", s.getInteger("height"));
                        o.put("vbit", s.getInteger("bit_rate"));
                        o.put("vframe", rate(s.getString("avg_frame_rate")));
                    }
                } else if ("audio".equals(s.getString("codec_type"))) {
                    if (audios++ == 0) {
                        o.put("acodec", s.getString("codec_name"));
                        o.put("asample", s.getInteger("sample_rate"));
                        o.put("abit", s.getInteger("bit_rate"));
                        o.put("channels", s.getInteger("channels"));
                    }
                }
            }
            o.put("videoCount", videos);
            o.put("audioCount", audios);
            JSONObject format = probe.getJSONObject("format");
            if (format != null) {
                o.put("duration", format.getDouble("duration"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Double rate(String r) {
        if (r == null || !r.contains("/")) {
            return null;
        }
        String[] p = r.split("/");
        double den = Double.parseDouble(p[1]);
        return den == 0 ? null : Double.parseDouble(p[0]) / den;
    }

    private void finish(Task t, Account acc, int cost, Exception error) {
        if (error == null) {
            t.status = "SUCCESS";
            t.progress = 100;
            t.msg = null;
        } else {
            t.status = "FAILD";
            t.msg = error.getMessage();
            if (cost > 0) {
                accounts.addScore(acc, cost, "REFUND", t.action + " task " + t.id + " failed");
            }
        }
    }

    // ---- text to speech ----

    private JSONObject ttsConfig() {
        JSONArray voices = new JSONArray();
        for (Object[] v : VOICES) {
            JSONObject o = new JSONObject(new LinkedHashMap<>());
            o.put("id", v[0]);
            o.put("name", v[1]);
            o.put("platform", "espeak-ng");
            o.put("platformVoiceId", v[2]);
            o.put("female", v[4]);
            o.put("child", v[5]);
            o.put("english", v[6]);
            o.put("local", v[7]);
            o.put("advanced", v[8]);
            o.put("demoUrl", StubServer.baseUrl() + "/api/audioextractor/demo/voice_" + v[0] + ".wav");
            voices.add(o);
        }
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("maxCharCount", MAX_CHAR_COUNT);
        data.put("scorePerChar", SCORE_PER_CHAR);
        data.put("scorePerCharAdvanced", SCORE_PER_CHAR_ADVANCED);
        data.put("voices", voices);
        return StubServer.ok(data);
    }

    private static Object[] voice(long id) {
        for (Object[] v : VOICES) {
            if (((Long) v[0]) == id) {
                return v;
            }
        }
        return null;
    }

    /**
     * {text, voiceId, speed, volume (each -1..1 around normal), saveFileName}: charges
     * ceil(chars x rate) points, then speaks the text into a WAV file in the background.
     */
    private JSONObject tts(Account acc, JSONObject b) {
        String text = b.getString("text");
        Object[] v = voice(b.getLongValue("voiceId"));
        if (text == null || text.isEmpty() || v == null) {
            return StubServer.fail(100400, "text and voice are required");
        }
        if (text.length() > MAX_CHAR_COUNT) {
            return StubServer.fail(100400, "text longer than " + MAX_CHAR_COUNT);
        }
        double rate = (Boolean) v[8] ? SCORE_PER_CHAR_ADVANCED : SCORE_PER_CHAR;
        int cost = (int) Math.ceil(text.length() * rate);
        if (!accounts.takeScore(acc, cost, "TTS", "text to speech, " + text.length() + " chars")) {
            return StubServer.fail(Accounts.NOT_ENOUGH_SCORE, "not enough score");
        }
        double speed = clamp(b.getDoubleValue("speed"));
        double volume = clamp(b.getDoubleValue("volume"));
        String name = safeName(b.getString("saveFileName"), "tts") + ".wav";
        Task t = newTask(acc, "TTS");
        jobs.submit(() -> {
            try {
                File out = new File(workDir(), "tts_" + t.id + ".wav");
                speak(text, v, speed, volume, out);
                addOutput(t, out, name);
                out.delete();
                finish(t, acc, cost, null);
            } catch (Exception e) {
                finish(t, acc, cost, e);
            }
        });
        return StubServer.ok(taskJson(t));
    }

    private void speak(String text, Object[] v, double speed, double volume, File out) throws IOException, InterruptedException {
        File txt = new File(out.getPath() + ".txt");
        Files.write(txt.toPath(), text.getBytes(StandardCharsets.UTF_8));
        int wpm = Math.max(80, (int) Math.round(175 * (1 + speed * 0.8)));
        int amplitude = (int) Math.round(100 * (1 + volume));
        try {
            run(null, "espeak-ng", "-v", (String) v[2], "-p", String.valueOf(v[3]), "-s", String.valueOf(wpm),
                    "-a", String.valueOf(amplitude), "-w", out.getAbsolutePath(), "-f", txt.getAbsolutePath());
        } finally {
            txt.delete();
        }
        if (!out.isFile() || out.length() == 0) {
            throw new IOException("espeak-ng made no audio");
        }
    }

    /** GET voice_{id}.wav: a short sample of that voice. */
    void sendVoiceDemo(HttpExchange ex, String name) throws IOException {
        Object[] v = null;
        if (name.startsWith("voice_") && name.endsWith(".wav")) {
            try {
                v = voice(Long.parseLong(name.substring(6, name.length() - 4)));
            } catch (NumberFormatException e) {
                v = null;
            }
        }
        if (v == null) {
            StubServer.sendJson(ex, 404, StubServer.fail(404, "no such voice"));
            return;
        }
        File out = new File(workDir(), name);
        synchronized (this) {
            if (!out.isFile()) {
                String sample = ((Boolean) v[6]) ? "Hello, this is the voice called " + v[1] + "." : "你好，这是语音示例。";
                try {
                    speak(sample, v, 0, 0, out);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        StubServer.sendBytes(ex, 200, "audio/wav", Files.readAllBytes(out.toPath()));
    }

    // ---- speech to text ----

    private JSONObject sttConfig() {
        JSONObject engine = new JSONObject(new LinkedHashMap<>());
        engine.put("id", 1L);
        engine.put("name", "PocketSphinx (English)");
        engine.put("platform", "pocketsphinx");
        engine.put("platformEngineId", "en-us");
        JSONArray engines = new JSONArray();
        engines.add(engine);
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("maxMinute", STT_MAX_MINUTE);
        data.put("maxBytes", STT_MAX_BYTES);
        data.put("scorePerMinute", STT_SCORE_PER_MINUTE);
        data.put("sttEngines", engines);
        return StubServer.ok(data);
    }

    /**
     * {remotePath (a COS key the user uploaded), engineId, speakerCount, includeTimestamp,
     * saveFileName}: charges ceil(minutes) x scorePerMinute points, then transcribes in the
     * background into a text file, one line per word with its times when includeTimestamp.
     */
    private JSONObject stt(Account acc, JSONObject b) {
        String key = b.getString("remotePath");
        byte[] media = key == null ? null : objects.get(key);
        if (media == null || !key.startsWith("input/" + acc.id + "/")) {
            return StubServer.fail(Shop.NO_SUCH_THING, "no such file");
        }
        if (b.getLongValue("engineId") != 1L) {
            return StubServer.fail(100400, "no such engine");
        }
        if (media.length > STT_MAX_BYTES) {
            return StubServer.fail(100400, "file larger than " + STT_MAX_BYTES + " bytes");
        }
        File in;
        double duration;
        try {
            in = new File(workDir(), "stt_in_" + fileIds.incrementAndGet() + "_" + new File(key).getName());
            Files.write(in.toPath(), media);
            JSONObject probed = new JSONObject();
            probeInto(in, probed);
            duration = probed.getDoubleValue("duration");
        } catch (IOException e) {
            return StubServer.fail(100500, String.valueOf(e.getMessage()));
        }
        if (duration <= 0 || duration > STT_MAX_MINUTE * 60) {
            in.delete();
            return StubServer.fail(100400, duration <= 0 ? "no audio in file" : "longer than " + STT_MAX_MINUTE + " minutes");
        }
        int cost = (int) Math.ceil(Math.ceil(duration / 60) * STT_SCORE_PER_MINUTE);
        if (!accounts.takeScore(acc, cost, "STT", "speech to text, " + (int) Math.ceil(duration) + " s")) {
            in.delete();
            return StubServer.fail(Accounts.NOT_ENOUGH_SCORE, "not enough score");
        }
        boolean timestamps = b.getBooleanValue("includeTimestamp");
        String name = safeName(b.getString("saveFileName"), "stt") + ".txt";
        Task t = newTask(acc, "STT");
        JSONObject input = new JSONObject(new LinkedHashMap<>());
        input.put("id", fileIds.incrementAndGet());
        input.put("taskId", t.id);
        input.put("path", key);
        input.put("fileSize", (long) media.length);
        input.put("updated", System.currentTimeMillis());
        t.inputs.add(input);
        jobs.submit(() -> {
            File wav = new File(in.getPath() + ".16k.wav");
            File txt = new File(in.getPath() + ".txt");
            try {
                run(null, "ffmpeg", "-nostdin", "-v", "error", "-y", "-i", in.getAbsolutePath(), "-vn", "-ar", "16000", "-ac", "1", "-f", "wav", wav.getAbsolutePath());
                String result = run(null, "pocketsphinx_continuous", "-infile", wav.getAbsolutePath(), "-time", timestamps ? "yes" : "no", "-logfn", "/dev/null");
                Files.write(txt.toPath(), transcript(result, timestamps).getBytes(StandardCharsets.UTF_8));
                addOutput(t, txt, name);
                finish(t, acc, cost, null);
            } catch (Exception e) {
                finish(t, acc, cost, e);
            } finally {
                in.delete();
                wav.delete();
                txt.delete();
            }
        });
        return StubServer.ok(taskJson(t));
    }

    /**
     * pocketsphinx_continuous prints each utterance's text on a line; with -time yes the word
     * lines "word start end confidence" follow it.
     */
    static String transcript(String output, boolean timestamps) {
        StringBuilder sb = new StringBuilder();
        for (String line : output.split("\n")) {
            String[] p = line.trim().split("\\s+");
            boolean wordLine = p.length == 4 && p[1].matches("[0-9.]+") && p[2].matches("[0-9.]+");
            if (line.trim().isEmpty() || wordLine != timestamps) {
                continue;
            }
            if (!timestamps) {
                sb.append(line.trim()).append('\n');
            } else if (!p[0].startsWith("<") && !p[0].startsWith("[")) {
                String word = p[0].replaceAll("\\(\\d+\\)$", "");
                sb.append(clock(Double.parseDouble(p[1]))).append(" --> ").append(clock(Double.parseDouble(p[2])))
                        .append("  ").append(word).append('\n');
            }
        }
        return sb.toString();
    }

    private static String clock(double s) {
        int ms = (int) Math.round(s * 1000);
        return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    // ---- online-detect samples ----

    /**
     * /media/page.html links a video, an audio file and a plain page; sample.mp4 and sample.m4a
     * are made with ffmpeg lavfi when first asked for. goods_{id}.png are the goods pictures.
     */
    void handleSample(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        switch (name) {
            case "page.html": {
                String html = "<!DOCTYPE html><html><head><title>Sample media</title></head><body>\n"
                        + "<h1>Sample media</h1>\n"
                        + "<video controls src=\"/media/sample.mp4\"></video>\n"
                        + "<audio controls src=\"sample.m4a\"></audio>\n"
                        + "<p><a href=\"/media/about.html\">About</a></p>\n"
                        + "</body></html>\n";
                StubServer.sendBytes(ex, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "about.html":
                StubServer.sendBytes(ex, 200, "text/html;charset=utf-8",
                        "<html><body>Sample media for the online detect screen.</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            case "sample.mp4":
                StubServer.sendBytes(ex, 200, "video/mp4", Files.readAllBytes(sample(name,
                        "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=3",
                        "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest").toPath()));
                return;
            case "sample.m4a":
                StubServer.sendBytes(ex, 200, "audio/mp4", Files.readAllBytes(sample(name,
                        "-f", "lavfi", "-i", "sine=frequency=660:duration=3", "-c:a", "aac").toPath()));
                return;
            default:
                break;
        }
        if (name.matches("(goods|avatar)_\\d+\\.png")) {
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x3F51B5 + name.hashCode() % 0x40));
            g.fillRect(0, 0, 200, 200);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            g.drawString(name.substring(0, name.length() - 4), 30, 110);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            StubServer.sendBytes(ex, 200, "image/png", out.toByteArray());
            return;
        }
        StubServer.sendText(ex, 404, "not found");
    }

    private synchronized File sample(String name, String... args) throws IOException {
        File out = new File(workDir(), name);
        if (!out.isFile()) {
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
            cmd.addAll(Arrays.asList(args));
            cmd.add(out.getAbsolutePath());
            try {
                run(null, cmd.toArray(new String[0]));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return out;
    }

    // ---- helpers ----

    /** Runs a command, returns its standard output; a non-zero exit throws with its error text. */
    static String run(File dir, String... cmd) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (dir != null) {
            pb.directory(dir);
        }
        File err = File.createTempFile("stubserver", ".err");
        pb.redirectError(err);
        pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process p = pb.start();
        byte[] out = StubServer.readAll(p.getInputStream());
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IOException(cmd[0] + " timed out");
        }
        String errText = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        err.delete();
        if (p.exitValue() != 0) {
            throw new IOException(cmd[0] + " failed: " + errText.trim());
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static double clamp(double v) {
        return Math.max(-1, Math.min(1, v));
    }

    private static String safeName(String name, String fallback) {
        String s = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        return s.isEmpty() ? fallback : s;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        new java.security.SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
