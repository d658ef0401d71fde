// Stand-in for the shop backend's endpoints: answers each path that the two apps call, working on the Store.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Store.Card;
import stubs.server.Store.FileRec;
import stubs.server.Store.Log;
import stubs.server.Store.Msg;
import stubs.server.Store.Order;
import stubs.server.Store.Product;
import stubs.server.Store.Review;
import stubs.server.Store.User;
import stubs.server.Store.Voucher;

/** Maps a request to its answer. Money amounts are JSON numbers, dates "yyyy-MM-dd HH:mm:ss". */
class Api {

    /** A parsed request: query, form and multipart text fields in p, file parts in files. */
    static class Req {
        String path, host, method;
        final Map<String, String> p = new HashMap<String, String>(), cookies = new HashMap<String, String>();
        final Map<String, Upload> files = new HashMap<String, Upload>();

        String s(String k) { String v = p.get(k); return v == null ? "" : v; }

        double d(String k) {
            try { return Double.parseDouble(s(k).trim()); } catch (NumberFormatException e) { return 0; }
        }

        int i(String k) { return (int) d(k); }
    }

    static class Upload {
        final String name; final byte[] data;
        Upload(String name, byte[] data) { this.name = name; this.data = data; }
    }

    static class Res {
        int code = 200; String type; byte[] body; final Map<String, String> headers = new HashMap<String, String>();
        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final Store s;

    Api(Store s) { this.s = s; }

    Res handle(Req q) {
        synchronized (s) {
            Object out = route(q);
            if (out instanceof Res) return (Res) out;
            if (out == null) return json(404, err("no such path: " + q.path));
            return json(200, (JSONObject) out);
        }
    }

    private Object route(Req q) {
        String path = q.path;
        switch (path) {
            // Any crash report posted to this path is dropped: this stub answers every request
            // with an empty 200 and keeps nothing, unlike the Bugly service, which stores the
            // reports it receives.
            case "/bugly": return new Res(200, "text/plain", new byte[0]);
            case "/p/addAppInstallInfo": s.installs.add(q.s("device_type") + ":" + q.s("type")); return ok("");
            case "/j_spring_security_check": return login(q);
            case "/p/identifying_code": return identifyingCode(q);
            case "/p/register": return register(q);
            case "/p/resetVerifyPassword":
                return s.checkCode("reset_password", q.s("phoneNumber"), q.s("vcode")) ? ok("验证成功") : err("验证码错误");
            case "/p/resetPassword": return resetPassword(q);
            case "/user/saveMyInfo": return saveMyInfo(q);
            case "/user/findMyInfo": return findMyInfo(q);
            case "/user/findVcodeForTelephone":
                if (q.s("telephone").length() == 0) return err("请输入手机号");
                s.sendCode("telephone", q.s("telephone"));
                return ok("验证码已发送");
            case "/user/telephoneAuth": return telephoneAuth(q);
            case "/user/savePhoto": return savePhoto(q);
            case "/user/findMyLJG": return findMyLjg(q);
            case "/user/findConsumeLogList": return logs(s.consumes, q.i("uid"), "price", "productName");
            case "/user/findRechargeLogList": return logs(s.recharges, q.i("uid"), "amount", "remarks");
            case "/user/findMyVoucher": return findMyVoucher(q);
            case "/user/findPreperPrice": return findPreperPrice(q);
            case "/user/findBBOI": return findBBOI(q);
            case "/ichat/pull": return pull(q);
            case "/ichat/load_history": return history("u" + q.s("sid"), q);
            case "/ichat/load_history_o": return history("o" + q.i("odid"), q);
            case "/p/getUserInfosByApp": return getUserInfosByApp(q);
            case "/p/getProductByCategoryId": return productsByCategory(q.i("cid"));
            case "/p/getProductDetailsById": return productDetails(q.i("pid"));
            case "/p/productReviewsById": return reviews(q.i("pid"));
            case "/p/appSearchProductsByTitle": return search(q.s("keyword"), true);
            case "/p/appSearchProducts": return search(q.s("keyword"), false);
            case "/p/findODListByUID": return orderList(q);
            case "/p/findOrder_status_count": return statusCount(q.i("uid"));
            case "/p/findProductImgByPid": return image("p" + q.i("pid") + ".png");
            case "/p/findCategoryImgById": return image("c" + q.i("id") + ".png");
            case "/p/sendMail": s.mails.add(q.s("content")); return ok("");
            case "/p/check_update": return checkUpdate(q);
            case "/p/getVersion": return obj("version", s.apkVersion);
            case "/p/download/app.apk":
                // The download is a short UTF-8 text naming the version, not an installable
                // package, even though it is served with the package-archive type. An app that
                // fetches it through HttpDownloader gets no valid APK, unlike the shop backend,
                // which serves the app's package at this path.
                return new Res(200, "application/vnd.android.package-archive",
                        ("placeholder apk, version " + s.apkVersion).getBytes(StandardCharsets.UTF_8));
            case "/order/appSaveSingle": return saveSingle(q);
            case "/order/appSavePayInfo": return savePayInfo(q);
            case "/order/cancleOrder": return cancelOrder(q.s("osn"));
            case "/order/findproductCardStatus": return cardStatus(q.s("code"));
            case "/order/productCardActive": return cardActive(q);
            case "/order/findAQSQQuestionByPid": return appealQuestion(q.i("pid"));
            case "/order/saveAQSQAnswer": return saveAnswer(q, "materialContent");
            case "/order/updateAQSQ": return saveAnswer(q, "aqsq");
            case "/order/findAQSQ": return findAqsq(q.i("odid"));
            case "/order/findOrdinaryAttribute": return fileList(q.i("odid"), false);
            case "/order/findFinalAttribute": return fileList(q.i("odid"), true);
            case "/order/downloadFileByID": return download(q.i("fid"));
            case "/order/uploadFile": return uploadFile(q);
            case "/order/findValidateCode": return findValidateCode(q.i("uid"));
            case "/order/validateOperation": return validateOperation(q);
            case "/order/recharge": return recharge(q);
            case "/order/orderDiscuss": return discuss(q);
            default:
        }
        String tail = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/p/getProducts/")) return products(num(tail));
        if (path.startsWith("/p/app_product_buy/")) return productBuy(num(tail), q.i("uid"));
        if (path.startsWith("/order/appOrderPay/")) return orderPay(tail);
        if (path.startsWith("/p/user_head_portrait/")) return userHead(num(tail));
        if (path.startsWith("/ichat/file/")) return chatFile(tail, q.s("fname"));
        if (path.startsWith("/p/product/")) return Pages.productList(s, num(tail));
        if (path.startsWith("/p/product_details/")) return Pages.productDetails(s, q, num(tail));
        if (path.startsWith("/order/orderPay/")) return Pages.pay(s, tail);
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject result(String status, String desc) {
        JSONObject o = new JSONObject(), r = new JSONObject();
        r.put("status", status);
        r.put("desc", desc);
        o.put("result", r);
        return o;
    }

    static JSONObject ok(String desc) { return result("success", desc); }

    static JSONObject err(String desc) { return result("error", desc); }

    static JSONObject list(List<?> items, int total) {
        JSONObject o = new JSONObject();
        o.put("totalCount", total);
        o.put("result", items);
        return o;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static Res json(int code, JSONObject o) {
        return new Res(code, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String nz(String v) { return v == null ? "" : v; }

    static Res image(String name) {
        byte[] b = Store.resource("img/" + name);
        return b == null ? null : new Res(200, "image/png", b);
    }

    private User user(Req q) { return s.users.get(q.i("uid")); }

    private Product product(Order o) { return s.products.get(o.pid); }

    // ---------------------------------------------------------------- account

    private Object login(Req q) {
        String sid = Long.toHexString(s.random.nextLong()) + Long.toHexString(s.random.nextLong());
        User u = s.byAccount(q.s("j_username"));
        JSONObject o;
        if (u == null || !u.password.equals(q.s("j_password"))) {
            o = err("用户名或密码错误");
        } else {
            o = ok("登录成功");
            o.put("muserinfo", obj("id", u.id, "status", 1));
            s.sessions.put(sid, u.id);
        }
        Res r = json(200, o);
        r.headers.put("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        return r;
    }

    private Object identifyingCode(Req q) {
        String phone = q.s("phoneNumber"), type = q.s("type");
        if (phone.length() == 0) return err("请输入手机号");
        boolean exists = s.byAccount(phone) != null;
        if ("register".equals(type) && exists) return err("该手机号已注册");
        if ("reset_password".equals(type) && !exists) return err("该手机号未注册");
        s.sendCode(type, phone);
        return ok("验证码已发送");
    }

    private Object register(Req q) {
        String phone = q.s("phoneNumber");
        if (!s.checkCode("register", phone, q.s("vcode"))) return err("验证码错误");
        if (s.byAccount(phone) != null) return err("该手机号已注册");
        if (q.s("password").length() == 0) return err("请输入密码");
        s.codes.remove("register:" + phone);
        s.addUser(phone, q.s("password"));
        return ok("注册成功");
    }

    private Object resetPassword(Req q) {
        String phone = q.s("phoneNumber");
        User u = s.byAccount(phone);
        if (u == null) return err("该手机号未注册");
        if (!s.checkCode("reset_password", phone, q.s("vcode"))) return err("验证码错误");
        if (q.s("password").length() == 0) return err("请输入密码");
        s.codes.remove("reset_password:" + phone);
        u.password = q.s("password");
        return ok("密码重置成功");
    }

    private Object saveMyInfo(Req q) {
        User u = user(q);
        if (u == null) return err("保存失败");
        if (q.p.containsKey("nickname")) u.nickname = q.s("nickname");
        if (q.p.containsKey("realname")) u.realname = q.s("realname");
        if (q.p.containsKey("address")) u.address = q.s("address");
        return ok("保存成功");
    }

    private Object findMyInfo(Req q) {
        User u = user(q);
        if (u == null) return err("用户不存在");
        JSONObject o = ok("");
        o.put("myInfo", obj("telephone", u.telephone, "telephoneIsValidate", u.telValid, "mailIsValidate", 0,
                "nickname", u.nickname, "realname", u.realname, "address", u.address));
        return o;
    }

    private Object telephoneAuth(Req q) {
        User u = user(q);
        String phone = q.s("telephone");
        if (u == null) return err("用户不存在");
        if (!s.checkCode("telephone", phone, q.s("inputCode"))) return err("验证码错误");
        s.codes.remove("telephone:" + phone);
        u.telephone = phone;
        u.telValid = 1;
        return ok("手机认证成功");
    }

    private Object savePhoto(Req q) {
        User u = user(q);
        Upload f = q.files.get("photo");
        if (u == null || f == null) return err("上传失败");
        u.photo = f.data;
        return ok("上传成功");
    }

    private Object userHead(int uid) {
        User u = s.users.get(uid);
        return u != null && u.photo != null ? new Res(200, "image/png", u.photo) : image("head.png");
    }

    private Object getUserInfosByApp(Req q) {
        User u = user(q);
        JSONObject o = ok("");
        if (u != null) {
            u.longitude = q.s("longitude");
            u.latitude = q.s("latitude");
            o.put("uid", String.valueOf(u.id));
        } else {
            o.put("uid", String.valueOf(s.guestSeq++));
        }
        return o;
    }

    // ---------------------------------------------------------------- wallet

    private Object findMyLjg(Req q) {
        User u = user(q);
        if (u == null) return err("用户不存在");
        double consumed = 0, recharged = 0;
        for (Log l : s.consumes) if (l.uid == u.id) consumed += l.amount;
        for (Log l : s.recharges) if (l.uid == u.id && l.status == 1) recharged += l.amount;
        int count = 0;
        for (Voucher v : s.vouchers) if (v.uid == u.id && voucherStatus(v) == 0) count++;
        JSONObject o = ok("");
        o.put("myLjg", obj("nickname", u.nickname, "account", u.account, "balance", u.balance,
                "consumeAmount", consumed, "rechargeAmount", recharged, "voucherCount", count));
        return o;
    }

    private Object logs(List<Log> logs, int uid, String amountKey, String nameKey) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Log l : logs) {
            if (l.uid == uid) items.add(0, obj("pid", l.pid, "osn", l.osn, nameKey, l.name, amountKey, l.amount,
                    "dateCreate", l.date, "status", l.status));
        }
        return list(items, items.size());
    }

    static int voucherStatus(Voucher v) {
        return v.status == 0 && v.expires.compareTo(Store.now()) < 0 ? 2 : v.status;
    }

    private Object findMyVoucher(Req q) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Voucher v : s.vouchers) {
            if (v.uid == q.i("uid")) items.add(obj("id", v.id, "amount", v.amount, "status", voucherStatus(v),
                    "dateUse", v.used, "dateExpiration", v.expires));
        }
        return list(items, items.size());
    }

    private Object findPreperPrice(Req q) {
        Double price = s.promoCodes.get(q.s("code"));
        if (price == null) return err("输入的优惠码有误!");
        JSONObject o = ok("");
        o.put("codePrice", price);
        return o;
    }

    private Object recharge(Req q) {
        User u = user(q);
        double money = q.d("money");
        if (u == null) return err("用户不存在");
        if (money <= 0) return err("充值金额有误");
        Log l = new Log();
        l.uid = u.id; l.osn = "R" + s.next(); l.name = "账户充值"; l.amount = money; l.date = Store.now(); l.status = 0;
        s.recharges.add(l);
        JSONObject o = ok("");
        o.put("recharge", obj("UId", u.id, "amount", money, "content", l.name, "osn", l.osn));
        return o;
    }

    // ---------------------------------------------------------------- catalogue

    private Object products(int type) {
        JSONArray cats = new JSONArray(), hot = new JSONArray();
        for (Store.Category c : s.categories.values()) if (c.type == type) cats.add(obj("id", c.id, "name", c.name));
        for (Product p : s.products.values()) {
            if (p.type == type && p.hot) hot.add(obj("id", p.id, "title", p.title, "price", p.price, "unit", p.unit));
        }
        JSONObject o = ok("");
        o.put("categroyList", cats);
        o.put("hotProductlist", hot);
        return o;
    }

    private Object productsByCategory(int cid) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Product p : s.products.values()) {
            if (p.cid == cid) items.add(obj("id", p.id, "name", p.title, "price", p.price, "unit", p.unit,
                    "intro", p.intro, "marketPrice", p.marketPrice));
        }
        return list(items, items.size());
    }

    private Object productDetails(int pid) {
        Product p = s.products.get(pid);
        if (p == null) return err("产品不存在");
        double[] sum = new double[4];
        int good = 0;
        for (Review r : p.reviews) {
            double all = 0;
            for (int i = 0; i < 4; i++) { sum[i] += r.scores[i]; all += r.scores[i]; }
            if (all >= 16) good++;
        }
        int n = p.reviews.size();
        JSONObject d = obj("id", p.id, "name", p.title, "price", p.price, "marketPrice", p.marketPrice, "unit", p.unit,
                "intro", p.intro, "type", p.type, "content", p.content, "appeal", p.appeal, "scoreCount", n,
                "goodScore", good, "categoryName", s.categories.get(p.cid).name, "serviceModality", p.modality,
                "valid", p.valid, "serviceStandard", p.standard, "serviceProcess", p.process);
        for (int i = 0; i < 4; i++) d.put("score" + (i + 3), n == 0 ? 0 : (int) Math.round(sum[i] / n));
        JSONObject o = ok("");
        o.put("productDetails", d);
        return o;
    }

    private Object reviews(int pid) {
        Product p = s.products.get(pid);
        if (p == null) return err("产品不存在");
        JSONArray a = new JSONArray();
        for (Review r : p.reviews) a.add(0, obj("content", r.content, "dateCreat", r.date, "username", r.username));
        JSONObject o = ok("");
        o.put("reviewList", a);
        return o;
    }

    private Object search(String keyword, boolean titlesOnly) {
        JSONArray a = new JSONArray();
        for (Product p : s.products.values()) {
            if (!p.title.contains(keyword.trim())) continue;
            a.add(titlesOnly ? obj("title", p.title) : obj("id", p.id, "title", p.title, "price", p.price,
                    "unit", p.unit, "introduction", p.intro, "priceQuoted", p.marketPrice));
        }
        return obj("productList", a);
    }

    // ---------------------------------------------------------------- orders

    JSONObject orderJson(Order o) {
        Product p = product(o);
        List<Msg> chat = s.chat("o" + o.id);
        Msg last = chat.isEmpty() ? null : chat.get(chat.size() - 1);
        return obj("odid", o.id, "osn", o.osn, "pid", o.pid, "productName", p.title, "price", o.price, "unit", p.unit,
                "introduction", p.intro, "dateCreate", o.created, "datePayment", o.paid, "dateFinished", o.finished,
                "times", o.times, "status", o.status == 4 ? (o.evaluated ? 1 : 0) : o.status, "uname", o.name,
                "telephone", o.tel, "lastMessage", last == null ? "" : last.content,
                "lastMessageTime", last == null ? (o.paid.length() > 0 ? o.paid : o.created) : Store.date(new Date(last.timestamp)));
    }

    private Object orderList(Req q) {
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (Order o : s.orders.values()) if (o.uid == q.i("uid") && o.status == q.i("status")) all.add(0, orderJson(o));
        int size = q.i("pageCount"), from = (Math.max(q.i("page"), 1) - 1) * size;
        List<JSONObject> page = size <= 0 ? all : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
        return list(new ArrayList<JSONObject>(page), all.size());
    }

    private Object statusCount(int uid) {
        int[] n = new int[5];
        for (Order o : s.orders.values()) if (o.uid == uid) n[o.status]++;
        JSONObject o = ok("");
        o.put("order_status_count", obj("unPayment", n[1], "unUse", n[2], "handling", n[3], "finished", n[4]));
        return o;
    }

    private Object productBuy(int pid, int uid) {
        Product p = s.products.get(pid);
        User u = s.users.get(uid);
        if (p == null) return err("产品不存在");
        if (u == null) return err("用户不存在");
        JSONObject user = obj("id", u.id, "account", u.account);
        if (u.telephone.length() > 0) user.put("telephone", u.telephone);
        if (u.idCard.length() > 0) user.put("idCard", u.idCard);
        if (u.address.length() > 0) user.put("address", u.address);
        if (u.realname.length() > 0) user.put("trueName", u.realname);
        JSONObject o = ok("");
        o.put("product", obj("id", p.id, "type", p.type, "title", p.title, "price", p.price, "unit", p.unit));
        o.put("pModelInfo", new JSONObject());
        o.put("user", user);
        return o;
    }

    private Object saveSingle(Req q) {
        User u = user(q);
        Product p = s.products.get(q.i("pid"));
        if (u == null || p == null) return err("下单失败");
        Order o = s.newOrder(u, p, 1);
        o.name = q.s("party_name"); o.addr = q.s("party_addr"); o.card = q.s("party_card"); o.tel = q.s("party_telephone");
        if (u.idCard.length() == 0) u.idCard = o.card;
        JSONObject r = ok("下单成功");
        r.put("osn", o.osn);
        return r;
    }

    private Object orderPay(String osn) {
        Order o = s.byOsn(osn);
        if (o == null) return err("订单不存在");
        JSONObject r = ok("");
        r.put("summary", obj("UId", o.uid, "totalAmount", o.price, "payAmount", o.payAmount,
                "exemptionAmount", o.price - o.payAmount, "osn", o.osn, "productName", product(o).title));
        r.put("surplusAmount", s.users.get(o.uid).balance);
        return r;
    }

    private Object savePayInfo(Req q) {
        Order o = s.byOsn(q.s("osn"));
        if (o == null || o.status != 1) return err("订单不存在或已支付");
        int payType = q.i("payType");
        if (payType == 1) {
            JSONObject r = result("aplipay", "请使用支付宝支付");
            r.put("odetail", obj("id", o.id, "osn", o.osn));
            return r;
        }
        if (payType != 2) return err("请选择支付方式");
        User u = s.users.get(o.uid);
        if (u.balance < o.payAmount) return err("余额不足");
        u.balance -= o.payAmount;
        o.status = 2;
        o.paid = Store.now();
        Log l = new Log();
        l.uid = u.id; l.pid = o.pid; l.osn = o.osn; l.name = product(o).title; l.amount = o.payAmount; l.date = o.paid; l.status = 1;
        s.consumes.add(l);
        JSONObject r = ok("支付成功");
        r.put("odetail", obj("id", o.id, "osn", o.osn));
        return r;
    }

    private Object cancelOrder(String osn) {
        Order o = s.byOsn(osn);
        if (o == null || o.status != 1) return err("订单不能取消");
        s.orders.remove(o.id);
        return ok("订单已取消");
    }

    private Object cardStatus(String code) {
        Card c = s.cards.get(Store.norm(code));
        if (c == null) return err("产品卡不存在");
        if (c.used) return err("该产品卡已被激活");
        Product p = s.products.get(c.pid);
        s.lookedUp.put(c.pid, c);
        JSONObject r = ok(p.title);
        r.put("pInfo", obj("pid", p.id, "pName", p.title, "pCount", c.count, "price", p.price, "pType", p.type));
        return r;
    }

    private Object findBBOI(Req q) {
        User u = user(q);
        Product p = s.products.get(q.i("pid"));
        if (u == null || p == null) return err("信息不存在");
        Card c = s.lookedUp.get(p.id);
        int count = c == null || c.used ? 1 : c.count;
        JSONObject r = ok("");
        r.put("info", obj("discount", 0.0, "productCount", count, "subtotal", p.price * count, "productName", p.title,
                "price", p.price, "Jgv", 0.0, "prefer", 0.0, "productType", p.type,
                "mbi", obj("name", u.realname, "identification", u.idCard, "address", u.address, "telephone", nz(u.telephone))));
        return r;
    }

    private Object cardActive(Req q) {
        User u = user(q);
        Card c = s.cards.get(Store.norm(q.s("code")));
        if (u == null) return err("用户不存在");
        if (c == null) return err("产品卡不存在");
        if (c.used) return err("该产品卡已被激活");
        Product p = s.products.get(c.pid);
        c.used = true;
        Order o = s.newOrder(u, p, 2);
        o.times = c.count; o.price = p.price * c.count; o.payAmount = 0;
        o.name = q.s("name"); o.tel = q.s("telephone"); o.addr = q.s("address"); o.card = q.s("identification");
        if (u.idCard.length() == 0) u.idCard = o.card;
        if (u.realname.length() == 0) u.realname = o.name;
        JSONObject r = ok("激活成功");
        r.put("tao", obj("type", p.appeal.length() > 0 ? 0 : 1, "odid", o.id, "osn", o.osn));
        return r;
    }

    private Object appealQuestion(int pid) {
        Product p = s.products.get(pid);
        if (p == null) return err("产品不存在");
        JSONObject r = ok("");
        r.put("product", obj("appeal", p.appeal));
        return r;
    }

    /** Saves the appeal's answer; a new answer starts a paid order (status 2 to 3). */
    private Object saveAnswer(Req q, String key) {
        Order o = s.orders.get(q.i("odid"));
        if (o == null) o = s.byOsn(q.s("osn"));
        if (o == null) return err("订单不存在");
        if (q.s(key).trim().length() == 0) return err("请填写案件材料");
        o.answer = q.s(key);
        if (o.status == 2) o.status = 3;
        return ok("提交成功");
    }

    private Object findAqsq(int odid) {
        Order o = s.orders.get(odid);
        if (o == null) return err("订单不存在");
        JSONObject r = ok("");
        r.put("aqsq", obj("question", product(o).appeal, "answer", o.answer));
        return r;
    }

    private Object fileList(int odid, boolean delivered) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (FileRec f : s.files) {
            if (f.odid == odid && f.delivered == delivered) items.add(obj("id", f.id, "filename", f.name,
                    "filetype", f.type, "filesize", f.data.length, "isAdopt", f.adopted ? 1 : 0));
        }
        return list(items, items.size());
    }

    private Object download(int fid) {
        for (FileRec f : s.files) if (f.id == fid && f.adopted) return new Res(200, "application/octet-stream", f.data);
        return null;
    }

    private Object uploadFile(Req q) {
        Upload f = q.files.get("file");
        if (!s.orders.containsKey(q.i("odid"))) return err("订单不存在");
        if (f == null || f.name.length() == 0) return err("请选择文件");
        s.addFile(q.i("odid"), f.name, f.data, false, true);
        return ok("上传成功");
    }

    private Object findValidateCode(int uid) {
        User u = s.users.get(uid);
        if (u == null) return err("用户不存在");
        s.sendCode("urge", u.telephone);
        JSONObject r = ok("验证码已发送");
        r.put("vcode", "");
        return r;
    }

    private Object validateOperation(Req q) {
        Order o = s.orders.get(q.i("odid"));
        if (o == null) return err("订单不存在");
        String phone = s.users.get(o.uid).telephone;
        if (!s.checkCode("urge", phone, q.s("inputCode"))) return err("验证码错误");
        s.codes.remove("urge:" + phone);
        return ok("催办成功");
    }

    private Object discuss(Req q) {
        Order o = s.orders.get(q.i("odid"));
        if (o == null) return err("订单不存在");
        if (o.status != 4) return err("订单尚未完成");
        if (o.evaluated) return err("订单已评价");
        Review r = new Review();
        r.scores = new double[] {q.d("score1"), q.d("score2"), q.d("score3"), q.d("score4")};
        r.content = q.s("content");
        r.date = Store.now();
        User u = s.users.get(o.uid);
        r.username = u.nickname.length() > 0 ? u.nickname : u.account.replaceAll("^(\\d{3})\\d{4}", "$1****");
        product(o).reviews.add(r);
        o.evaluated = true;
        return ok("评价成功");
    }

    // ---------------------------------------------------------------- chat

    /** A message sent from the app: text, or a voice (fileType 1) or image (fileType 2) file in filedata. */
    private Object pull(Req q) {
        String sender = q.s("sender");
        int odid = q.i("odid"), type = q.i("fileType");
        Upload f = q.files.get("filedata");
        boolean bad = sender.length() == 0 || (odid > 0 && !s.orders.containsKey(odid))
                || (type == 0 ? q.s("content").length() == 0 : f == null);
        if (bad) return obj("code", "500", "message", "发送失败");
        String name = "", dir = "", content = q.s("content");
        if (type != 0) {
            name = q.s("file").length() > 0 ? q.s("file") : f.name;
            dir = odid > 0 ? "o" + odid : "u" + sender;
            s.chatFiles.put(dir + "/" + name, f.data);
            content = type == 1 ? "[语音]" : "[图片]";
        }
        s.chat(odid > 0 ? "o" + odid : "u" + sender).add(new Msg(String.valueOf(type), sender, q.s("receiver"), content,
                name, dir, odid, 2, q.s("voiceTime")));
        return obj("code", "200", "message", "发送成功");
    }

    /** A page of a chat, newest first, after the loadedCount messages the app already shows. */
    private Object history(String key, Req q) {
        List<Msg> chat = new ArrayList<Msg>(s.chat(key));
        Collections.reverse(chat);
        int from = Math.min(Math.max(q.i("loadedCount"), 0), chat.size());
        int size = q.p.containsKey("size") ? q.i("size") : 10;
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Msg m : chat.subList(from, Math.min(from + Math.max(size, 0), chat.size()))) {
            items.add(obj("msg", m.content, "dateCreate", Store.date(new Date(m.timestamp)), "senderKey", num(m.sender),
                    "msgType", num(m.type), "fileName", m.file, "fileDir", m.fileDir, "size", m.size, "anywhere", m.anywhere));
        }
        return list(items, chat.size());
    }

    private Object chatFile(String dir, String name) {
        byte[] b = s.chatFiles.get(dir + "/" + name);
        if (b == null) return null;
        String lower = name.toLowerCase(Locale.US);
        return new Res(200, lower.endsWith(".png") ? "image/png" : lower.matches(".*\\.jpe?g") ? "image/jpeg"
                : "application/octet-stream", b);
    }

    // ---------------------------------------------------------------- app

    private Object checkUpdate(Req q) {
        JSONObject r = ok("");
        r.put("app_info", obj("apk_version", s.apkVersion, "apk_url", "http://" + q.host + "/p/download/app.apk",
                "chat_ip", System.getProperty("cim.host", "127.0.0.1"), "apk_news", s.apkNews, "apk_date", s.apkDate));
        return r;
    }
}
