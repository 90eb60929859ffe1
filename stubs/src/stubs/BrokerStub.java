/*
 * Each request to handle has its query string and form body parsed into one map, with body values
 * overriding query values of the same key, and reply then runs under the stub's lock. reply checks
 * the session first, except for login, and then dispatches on the path; trade dispatches again on
 * the command. Users, sessions, orders and slip images are shared in-memory state, guarded by the
 * same lock that paid takes when GatewayStub reports a payment. An order must be created by
 * newOrder and then confirmed before match can pair it. Each fill then updates holdings, the
 * trading limit, contracts and board messages for both sides.
 */
package stubs;

/*
 * Stands in for the broker's HTTP API (app.api.ApiClient). JDK HttpServer on 127.0.0.1, default port 8181.
 * Every request is a form POST (GET query also read) to /<path>. A param with no "=" is the command
 * (ApiClient sends the map's "" key that way). ApiClient adds sid (session id) and uid to every request.
 * Replies are HTTP 200 text unless noted; HTTP 400 + message text = onFailure. Any path but /login with a
 * missing or unknown sid: 200 "SESSEXPD|Your session has expired. Please log in again." A new login
 * ends the user's previous session. State is in memory. Dates yyyyMMdd, times HHmmss; quantities in
 * lots of 100 units; value = price * lots * 100.
 * Users: DEMO01/demo1234 PIN 123456 (broker 001, client C0001, account A0001, stop-limit 1, limit 50000);
 *        DEMO02/demo5678 PIN 567890 (broker 001, client C0002, account A0002, stop-limit 0, limit 20000).
 * Stocks known by holdings: 1155 MAYBANK, 5347 TENAGA, 7113 TOPGLOV (any code may be traded).
 *
 * /login u, p (FormatUtils.encrypt(password, EN_KEY)), v, devid, uuid, platform ->
 *     "0|sid|userId|accountName|brokerId|clientCode|clientId|accountId|stopLimitFlag|tradeDate|serverTimeMillis|nextTradeDate"
 *     or "1|message" (unknown user / wrong password). tradeDate = today; nextTradeDate = next Mon-Fri after today.
 * /intbrdmsg -> board messages, newest first: "MSG,n" then n lines "id|date|time|title|text"
 *     (a message is posted at each login and for each matched order).
 * /favgroups -> <Groups><Group><ID>1</ID><Name>..</Name><Stocks>code,code</Stocks></Group>..</Groups>
 * /favgroupadd name -> the group list XML, the new group last; 400 on empty or duplicate name.
 * /favgroupupdate gid, code, act ("a" add, "d" remove) -> the group list XML; 400 on unknown group.
 * /orderstatus sid, acc, clnt, from, count -> "OS,total" then confirmed orders newest first, from..from+count:
 *     orderNo|orderDate|orderTime|stockCode|stockName|orderType(B/S)|price|quantity|matchedQty|matchedPrice|status|validity|expiryDate|remark
 *     status Queued, Partially Matched, Matched, Cancelled. A confirmed order matches queued opposite
 *     orders of other clients at crossing prices (resting order's price; stop-limit orders never match).
 * /portfolios acc, clnt, type -> one line per holding "code,name,quantity,averagePrice"
 * /trade neworderadvanced uid, bid, pwd (FormatUtils.encrypt(PIN, EN_KEY)), clnt, orderType B/S, sCode, sname, lot, price,
 *     modality (2 limit, 4 stop limit), stopprice, ordervalidity (0 day, 6 GTD), expdate, orderdate (next-day order) ->
 *     "DA,clnt,code*1*orderNo"; "DA,clnt,code*2*orderNo*Short of funds. ..." (buy value above available limit);
 *     "DA,clnt,code*0*error": invalid trading pin | Invalid price | Invalid quantity | Insufficient holdings |
 *     Stop limit is not enabled for this account | Non-trading day (Sat/Sun without orderdate) | Order expired (expdate before order date).
 *     The order waits for confirmation and is not listed until then.
 * /trade confirmorder ordno -> "DA,clnt,code*1*orderNo" (queued, then matched where it can) or "DA,clnt,code*0*error".
 *     A confirmed buy takes its value off the available limit; a cancel or a sell fill gives value back.
 * /trade cancelorder ordno, pwd -> "DE,accountId,status*1*Cancel order submitted" | "DE,accountId,status*2*Order cannot be cancelled"
 *     | "DE,accountId,status*0*invalid trading pin" | "DE,accountId,-*0*Order not found"
 * /trade tradinglimit clnt, bid, uid -> available limit as text, "%,.2f" (e.g. "50,000.00")
 * /news key (Researches | DJNews | MasaNews) -> <News><key><id/><title/><date/>[<stockName/><sectorCode/><status/> for MasaNews]</key>..</News>
 * /banks -> {"BankItemList":[{"BankCode":..,"BankCodeDesc":..}]}
 * /withdrawal -> {"responseFlag":"0","responseMsg":"","clientInfo":{"wTrustAccount":..},"withdrawalList":[WithDrawalStatusInfo..]}
 * /settlements -> [SettlementInfoItem..]: one per matched fill (contractType P buy / S sale, due T+2 weekdays)
 * /paymentstatus type (0 deposits, 1 settlements) -> {"depositList":[..]} or {"settlementList":[..]} (PaymentStatusListObject),
 *     dates that the status detail shows unformatted (cheque, bank-in, due) as dd/MM/yyyy, times HH:mm:ss
 * /deposit type (0 deposit, 1 offline settlement), bank (a BankCode), amt, slip (image, Base64, may be empty), trust
 *     (the client's trust account) -> "Deposit DPnnnn submitted." or "Offline settlement STnnnn submitted." (Pending, listed by /paymentstatus); 400 on a bad field
 * /slips/<refNo>.png -> the bank-in slip image of a deposit (its imageURL or FileID; "" where it has none)
 * paid(payment), called by GatewayStub for each successful payment: the payer's (CustName) purchase contracts that
 *     the Amount covers leave /settlements and are listed by /paymentstatus type 1 under the PaymentID
 * /settings -> the market depth size, e.g. "5"
 */

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BrokerStub {
    public static final int DEFAULT_PORT = 8181;
    static final String EN_KEY = "MseBrokerEnKey16";
    static final String EXPIRED = "SESSEXPD|Your session has expired. Please log in again.";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    static BrokerStub running;
    static final String[] BANKS = {"MBB", "Maybank", "CIMB", "CIMB Bank", "PBB", "Public Bank", "RHB", "RHB Bank", "HLB", "Hong Leong Bank"};
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final byte[] SLIP = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /** Time source; a test may fix it (e.g. to a Saturday). */
    public static Clock clock = Clock.systemDefaultZone();

    static class User {
        String id, password, pin, name, brokerId, clientCode, accountId, stopLimit, trustAccount, session, lastLogin;
        double limit;
        int groupSeq;
        List<Group> groups = new ArrayList<>();
        Map<String, Holding> holdings = new LinkedHashMap<>();
        List<String> messages = new ArrayList<>();
        List<Map<String, String>> contracts = new ArrayList<>();
        List<Map<String, String>> deposits = new ArrayList<>();
        List<Map<String, String>> settlementPayments = new ArrayList<>();
        List<Map<String, String>> withdrawals = new ArrayList<>();
    }

    static class Group {
        String id, name;
        List<String> stocks = new ArrayList<>();
    }

    static class Holding {
        String name;
        int qty;
        double price;
    }

    static class Order {
        User user;
        String no, date, time, code, name, side, modality, validity, expiry, status = "Pending", remark = "";
        double price, matchedValue;
        int qty, matched;
        boolean confirmed;
    }

    final HttpServer server;
    final Map<String, User> users = new HashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, byte[]> slips = new HashMap<>();
    final Gson gson = new Gson();
    int seq;

    BrokerStub(int port) throws IOException {
        User a = user("DEMO01", "demo1234", "123456", "Demo Client One", "C0001", "A0001", "1", 50000, "TA-5001-0001");
        holding(a, "1155", "MAYBANK", 10, 9.5);
        holding(a, "5347", "TENAGA", 5, 13.1);
        Group g = group(a, "Watchlist");
        g.stocks.add("1155");
        g.stocks.add("5347");
        a.deposits.add(map("requestDate", "20240102", "clientCode", "C0001", "refNo", "DP0001", "payType", "Cheque",
                "amount", "5000.00", "status", "Approved", "documentNo", "D0001", "draweeBank", "Maybank", "chequeNo", "000123",
                "chequeDate", "02/01/2024", "remark", "", "depositNo", "DN0001", "userID", "DEMO01", "username", a.name,
                "bankInDate", "02/01/2024", "bankInTime", "10:15:00", "depositBank", "Maybank", "depositBankBranch", "KL Main",
                "imageURL", "", "currencyCode", "MYR", "FPXTransactionID", "", "FPXTransactionMsg", ""));
        a.settlementPayments.add(map("requestDate", "20240105", "clientCode", "C0001", "refNo", "ST0001", "StkName", "MAYBANK",
                "Price", "9.500", "amount", "9500.00", "ExcessAmt", "0.00", "StatusDesc", "Paid", "userID", "DEMO01",
                "username", a.name, "DocDate", "20240103", "DueDate", "07/01/2024", "Quantity", "1000", "DocNo", "CN0001", "ContractType", "P",
                "NetValue", "9500.00", "OSValue", "0.00", "OSQty", "0", "Interest", "0.00", "SettleAmt", "9500.00",
                "SettleQty", "1000", "Total", "9500.00", "ReceiptNo", "RC0001", "FileID", "", "currencyCode", "MYR",
                "FPXTransactionID", "FPX0001", "FPXTransactionMsg", "Approved"));
        a.withdrawals.add(map("requestNum", "WD0001", "requestDate", "20240110", "clientCode", "C0001", "withdrawalAmt", "1000.00",
                "withdrawalType", "Trust", "receiptNo", "RW0001", "remarks", "", "status", "Completed"));
        User b = user("DEMO02", "demo5678", "567890", "Demo Client Two", "C0002", "A0002", "0", 20000, "TA-5001-0002");
        holding(b, "1155", "MAYBANK", 20, 9.2);
        holding(b, "7113", "TOPGLOV", 50, 1.02);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Map<String, String> slip = new LinkedHashMap<>(a.deposits.get(0));
        slip.putAll(map("refNo", "DP0002", "depositNo", "DN0002", "payType", "Cash", "amount", "800.00", "status", "Pending",
                "imageURL", "http://127.0.0.1:" + getPort() + "/slips/DP0002.png"));
        a.deposits.add(slip);
        slips.put("DP0002", SLIP);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized BrokerStub start(int port) throws IOException {
        return new BrokerStub(port);
    }

    public static synchronized BrokerStub ensureStarted() throws IOException {
        if (running == null) {
            running = start(DEFAULT_PORT);
        }
        return running;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ensureStarted();
        System.out.println("BrokerStub on 127.0.0.1:" + DEFAULT_PORT);
    }

    User user(String id, String password, String pin, String name, String client, String account, String stopLimit,
              double limit, String trust) {
        User u = new User();
        u.id = id;
        u.password = password;
        u.pin = pin;
        u.name = name;
        u.brokerId = "001";
        u.clientCode = client;
        u.accountId = account;
        u.stopLimit = stopLimit;
        u.limit = limit;
        u.trustAccount = trust;
        users.put(id, u);
        return u;
    }

    static void holding(User u, String code, String name, int qty, double price) {
        Holding h = new Holding();
        h.name = name;
        h.qty = qty;
        h.price = price;
        u.holdings.put(code, h);
    }

    static Group group(User u, String name) {
        Group g = new Group();
        g.id = String.valueOf(++u.groupSeq);
        g.name = name;
        u.groups.add(g);
        return g;
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/slips/")) {
            byte[] image;
            synchronized (this) {
                image = slips.get(ex.getRequestURI().getPath().replaceAll("^/slips/|\\.png$", ""));
            }
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(image == null ? new byte[0] : image);
            }
            return;
        }
        int status = 200;
        String body;
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            synchronized (this) {
                body = reply(ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""), p);
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            body = "Server error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void parse(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? "" : URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, URLDecoder.decode(i < 0 ? pair : pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static String decrypt(String text) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOf(EN_KEY.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static LocalDate today() {
        return LocalDate.now(clock);
    }

    static boolean weekend(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    static LocalDate nextTradeDay(LocalDate d, int days) {
        for (int n = 0; n < days; ) {
            d = d.plusDays(1);
            if (!weekend(d)) {
                n++;
            }
        }
        return d;
    }

    static String clean(String s) {
        return s == null ? "" : s.replaceAll("[|\r\n]", " ");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static String price(double v) {
        return String.format(v < 10 ? "%.3f" : "%.2f", v);
    }

    void post(User u, String title, String text) {
        LocalDateTime now = LocalDateTime.now(clock);
        u.messages.add(0, (u.messages.size() + 1) + "|" + now.format(DAY) + "|" + now.format(TIME) + "|" + clean(title) + "|" + clean(text));
    }

    String reply(String path, Map<String, String> p) {
        if (path.equals("login")) {
            return login(p);
        }
        User u = sessions.get(p.get("sid"));
        if (u == null) {
            return EXPIRED;
        }
        switch (path) {
            case "intbrdmsg":
                return "MSG," + u.messages.size() + "\n" + String.join("\n", u.messages);
            case "favgroups":
                return groups(u);
            case "favgroupadd": {
                String name = p.getOrDefault("name", "").trim();
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("Group name is required.");
                }
                for (Group g : u.groups) {
                    if (g.name.equalsIgnoreCase(name)) {
                        throw new IllegalArgumentException("Group name already exists.");
                    }
                }
                group(u, name);
                return groups(u);
            }
            case "favgroupupdate": {
                String code = p.getOrDefault("code", "");
                for (Group g : u.groups) {
                    if (g.id.equals(p.get("gid"))) {
                        g.stocks.remove(code);
                        if ("a".equals(p.get("act")) && !code.isEmpty()) {
                            g.stocks.add(code);
                        }
                        return groups(u);
                    }
                }
                throw new IllegalArgumentException("Group not found.");
            }
            case "orderstatus":
                return orderStatus(u, p);
            case "portfolios": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Holding> e : u.holdings.entrySet()) {
                    Holding h = e.getValue();
                    sb.append(e.getKey()).append(',').append(h.name.replace(",", " ")).append(',').append(h.qty).append(',')
                            .append(price(h.price)).append('\n');
                }
                return sb.toString();
            }
            case "trade":
                return trade(u, p);
            case "news":
                return news(p.getOrDefault("key", ""));
            case "banks": {
                List<Map<String, String>> banks = new ArrayList<>();
                for (int i = 0; i < BANKS.length; i += 2) {
                    banks.add(map("BankCode", BANKS[i], "BankCodeDesc", BANKS[i + 1]));
                }
                return gson.toJson(Map.of("BankItemList", banks));
            }
            case "withdrawal":
                return gson.toJson(Map.of("responseFlag", "0", "responseMsg", "", "clientInfo", Map.of("wTrustAccount", u.trustAccount),
                        "withdrawalList", u.withdrawals));
            case "settlements":
                return gson.toJson(u.contracts);
            case "paymentstatus":
                return "1".equals(p.get("type")) ? gson.toJson(Map.of("settlementList", u.settlementPayments))
                        : gson.toJson(Map.of("depositList", u.deposits));
            case "deposit":
                return deposit(u, p);
            case "settings":
                return "5";
            default:
                throw new IllegalArgumentException("Unknown request: " + path);
        }
    }

    String deposit(User u, Map<String, String> p) {
        String bank = null;
        for (int i = 0; i < BANKS.length; i += 2) {
            bank = BANKS[i].equals(p.get("bank")) ? BANKS[i + 1] : bank;
        }
        double amount;
        try {
            amount = Double.parseDouble(p.getOrDefault("amt", ""));
        } catch (RuntimeException e) {
            amount = 0;
        }
        if (bank == null || !(amount > 0) || !u.trustAccount.equals(p.get("trust"))) {
            throw new IllegalArgumentException(bank == null ? "Unknown bank." : amount > 0 ? "Unknown trust account." : "Invalid amount.");
        }
        boolean settlement = "1".equals(p.get("type"));
        String ref = String.format(settlement ? "ST%04d" : "DP%04d", u.deposits.size() + u.settlementPayments.size() + 1);
        String image = "";
        if (!p.getOrDefault("slip", "").isEmpty()) {
            slips.put(ref, Base64.getDecoder().decode(p.get("slip")));
            image = "http://127.0.0.1:" + getPort() + "/slips/" + ref + ".png";
        }
        LocalDateTime now = LocalDateTime.now(clock);
        if (settlement) {
            u.settlementPayments.add(settlement(u, ref, money(amount), "Pending", "", image, null));
        } else {
            u.deposits.add(map("requestDate", now.format(DAY), "clientCode", u.clientCode, "refNo", ref, "payType", "Bank In",
                    "amount", money(amount), "status", "Pending", "documentNo", "", "draweeBank", "", "chequeNo", "",
                    "chequeDate", "", "remark", "", "depositNo", "", "userID", u.id, "username", u.name,
                    "bankInDate", now.format(SHOWN), "bankInTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                    "depositBank", bank, "depositBankBranch", "", "imageURL", image, "currencyCode", "MYR",
                    "FPXTransactionID", "", "FPXTransactionMsg", ""));
        }
        return (settlement ? "Offline settlement " : "Deposit ") + ref + " submitted.";
    }

    /** A /paymentstatus settlement row; contract is the settled contract, or null for an offline settlement. */
    Map<String, String> settlement(User u, String ref, String amount, String status, String message, String file,
                                   Map<String, String> contract) {
        Map<String, String> c = contract == null ? map() : contract;
        return map("requestDate", today().format(DAY), "clientCode", u.clientCode, "refNo", ref,
                "StkName", c.getOrDefault("stockName", ""), "Price", c.getOrDefault("price", "0"), "amount", amount,
                "ExcessAmt", "0.00", "StatusDesc", status, "userID", u.id, "username", u.name, "DocDate", c.getOrDefault("docDate", ""),
                "DueDate", contract == null ? "" : LocalDate.parse(c.get("dueDate"), DAY).format(SHOWN),
                "Quantity", c.getOrDefault("quantity", ""), "DocNo", c.getOrDefault("docNo", ""),
                "ContractType", c.getOrDefault("contractType", ""), "NetValue", c.getOrDefault("amount", ""),
                "OSValue", contract == null ? "" : "0.00", "OSQty", contract == null ? "" : "0", "Interest", "0.00",
                "SettleAmt", contract == null ? "" : amount, "SettleQty", c.getOrDefault("quantity", ""), "Total", amount,
                "ReceiptNo", "", "FileID", file, "currencyCode", "MYR", "FPXTransactionID", contract == null ? "" : ref,
                "FPXTransactionMsg", message);
    }

    /** The gateway's notice of a successful payment: settles the payer's purchase contracts that its Amount covers. */
    public static void paid(Map<String, String> payment) {
        BrokerStub stub = running;
        if (stub == null) {
            return;
        }
        synchronized (stub) {
            for (User u : stub.users.values()) {
                if (!u.name.equals(payment.get("CustName"))) {
                    continue;
                }
                double left = Double.parseDouble(payment.get("Amount"));
                for (Map<String, String> c : new ArrayList<>(u.contracts)) {
                    double amount = Double.parseDouble(c.get("amount"));
                    if (c.get("contractType").equals("P") && amount <= left + 0.005) {
                        left -= amount;
                        u.contracts.remove(c);
                        u.settlementPayments.add(stub.settlement(u, payment.get("PaymentID"), c.get("amount"), "Paid",
                                payment.get("TxnMessage"), "", c));
                    }
                }
            }
        }
    }

    String login(Map<String, String> p) {
        User u = users.get(p.getOrDefault("u", "").trim().toUpperCase());
        if (u == null) {
            return "1|Invalid user ID.";
        }
        if (!u.password.equals(decrypt(p.getOrDefault("p", "")))) {
            return "1|Invalid password.";
        }
        if (u.session != null) {
            sessions.remove(u.session);
        }
        u.session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(u.session, u);
        LocalDateTime now = LocalDateTime.now(clock);
        post(u, "Login", "Logged in from " + p.getOrDefault("platform", "?") + " app " + p.getOrDefault("v", "")
                + (u.lastLogin == null ? "." : ". Previous login: " + u.lastLogin + "."));
        u.lastLogin = now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        return String.join("|", "0", u.session, u.id, u.name, u.brokerId, u.clientCode, u.clientCode, u.accountId, u.stopLimit,
                today().format(DAY), String.valueOf(clock.millis()), nextTradeDay(today(), 1).format(DAY));
    }

    static String groups(User u) {
        StringBuilder sb = new StringBuilder("<Groups>");
        for (Group g : u.groups) {
            sb.append("<Group><ID>").append(g.id).append("</ID><Name>").append(esc(g.name)).append("</Name><Stocks>")
                    .append(esc(String.join(",", g.stocks))).append("</Stocks></Group>");
        }
        return sb.append("</Groups>").toString();
    }

    String orderStatus(User u, Map<String, String> p) {
        List<Order> mine = new ArrayList<>();
        for (Order o : orders) {
            if (o.user == u && o.confirmed) {
                mine.add(0, o);
            }
        }
        int from = Math.max(0, num(p.get("from")));
        int count = num(p.get("count"));
        StringBuilder sb = new StringBuilder("OS," + mine.size());
        for (int i = from; i < mine.size() && (count <= 0 || i < from + count); i++) {
            Order o = mine.get(i);
            sb.append('\n').append(String.join("|", o.no, o.date, o.time, o.code, clean(o.name), o.side, price(o.price),
                    String.valueOf(o.qty), String.valueOf(o.matched), o.matched > 0 ? price(o.matchedValue / o.matched) : "",
                    o.status, o.validity, o.expiry == null ? "" : o.expiry, clean(o.remark)));
        }
        return sb.toString();
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    String trade(User u, Map<String, String> p) {
        String cmd = p.getOrDefault("", "");
        switch (cmd) {
            case "neworderadvanced":
                return newOrder(u, p);
            case "confirmorder": {
                Order o = find(u, p.get("ordno"));
                String head = "DA," + u.clientCode + "," + (o == null ? "-" : o.code);
                if (o == null || o.confirmed) {
                    return head + "*0*" + (o == null ? "Order not found" : "Order already confirmed");
                }
                o.confirmed = true;
                o.status = "Queued";
                if (o.side.equals("B")) {
                    u.limit -= o.price * o.qty * 100;
                }
                match(o);
                return head + "*1*" + o.no;
            }
            case "cancelorder": {
                Order o = find(u, p.get("ordno"));
                if (o == null || !o.confirmed) {
                    return "DE," + u.accountId + ",-*0*Order not found";
                }
                String head = "DE," + u.accountId + ",";
                if (!u.pin.equals(decrypt(p.getOrDefault("pwd", "")))) {
                    return head + o.status + "*0*invalid trading pin";
                }
                if (!o.status.equals("Queued") && !o.status.equals("Partially Matched")) {
                    return head + o.status + "*2*Order cannot be cancelled (" + o.status + ")";
                }
                o.status = "Cancelled";
                if (o.side.equals("B")) {
                    u.limit += o.price * (o.qty - o.matched) * 100;
                }
                return head + o.status + "*1*Cancel order submitted";
            }
            case "tradinglimit":
                return String.format("%,.2f", u.limit);
            default:
                throw new IllegalArgumentException("Unknown trade command: " + cmd);
        }
    }

    Order find(User u, String no) {
        for (Order o : orders) {
            if (o.user == u && o.no.equals(no)) {
                return o;
            }
        }
        return null;
    }

    String newOrder(User u, Map<String, String> p) {
        String code = p.getOrDefault("sCode", "").trim();
        String side = p.getOrDefault("orderType", "");
        String head = "DA," + u.clientCode + "," + code + "*0*";
        if (!u.pin.equals(decrypt(p.getOrDefault("pwd", "")))) {
            return head + "invalid trading pin";
        }
        double price;
        try {
            price = Double.parseDouble(p.getOrDefault("price", ""));
        } catch (RuntimeException e) {
            price = 0;
        }
        if (!(price > 0) || code.isEmpty()) {
            return head + "Invalid price";
        }
        int qty = num(p.get("lot"));
        if (qty <= 0 || !(side.equals("B") || side.equals("S"))) {
            return head + "Invalid quantity";
        }
        if (side.equals("S")) {
            Holding h = u.holdings.get(code);
            int free = h == null ? 0 : h.qty;
            for (Order o : orders) {
                if (o.user == u && o.code.equals(code) && o.side.equals("S") && (o.status.equals("Queued") || o.status.equals("Partially Matched"))) {
                    free -= o.qty - o.matched;
                }
            }
            if (qty > free) {
                return head + "Insufficient holdings";
            }
        }
        String modality = p.getOrDefault("modality", "2");
        if (modality.equals("4") && !u.stopLimit.equals("1")) {
            return head + "Stop limit is not enabled for this account";
        }
        String orderDate = p.get("orderdate");
        if ((orderDate == null || orderDate.isEmpty()) && weekend(today())) {
            return head + "Non-trading day";
        }
        String date = orderDate == null || orderDate.isEmpty() ? today().format(DAY) : orderDate;
        String expiry = p.get("expdate");
        if ("6".equals(p.get("ordervalidity")) && (expiry == null || expiry.compareTo(date) < 0)) {
            return head + "Order expired";
        }
        Order o = new Order();
        o.user = u;
        o.no = String.format("OR%06d", ++seq);
        o.date = date;
        o.time = LocalDateTime.now(clock).format(TIME);
        o.code = code;
        o.name = p.getOrDefault("sname", code);
        o.side = side;
        o.price = price;
        o.qty = qty;
        o.modality = modality;
        o.validity = "6".equals(p.get("ordervalidity")) ? "GTD" : "Day";
        o.expiry = "6".equals(p.get("ordervalidity")) ? expiry : null;
        orders.add(o);
        String ok = "DA," + u.clientCode + "," + code + "*";
        double value = price * qty * 100;
        if (side.equals("B") && value > u.limit) {
            o.remark = "Short of funds. Order value " + money(value) + " exceeds the trading limit " + money(u.limit) + ".";
            return ok + "2*" + o.no + "*" + o.remark;
        }
        return ok + "1*" + o.no;
    }

    /** Fills o against queued opposite orders of other clients, best price first, at the resting order's price. */
    void match(Order o) {
        String today = today().format(DAY);
        while (o.matched < o.qty && matchable(o, today)) {
            Order best = null;
            for (Order r : orders) {
                if (r != o && r.user != o.user && r.code.equals(o.code) && !r.side.equals(o.side) && matchable(r, today)
                        && (o.side.equals("B") ? r.price <= o.price : r.price >= o.price)
                        && (best == null || (o.side.equals("B") ? r.price < best.price : r.price > best.price))) {
                    best = r;
                }
            }
            if (best == null) {
                return;
            }
            int q = Math.min(o.qty - o.matched, best.qty - best.matched);
            fill(o, q, best.price);
            fill(best, q, best.price);
        }
    }

    static boolean matchable(Order o, String today) {
        return o.confirmed && !o.modality.equals("4") && o.date.compareTo(today) <= 0
                && (o.status.equals("Queued") || o.status.equals("Partially Matched"));
    }

    void fill(Order o, int q, double price) {
        User u = o.user;
        o.matched += q;
        o.matchedValue += q * price;
        o.status = o.matched == o.qty ? "Matched" : "Partially Matched";
        Holding h = u.holdings.get(o.code);
        if (o.side.equals("B")) {
            if (h == null) {
                holding(u, o.code, o.name, 0, 0);
                h = u.holdings.get(o.code);
            }
            h.price = (h.price * h.qty + price * q) / (h.qty + q);
            h.qty += q;
        } else {
            u.limit += price * q * 100;
            if (h != null && (h.qty -= q) <= 0) {
                u.holdings.remove(o.code);
            }
        }
        LocalDate today = today();
        u.contracts.add(map("docNo", String.format("CN%06d", u.contracts.size() + 1), "docDate", today.format(DAY),
                "dueDate", nextTradeDay(today, 2).format(DAY), "stockCode", o.code, "stockName", o.name,
                "contractType", o.side.equals("B") ? "P" : "S", "quantity", String.valueOf(q * 100), "price", price(price),
                "amount", money(price * q * 100), "currencyCode", "MYR"));
        post(u, "Order matched", "Order " + o.no + " " + (o.side.equals("B") ? "Buy " : "Sell ") + q + " lots " + o.name
                + " matched at " + price(price) + ".");
    }

    String news(String key) {
        if (!key.equals("Researches") && !key.equals("DJNews") && !key.equals("MasaNews")) {
            throw new IllegalArgumentException("Unknown news: " + key);
        }
        String[][] items = {
                {"Researches", "Banking sector: steady loan growth expected", "", "", ""},
                {"Researches", "Utilities: tariff review to support earnings", "", "", ""},
                {"DJNews", "Asian shares edge higher as investors eye rate outlook", "", "", ""},
                {"DJNews", "Oil prices steady ahead of supply data", "", "", ""},
                {"MasaNews", "MAYBANK: Entitlement - final dividend", "MAYBANK", "5819", "Announced"},
                {"MasaNews", "TENAGA: Quarterly report", "TENAGA", "5200", "Announced"},
                {"MasaNews", "TOPGLOV: Change in boardroom", "TOPGLOV", "5165", "Announced"}};
        StringBuilder sb = new StringBuilder("<News>");
        LocalDate day = today();
        for (int i = 0; i < items.length; i++) {
            String[] n = items[i];
            if (!n[0].equals(key)) {
                continue;
            }
            sb.append('<').append(key).append("><id>").append(i + 1).append("</id><title>").append(esc(n[1]))
                    .append("</title><date>").append(day.minusDays(i).format(DAY)).append("</date>");
            if (key.equals("MasaNews")) {
                sb.append("<stockName>").append(n[2]).append("</stockName><sectorCode>").append(n[3])
                        .append("</sectorCode><status>").append(n[4]).append("</status>");
            }
            sb.append("</").append(key).append('>');
        }
        return sb.append("</News>").toString();
    }
}
