// Stand-in for the shop's web pages that dalratec's WebViews load; each page's <title> is what the app reacts to.
package stubs.server;

import java.nio.charset.StandardCharsets;

import stubs.server.Store.Category;
import stubs.server.Store.Order;
import stubs.server.Store.Product;
import stubs.server.Store.User;

/** Plain HTML: product lists by type, product details (with buying), and the online pay page, which answers unpaid. */
class Pages {

    static Api.Res page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Api.Res(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String price(double v) { return String.format(java.util.Locale.US, "%.2f", v); }

    /** "企业产品分类" (type 1) or "个人产品分类" (type 2): the categories of that type with their products. */
    static Api.Res productList(Store s, int type) {
        StringBuilder b = new StringBuilder();
        for (Category c : s.categories.values()) {
            if (c.type != type) continue;
            b.append("<h2>").append(esc(c.name)).append("</h2><ul>");
            for (Product p : s.products.values()) {
                if (p.cid == c.id) b.append("<li><a href=\"/p/product_details/").append(p.id).append("\">").append(esc(p.title))
                        .append("</a> ").append(price(p.price)).append("元/").append(esc(p.unit)).append("</li>");
            }
            b.append("</ul>");
        }
        return page(type == 1 ? "企业产品分类" : "个人产品分类", b.toString());
    }

    /**
     * The product's page, titled with its name, with a buy link. Buying needs the user (the USERID cookie that the app
     * sets after login, or the session): without one the answer is "未登录". With one, the buy link shows "确认购买" with
     * a form; only the form's POST makes the order, unpaid, and "我的订单" lists the user's unpaid orders with their pay
     * links. A GET never makes an order, as the app loads the buy link again on each pause of its tab.
     */
    static Api.Res productDetails(Store s, Api.Req q, int pid) {
        Product p = s.products.get(pid);
        if (p == null) return page("产品不存在", "");
        if (!q.p.containsKey("buy")) {
            return page(p.title, "<p>" + esc(p.intro) + "</p>" + p.content + "<p>" + price(p.price) + "元/" + esc(p.unit)
                    + "</p><p><a href=\"/p/product_details/" + p.id + "?buy=1\">立即购买</a></p>");
        }
        Integer session = s.sessions.get(q.cookies.get("JSESSIONID"));
        User u = s.users.get(q.cookies.containsKey("USERID") ? Api.num(q.cookies.get("USERID")) : session == null ? 0 : session);
        if (u == null) return page("未登录", "<p>请先登录</p>");
        if (!"POST".equals(q.method)) {
            return page("确认购买", "<p>" + esc(p.title) + " " + price(p.price) + "元/" + esc(p.unit) + "</p><form method=\"post\""
                    + " action=\"/p/product_details/" + p.id + "?buy=1\"><button type=\"submit\">提交订单</button></form>");
        }
        Order made = s.newOrder(u, p, 1);
        made.name = u.realname; made.tel = u.telephone; made.addr = u.address; made.card = u.idCard;
        StringBuilder b = new StringBuilder("<ul>");
        for (Order o : s.orders.values()) {
            if (o.uid != u.id || o.status != 1) continue;
            b.append("<li>").append(o.osn).append(' ').append(esc(s.products.get(o.pid).title)).append(' ').append(price(o.payAmount))
                    .append("元 <a href=\"/order/orderPay/").append(o.osn).append("\">去支付</a></li>");
        }
        return page("我的订单", b.append("</ul>").toString());
    }

    /** The online pay page: a billing service, so the payment is never taken and the order stays unpaid. */
    static Api.Res pay(Store s, String osn) {
        Order o = s.byOsn(osn);
        if (o == null) return page("支付反馈页面", "<p>订单不存在</p>");
        Product p = s.products.get(o.pid);
        return page("支付反馈页面", "<p>订单 " + o.osn + " " + esc(p.title) + " " + price(o.payAmount) + "元</p><p>支付未完成，订单未付款</p>"
                + "<p><a href=\"/p/product/" + p.type + "\">返回产品分类</a></p>");
    }
}
