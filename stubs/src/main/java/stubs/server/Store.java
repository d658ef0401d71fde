// Stand-in for the shop backend's data: held in memory, loaded with the shipped catalogue; tests add users, money and codes.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The backend's data. The public methods are for test code; the app reaches the rest through {@link Api}. */
public class Store {

    static class Category { int id, type; String name; }

    static class Product {
        int id, cid, type; boolean hot; double price, marketPrice;
        String title, unit, intro, content, appeal, modality, valid, standard, process;
        final List<Review> reviews = new ArrayList<Review>();
    }

    static class Review { String content, date, username; double[] scores; }

    static class User {
        int id, telValid; double balance; byte[] photo;
        String account, password, telephone, nickname = "", realname = "", address = "", idCard = "", longitude, latitude;
    }

    static class Order {
        int id, uid, pid, status, times = 1; double price, payAmount; boolean evaluated;
        String osn, created, paid = "", finished = "", name = "", addr = "", card = "", tel = "", answer = "";
    }

    /** A consumption or recharge record. */
    static class Log { int uid, pid, status; double amount; String osn, name, date; }

    static class Voucher { int id, uid, status; double amount; String used = "", expires; }

    static class Card { int pid, count; boolean used; }

    static class FileRec { int id, odid; boolean adopted, delivered; String name, type; byte[] data; }

    /** One chat message, with the fields a push message carries. */
    public static class Msg {
        public final String type, sender, receiver, content, file, fileDir;
        public final int odid;
        public final long timestamp;
        final int anywhere;
        final String size;

        Msg(String type, String sender, String receiver, String content, String file, String fileDir, int odid,
                int anywhere, String size) {
            this.type = type; this.sender = sender; this.receiver = receiver; this.content = content;
            this.file = file; this.fileDir = fileDir; this.odid = odid; this.anywhere = anywhere; this.size = size;
            this.timestamp = System.currentTimeMillis();
        }
    }

    final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
    final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
    final Map<String, Card> cards = new HashMap<String, Card>();
    /** The card of each product that findproductCardStatus looked up last. */
    final Map<Integer, Card> lookedUp = new HashMap<Integer, Card>();
    final Map<String, Double> promoCodes = new HashMap<String, Double>();
    final List<Voucher> vouchers = new ArrayList<Voucher>();
    final List<Log> consumes = new ArrayList<Log>(), recharges = new ArrayList<Log>();
    /** Chats by key: "u" + user or guest id for the guide chat, "o" + odid for an order's chat. Oldest first. */
    final Map<String, List<Msg>> chats = new HashMap<String, List<Msg>>();
    /** Chat files by fileDir + "/" + name. */
    final Map<String, byte[]> chatFiles = new HashMap<String, byte[]>();
    final List<FileRec> files = new ArrayList<FileRec>();
    /** SMS codes by purpose + ":" + phone, and the last code sent to each phone. */
    final Map<String, String> codes = new HashMap<String, String>(), lastCodes = new HashMap<String, String>();
    final Map<String, Integer> sessions = new HashMap<String, Integer>();
    final List<String> mails = new ArrayList<String>(), installs = new ArrayList<String>();
    final SecureRandom random = new SecureRandom();
    String apkVersion, apkNews, apkDate;
    int seq = 1, guestSeq = 900001;

    Store() {
        JSONObject data = JSON.parseObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        JSONObject app = data.getJSONObject("app");
        apkVersion = app.getString("apk_version");
        apkNews = app.getString("apk_news");
        apkDate = app.getString("apk_date");
        for (Object o : data.getJSONArray("categories")) {
            JSONObject j = (JSONObject) o;
            Category c = new Category();
            c.id = j.getIntValue("id"); c.type = j.getIntValue("type"); c.name = j.getString("name");
            categories.put(c.id, c);
        }
        for (Object o : data.getJSONArray("products")) {
            JSONObject j = (JSONObject) o;
            Product p = new Product();
            p.id = j.getIntValue("id"); p.cid = j.getIntValue("cid"); p.type = categories.get(p.cid).type;
            p.hot = j.getBooleanValue("hot"); p.price = j.getDoubleValue("price"); p.marketPrice = j.getDoubleValue("marketPrice");
            p.title = j.getString("title"); p.unit = j.getString("unit"); p.intro = j.getString("intro");
            p.content = j.getString("content"); p.appeal = j.getString("appeal"); p.modality = j.getString("serviceModality");
            p.valid = j.getString("valid"); p.standard = j.getString("serviceStandard"); p.process = j.getString("serviceProcess");
            products.put(p.id, p);
        }
    }

    /** A shipped file under stubs/server/, or null. */
    static byte[] resource(String name) {
        InputStream in = Store.class.getResourceAsStream("/stubs/server/" + name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static String now() { return date(new Date()); }

    static String date(Date d) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d); }

    int next() { return seq++; }

    User byAccount(String account) {
        for (User u : users.values()) if (u.account.equals(account)) return u;
        return null;
    }

    Order byOsn(String osn) {
        for (Order o : orders.values()) if (o.osn.equals(osn)) return o;
        return null;
    }

    /** Makes a random code, "sends" it by printing it, and keeps it for checking. */
    String sendCode(String purpose, String phone) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + phone, code);
        lastCodes.put(phone, code);
        System.out.println("[backend stand-in] SMS to " + phone + ": verification code " + code);
        return code;
    }

    boolean checkCode(String purpose, String phone, String code) {
        return code != null && code.length() > 0 && code.equals(codes.get(purpose + ":" + phone));
    }

    Order newOrder(User u, Product p, int status) {
        Order o = new Order();
        o.id = next(); o.uid = u.id; o.pid = p.id; o.status = status; o.price = p.price; o.payAmount = p.price;
        o.created = now();
        o.osn = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", o.id);
        if (status > 1) o.paid = o.created;
        if (status == 4) o.finished = o.created;
        orders.put(o.id, o);
        return o;
    }

    List<Msg> chat(String key) {
        List<Msg> l = chats.get(key);
        if (l == null) chats.put(key, l = new ArrayList<Msg>());
        return l;
    }

    static String norm(String cardCode) { return cardCode == null ? "" : cardCode.replace("-", "").trim().toUpperCase(Locale.US); }

    // ---------------------------------------------------------------- for test code

    /** Adds an account with this phone and the password exactly as the app sends it; returns its uid. */
    public synchronized int addUser(String phone, String password) {
        User u = new User();
        u.id = next(); u.account = phone; u.telephone = phone; u.password = password;
        users.put(u.id, u);
        return u.id;
    }

    /** The uid of the account with this phone, or 0. */
    public synchronized int uid(String phone) {
        User u = byAccount(phone);
        return u == null ? 0 : u.id;
    }

    /** Puts money on a user's balance, recorded as a paid recharge. */
    public synchronized void credit(int uid, double amount) {
        users.get(uid).balance += amount;
        Log l = new Log();
        l.uid = uid; l.osn = "R" + next(); l.name = "账户充值"; l.amount = amount; l.date = now(); l.status = 1;
        recharges.add(l);
    }

    public synchronized double balance(int uid) { return users.get(uid).balance; }

    /** A product card of count units of product pid, with a code such as "ABCD-EFGH-IJKL-MNOP". */
    public synchronized void addCard(String code, int pid, int count) {
        Card c = new Card();
        c.pid = pid; c.count = count;
        cards.put(norm(code), c);
    }

    /** A voucher; status 0 unused, 1 used, 2 expired. Returns its id. */
    public synchronized int addVoucher(int uid, double amount, int status) {
        Voucher v = new Voucher();
        v.id = next(); v.uid = uid; v.amount = amount; v.status = status == 2 ? 0 : status;
        if (status == 1) v.used = now();
        long day = 24L * 3600 * 1000;
        v.expires = date(new Date(System.currentTimeMillis() + (status == 2 ? -day : 30 * day)));
        vouchers.add(v);
        return v.id;
    }

    public synchronized void addPromoCode(String code, double price) { promoCodes.put(code, price); }

    /** An order of product pid in status 1 unpaid, 2 paid, 3 in progress or 4 finished; returns its odid. */
    public synchronized int addOrder(int uid, int pid, int status) {
        return newOrder(users.get(uid), products.get(pid), status).id;
    }

    public synchronized String osn(int odid) { return orders.get(odid).osn; }

    /** The status of the order with this osn, or 0 when there is none (e.g. cancelled). */
    public synchronized int orderStatus(String osn) {
        Order o = byOsn(osn);
        return o == null ? 0 : o.status;
    }

    /** A file the service delivers for an order; not adopted means still under review. Returns its id. */
    public synchronized int addFinalFile(int odid, String fileName, byte[] data, boolean adopted) {
        return addFile(odid, fileName, data, true, adopted).id;
    }

    FileRec addFile(int odid, String fileName, byte[] data, boolean delivered, boolean adopted) {
        FileRec f = new FileRec();
        int dot = fileName.lastIndexOf('.');
        f.id = next(); f.odid = odid; f.data = data; f.delivered = delivered; f.adopted = adopted;
        f.name = dot > 0 ? fileName.substring(0, dot) : fileName;
        f.type = dot > 0 ? fileName.substring(dot + 1) : "";
        files.add(f);
        return f;
    }

    /**
     * A text answer from the person at the service, stored in the chat history: the order's chat when odid is not 0,
     * else the guide chat of uid (a user or guest id). Returns it, to hand to the push stand-in.
     */
    public synchronized Msg addChatAnswer(int uid, int odid, String text) {
        String to = String.valueOf(odid > 0 ? orders.get(odid).uid : uid);
        Msg m = new Msg("0", "0", to, text, "", "", odid, 0, "");
        chat(odid > 0 ? "o" + odid : "u" + uid).add(m);
        return m;
    }

    /** The last SMS code sent to this phone, or null. */
    public synchronized String smsCode(String phone) { return lastCodes.get(phone); }

    /** The version check_update reports. */
    public synchronized void setApkVersion(String version) { apkVersion = version; }

    /** The error reports received through sendMail. */
    public synchronized List<String> mails() { return new ArrayList<String>(mails); }

}
