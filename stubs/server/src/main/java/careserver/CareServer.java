/*
 * Stand-in for the care server, which can't be had here. A small HTTP server that keeps its own
 * data in memory, seeded from stubs/server/users.json, and answers the app's form posts
 * (act=getdata, code=...) from that data: it checks passwords and tokens as the app computes
 * them, stores what is posted, returns what was stored, and serves the files it hands out (head
 * icons, wave files) under its own address. Its users have no device rental until a test's own
 * call gives one (setRental).
 *
 * Start it on this machine: see the README ("Care server stand-in").
 */
package careserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CareServer {
    private static final String[] PRIVATE = { "password", "parentid", "hospital", "devicesn", "devicestat",
            "leavenum", "duedate" };
    private final HttpServer http;
    private final String base;
    private final File seedDir;
    private final File waveDir;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
    private int nextId = 1000;
    private String appVersion = "1.0.0";
    private String appUrl = "";

    private CareServer(int port, File seedDir) throws Exception {
        this.seedDir = seedDir;
        this.waveDir = Files.createTempDirectory("careserver").toFile();
        JSONArray seed = new JSONArray(new String(Files.readAllBytes(new File(seedDir, "users.json").toPath()),
                StandardCharsets.UTF_8));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject u = seed.getJSONObject(i);
            u.put("devicesn", "").put("devicestat", 0).put("leavenum", 0).put("duedate", "");
            users.put(u.getInt("userid"), u);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts on the given loopback port (0 picks a free one), seeded from the folder's users.json.
     */
    public static CareServer start(int port, File seedDir) throws Exception {
        return new CareServer(port, seedDir);
    }

    public static void main(String[] args) throws Exception {
        CareServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808, new File("stubs/server"));
        System.out.println("Care server stand-in at " + server.getBase());
    }

    public String getBase() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** A test's own call: the user's device rental (devicestat 1 renting, 2 expired). */
    public synchronized void setRental(int userId, String deviceSn, int deviceStat, int leaveNum, String dueDate) throws Exception {
        users.get(userId).put("devicesn", deviceSn).put("devicestat", deviceStat).put("leavenum", leaveNum)
                .put("duedate", dueDate);
    }

    /** A test's own call: the app version the server offers. */
    public synchronized void setApp(String version, String url) {
        appVersion = version;
        appUrl = url;
    }

    /** What the doctor does on the server: advice and score for an uploaded fetal record. */
    public synchronized void advise(int recordId, String advice, String score) throws Exception {
        for (JSONObject r : list("beatdata")) {
            if (r.getInt("recordid") == recordId) {
                JSONObject doctor = users.get(users.get(r.getInt("userid")).getInt("docid"));
                r.put("yzremark", advice).put("yzinputtime", now()).put("pingfen", score)
                        .put("docname", doctor.getString("username")).put("hospital", doctor.getString("hospital"));
            }
        }
    }

    /** What the doctor does on the server: a message to the member. */
    public synchronized void reply(int memId, String message) throws Exception {
        int docId = users.get(memId).getInt("docid");
        int id = nextId++;
        messages.add(new JSONObject().put("id", id).put("recordid", id).put("docid", docId).put("memid", memId)
                .put("userid", docId).put("message", message).put("stat", 0).put("docstat", 1)
                .put("inputtime", now()));
    }

    /** What is stored for a code (bpdata, beatdata, sendbug...), for a look from a test. */
    public synchronized List<JSONObject> list(String code) {
        if (code.equals("sendmess")) {
            return messages;
        }
        if (code.equals("sendbug")) {
            return feedbacks;
        }
        if (!records.containsKey(code)) {
            records.put(code, new ArrayList<JSONObject>());
        }
        return records.get(code);
    }

    public synchronized JSONObject user(int userId) {
        return users.get(userId);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body;
            String type = "application/json; charset=utf-8";
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> p = new HashMap<String, String>();
                Map<String, byte[]> files = new HashMap<String, byte[]>();
                parse(ex, p, files);
                JSONObject answer;
                synchronized (this) {
                    answer = answer(p, files);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") || path.startsWith("/wave/")) {
                File dir = path.startsWith("/files/") ? new File(seedDir, "files") : waveDir;
                File file = new File(dir, new File(path).getName());
                if (!file.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                body = Files.readAllBytes(file.toPath());
                type = path.endsWith(".png") ? "image/png" : "audio/wav";
            } else if (path.equals("/healthfile")) {
                body = healthFile(ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void parse(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            // bytes kept one to one as ISO-8859-1 text while the parts are cut out
            String all = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            for (String part : all.split(boundary)) {
                int head = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (head < 0 || nameAt < 0 || nameAt > head) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, head).contains("filename=")) {
                    files.put(name, value);
                } else {
                    p.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : buf.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true).put("error_msg", "");
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("success", false).put("error_msg", msg);
    }

    private int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The user as the app reads it (Utils.uiToUser), head icon under this server's address. */
    private JSONObject ui(JSONObject u) throws Exception {
        JSONObject ret = new JSONObject(u.toString());
        for (String key : PRIVATE) {
            ret.remove(key);
        }
        String icon = u.optString("headiconurl");
        ret.put("headiconurl", icon.isEmpty() ? "" : base + icon);
        return ret;
    }

    /** The token is the MD5 of the phone of the user, of the member acted on, or of the phone posted. */
    private boolean tokenOk(Map<String, String> p) throws Exception {
        String token = String.valueOf(p.get("token"));
        List<String> phones = new ArrayList<String>();
        for (String key : new String[] { "userid", "memid" }) {
            JSONObject u = users.get(intParam(p, key));
            if (u != null) {
                phones.add(u.getString("phone"));
            }
        }
        if (p.get("phone") != null) {
            phones.add(p.get("phone"));
        }
        for (String phone : phones) {
            if (md5(phone).equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject answer(Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String code = String.valueOf(p.get("code"));
        if (!"getdata".equals(p.get("act"))) {
            return fail("未知操作");
        }
        if (code.equals("login")) {
            for (JSONObject u : users.values()) {
                if (md5(u.getString("phone")).equals(p.get("phone"))) {
                    if (md5(u.getString("password")).equals(p.get("password"))) {
                        JSONObject ret = ui(u);
                        return ret.put("success", true).put("error_msg", "");
                    }
                }
            }
            return fail("用户名或密码错误");
        }
        if (!tokenOk(p)) {
            return fail("token无效");
        }
        int userId = intParam(p, "userid");
        JSONObject user = users.get(userId);
        if (user == null) {
            return fail("用户不存在");
        }
        switch (code) {
        case "getfamily":
            JSONArray family = new JSONArray();
            for (JSONObject u : users.values()) {
                if (u.optInt("parentid") == userId) {
                    family.put(ui(u));
                }
            }
            JSONObject doctor = users.get(user.getInt("docid"));
            return ok().put("list", family).put("docinfo", doctor == null ? null : ui(doctor));
        case "setfamily":
            return setFamily(p, user);
        case "modifypass":
            if (!user.getString("password").equals(p.get("oldpass"))) {
                return fail("原密码不正确");
            }
            user.put("password", p.get("newpass"));
            return ok();
        case "getlast":
            return p.containsKey("recordid") ? lastFetal(user, intParam(p, "recordid")) : lastHealth(userId);
        case "getdatalist":
        case "getmess":
            return dataList(code, userId, intParam(p, "typeid"), intParam(p, "lastid"));
        default:
            return store(code, p, files, user);
        }
    }

    private JSONObject setFamily(Map<String, String> p, JSONObject user) throws Exception {
        int option = intParam(p, "option");
        int memId = intParam(p, "memid");
        JSONObject mem = users.get(memId);
        boolean own = mem != null && (memId == user.getInt("userid") || mem.optInt("parentid") == user.getInt("userid"));
        if (option == 2) {
            if (!own || memId == user.getInt("userid")) {
                return fail("家庭成员不存在");
            }
            users.remove(memId);
            user.put("memnum", Math.max(0, user.optInt("memnum") - 1));
            return ok().put("memid", memId);
        }
        if (option == 0) {
            memId = nextId++;
            mem = new JSONObject().put("userid", memId).put("groupid", 2).put("parentid", user.getInt("userid"))
                    .put("docid", user.getInt("docid")).put("areaid", user.getInt("areaid")).put("memnum", 0)
                    .put("headiconurl", "").put("password", "").put("devicesn", "").put("devicestat", 0)
                    .put("leavenum", 0).put("duedate", "");
            users.put(memId, mem);
            user.put("memnum", user.optInt("memnum") + 1);
        } else if (!own) {
            return fail("家庭成员不存在");
        }
        mem.put("username", p.get("truename")).put("phone", p.get("phone")).put("poscode", p.get("poscode"))
                .put("birthday", p.get("birthday")).put("sextype", "0".equals(p.get("sex")) ? "男" : "女");
        if (p.containsKey("issendsms")) {
            mem.put("issendsms", intParam(p, "issendsms"));
        }
        return ok().put("memid", memId);
    }

    private JSONObject lastFetal(JSONObject user, int recordId) throws Exception {
        JSONObject ret = ok().put("appver", appVersion).put("appurl", appUrl)
                .put("issendsms", user.optInt("issendsms")).put("issendsystip", user.optInt("issendsystip"))
                .put("devicesn", user.getString("devicesn")).put("devicestat", user.getInt("devicestat"))
                .put("leavenum", user.getInt("leavenum")).put("duedate", user.getString("duedate"));
        JSONObject found = null;
        for (JSONObject r : list("beatdata")) {
            if (r.getInt("userid") == user.getInt("userid") && (recordId == 0 || r.getInt("recordid") == recordId)) {
                found = r;
            }
        }
        return ret.put("list", found == null ? new JSONArray() : new JSONArray().put(found));
    }

    /** The latest blood pressure, glucose and heart rate, as the health tab lists them. */
    private JSONObject lastHealth(int userId) throws Exception {
        JSONArray last = new JSONArray();
        JSONObject bp = null, bg = null, hr = null;
        for (JSONObject r : list("bpdata")) {
            if (r.getInt("userid") == userId && r.getInt("sbp") > 0) {
                bp = r;
            }
            if (r.getInt("userid") == userId && r.getInt("heartrate") > 0) {
                hr = r;
            }
        }
        for (JSONObject r : list("bgdata")) {
            if (r.getInt("userid") == userId) {
                bg = r;
            }
        }
        if (bp != null) {
            last.put(lastItem("bp", "血压", bp.getInt("sbp") + "/" + bp.getInt("dbp"), bp));
        }
        if (bg != null) {
            last.put(lastItem("bg", "血糖", bg.getString("cevalue"), bg));
        }
        if (hr != null) {
            int v = hr.getInt("heartrate");
            last.put(lastItem("hr", "心率", String.valueOf(v), hr).put("celevel", v > 100 ? 2 : v < 60 ? 3 : 1)
                    .put("celevelname", v > 100 ? "偏高" : v < 60 ? "偏低" : "正常"));
        }
        return ok().put("list", last);
    }

    private static JSONObject lastItem(String type, String name, String value, JSONObject r) throws Exception {
        return new JSONObject().put("cetype", type).put("cename", name).put("cevalue", value)
                .put("celevel", r.getInt("celevel")).put("celevelname", r.getString("celevelname"))
                .put("remark", "").put("inputtime", r.getString("inputtime"));
    }

    private JSONObject dataList(String code, int userId, int typeId, int lastId) throws Exception {
        String stored = code.equals("getmess") ? "sendmess"
                : typeId == 1 ? "bpdata" : typeId == 2 ? "bgdata" : typeId == 3 ? "pedometer"
                        : typeId == 4 ? "weightdata" : typeId == 9 ? "beatdata" : "";
        JSONArray ret = new JSONArray();
        for (JSONObject r : list(stored)) {
            if (r.getInt("recordid") > lastId && (r.getInt("userid") == userId || r.optInt("memid") == userId)) {
                ret.put(r);
            }
        }
        return ok().put("list", ret);
    }

    /** An upload: kept with a new record id, and the fields the download lists read. */
    private JSONObject store(String code, Map<String, String> p, Map<String, byte[]> files, JSONObject user)
            throws Exception {
        List<JSONObject> list = list(code);
        String date = p.get("measurementdate");
        for (JSONObject r : list) {
            if (date != null && date.equals(r.optString("inputtime")) && r.getInt("userid") == user.getInt("userid")) {
                return fail("数据重复");
            }
        }
        int recordId = nextId++;
        JSONObject r = new JSONObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("token")) {
                r.put(e.getKey(), e.getValue());
            }
        }
        r.put("recordid", recordId).put("userid", user.getInt("userid")).put("inputtime", date == null ? now() : date);
        switch (code) {
        case "bpdata":
            int sbp = r.getInt("sbp"), dbp = r.getInt("dbp");
            level(r.put("cevalue", sbp).put("cevalue2", dbp), sbp >= 140 || dbp >= 90, sbp < 90 || dbp < 60);
            break;
        case "bgdata":
            double glu = r.getDouble("glucosevalue");
            level(r.put("cevalue", r.get("glucosevalue")).put("cevalue2", r.get("timetype")), glu > 7.8, glu < 3.9);
            break;
        case "weightdata":
            r.put("cevalue", r.get("weight"));
            break;
        case "sendmess":
            r.put("id", recordId).put("memid", user.getInt("userid")).put("stat", 1).put("docstat", 0);
            break;
        case "beatdata":
            byte[] wave = files.get("wavefile");
            if (wave == null) {
                return fail("没有声音文件");
            }
            Files.write(new File(waveDir, recordId + ".wav").toPath(), wave);
            r.put("wavefile", base + "/wave/" + recordId + ".wav").put("yzremark", "").put("yzinputtime", "")
                    .put("docname", "").put("hospital", "").put("pingfen", "");
            user.put("leavenum", Math.max(0, user.getInt("leavenum") - 1));
            break;
        default:
            break;
        }
        list.add(r);
        return ok().put("recordid", recordId);
    }

    private static void level(JSONObject r, boolean high, boolean low) throws Exception {
        r.put("celevel", high ? 2 : low ? 3 : 1).put("celevelname", high ? "偏高" : low ? "偏低" : "正常");
    }

    /** The health file page: the user's name and how many records of each kind are kept. */
    private synchronized String healthFile(String query) throws Exception {
        int userId = 0;
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith("userid=")) {
                userId = Integer.parseInt(pair.substring(7));
            }
        }
        JSONObject u = users.get(userId);
        StringBuilder sb = new StringBuilder("<html><body><h1>健康档案</h1>");
        if (u != null) {
            sb.append("<p>").append(u.getString("username")).append("</p>");
            Iterator<String> codes = records.keySet().iterator();
            while (codes.hasNext()) {
                String code = codes.next();
                int cnt = 0;
                for (JSONObject r : records.get(code)) {
                    cnt += r.getInt("userid") == userId ? 1 : 0;
                }
                sb.append("<p>").append(code).append(": ").append(cnt).append("</p>");
            }
        }
        return sb.append("</body></html>").toString();
    }
}
