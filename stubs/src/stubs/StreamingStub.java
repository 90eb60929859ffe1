/*
 * Runs a seeded market simulation behind a local WebSocket server, so the same run of requests
 * gives the same prices each time. start blocks on a latch until onStart has scheduled the
 * once-a-second daemon timer, or until onError reports a failure with no connection, which start
 * then rethrows. onOpen, onMessage, onClose and tick are all synchronized on the stub, so the
 * market and the per-client subscription maps change under one lock. onMessage records a client's
 * subscriptions (group ids with their codes, quote ids by index, depth indices, and the index
 * flags), and tick pushes a changed stock or index only to the clients subscribed to it. The
 * reference price always equals the previous close, and the suspended count is always 0.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the broker's streaming quote server (WebSocket, 127.0.0.1, default port 8282).
 * It keeps a small market (stocks with board codes, prices, depth; four indices), moves one stock
 * and one index every second and streams the changes to the subscribers.
 *
 * Wire format: JSON text. Every server message is an array of {"mt": type, "data": row}; FormatUtils.parse
 * reads it. Prices are integers in thousandths (1234 = 1.234), like FormatUtils.formatPrice. Mode "67": 1 reply and
 * stream, 2 reply once, 0 unsubscribe (no reply).
 * Requests (client -> server):
 *   RS {"66":reqId,"67":mode,"1":["1155",..]}     stocks by code (FormatUtils.subscribeGroup with the group id, FormatUtils.subscribeStocks)
 *   RQ {"66":7004,"67":mode,"1":index,"68".."70"} one stock's quote (FormatUtils.buildRequest)
 *   RP {"66":122,"67":mode,"1":index}              one stock's depth
 *   RV {"6":sector}                                sector listing (0 all, 100 main, 400 ACE, 700 LEAP)
 *   AC "x"                                         acknowledges MS: index rows follow, then stream
 *   ID {"67":mode}                                 the indices page: index rows as "ID"
 * Replies (server -> client):
 *   MS on connect: parallel lists per sector row: 265 name, 6 sector code, 211 volume (lots),
 *      221 value (RM), 222 trades, 223 stocks traded, 224 up minus down, 214 up, 215 down, 217 untraded,
 *      216 unchanged, 219 suspended (all Integer but 265)
 *   II / ID index row: 23 tag, 264 name, 28 value, 24 previous close
 *   SG (to RS), SU (to RQ) stock row: 66 request id, 1 index (= the code as a number), 33 code,
 *      38 name, 35 board, 180 currency, 87 last done (0 = no trade yet), 153 previous close,
 *      152 reference, 83 upper limit, 84 lower limit, 88 best buy, 89 best sell, 101 volume (lots),
 *      102 value (RM), 103 trades, 90 open, 85 high, 86 low
 *   MD (to RP): 1 index, 66 122, 71 1 (full snapshot), 79 buy levels, 80 sell levels, 153, 152,
 *      209 prices, 210 quantities (lots), 91 orders; buys (best first) then sells (best first)
 *   SC (to RV): parallel lists per stock: 265 name, 6 code, 211 volume, 221 value, 222 trades,
 *      223 buy % (0-100), 214 open, 215 high, 217 low, 219 last, 216 change % text ("+1.23")
 */
public class StreamingStub extends WebSocketServer {

    public static final int DEFAULT_PORT = 8282;
    public static StreamingStub running;

    static final String[][] SECTORS = {{"All", "0"}, {"Main Market", "100"}, {"ACE Market", "400"}, {"LEAP Market", "700"}};

    static class Stock {
        final String code, name;
        final int board, prev;
        int last, open, high, low, volume, value, trades, buyVolume;
        final int[] buyQty = new int[5], sellQty = new int[5], buyOrders = new int[5], sellOrders = new int[5];

        Stock(String code, String name, int board, int prev) {
            this.code = code;
            this.name = name;
            this.board = board;
            this.prev = prev;
        }
    }

    static class Index {
        final int tag, prev;
        final String name;
        int value;

        Index(int tag, String name, int prev) {
            this.tag = tag;
            this.name = name;
            this.prev = prev;
            this.value = prev;
        }
    }

    static class Client {
        final Map<Integer, Set<String>> groups = new HashMap<>();
        final Map<Integer, Integer> quotes = new HashMap<>();
        final Set<Integer> depth = new HashSet<>();
        boolean acked, indices;
    }

    final Map<String, Stock> stocks = new LinkedHashMap<>();
    final List<Index> indexList = new ArrayList<>();
    final Map<WebSocket, Client> clients = new HashMap<>();
    final Random random = new Random(7);
    final CountDownLatch started = new CountDownLatch(1);
    Exception startError;

    public StreamingStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        addStock("1155", "MAYBANK", 100, 9500);
        addStock("1295", "PBBANK", 100, 4420);
        addStock("5347", "TENAGA", 100, 13200);
        addStock("6888", "AXIATA", 100, 2540);
        addStock("7113", "TOPGLOV", 100, 935);
        addStock("5250", "ACECO", 400, 480);
        addStock("5251", "ACETECH", 400, 1120);
        addStock("7001", "LEAPCO", 700, 255);
        addStock("6001", "GOLDETF", 600, 1250);
        indexList.add(new Index(200, "FBM KLCI", 1600250));
        indexList.add(new Index(840, "FBM EMAS", 11850500));
        indexList.add(new Index(863, "FBM ACE", 5210000));
        indexList.add(new Index(871, "FBM Small Cap", 16400750));
    }

    void addStock(String code, String name, int board, int prev) {
        Stock s = new Stock(code, name, board, prev);
        if (board != 700) {
            trade(s, prev + tick(prev) * (random.nextInt(5) - 2));
        } else {
            refreshDepth(s);
        }
        stocks.put(code, s);
    }

    public static StreamingStub start(int port) {
        StreamingStub stub = new StreamingStub(port);
        stub.setDaemon(true);
        stub.start();
        try {
            stub.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (stub.startError != null) {
            throw new IllegalStateException("StreamingStub could not start on port " + port, stub.startError);
        }
        return stub;
    }

    public static synchronized StreamingStub ensureStarted() {
        if (running == null) {
            running = start(DEFAULT_PORT);
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("StreamingStub on port " + start(DEFAULT_PORT).getPort());
        Thread.currentThread().join();
    }

    @Override
    public void onStart() {
        Timer timer = new Timer("streaming-stub", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000);
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        clients.put(conn, new Client());
        JsonArray message = new JsonArray();
        add(message, "MS", summary());
        conn.send(message.toString());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        clients.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Client client = clients.get(conn);
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (client == null || !request.has("mt")) {
            return;
        }
        String mt = request.get("mt").getAsString();
        JsonElement element = request.get("data");
        JsonObject data = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        int mode = data.has("67") ? data.get("67").getAsInt() : 2;
        JsonArray reply = new JsonArray();
        if (mt.equals("RS")) {
            int id = data.get("66").getAsInt();
            Set<String> codes = new HashSet<>();
            for (JsonElement code : data.getAsJsonArray("1")) {
                Stock s = stocks.get(code.getAsString());
                if (s != null) {
                    codes.add(s.code);
                    add(reply, "SG", row(s, id));
                }
            }
            if (mode == 1) {
                client.groups.put(id, codes);
            } else {
                client.groups.remove(id);
            }
        } else if (mt.equals("RQ") || mt.equals("RP")) {
            int index = data.get("1").getAsInt();
            Stock s = stocks.get(String.valueOf(index));
            if (s != null && mt.equals("RQ")) {
                int id = data.get("66").getAsInt();
                add(reply, "SU", row(s, id));
                if (mode == 1) {
                    client.quotes.put(index, id);
                } else {
                    client.quotes.remove(index);
                }
            } else if (s != null) {
                add(reply, "MD", depth(s));
                if (mode == 1) {
                    client.depth.add(index);
                } else {
                    client.depth.remove(index);
                }
            }
        } else if (mt.equals("RV")) {
            add(reply, "SC", sector(data.get("6").getAsInt()));
        } else if (mt.equals("AC") || mt.equals("ID")) {
            String type = mt.equals("AC") ? "II" : "ID";
            for (Index index : indexList) {
                add(reply, type, indexRow(index));
            }
            if (mt.equals("AC")) {
                client.acked = true;
            } else {
                client.indices = mode == 1;
            }
        }
        if (mode != 0 && reply.size() > 0) {
            conn.send(reply.toString());
        }
    }

    /** Moves one stock by a tick (a trade) and one index, and streams the changes. */
    synchronized void tick() {
        List<Stock> all = new ArrayList<>(stocks.values());
        Stock s = all.get(random.nextInt(all.size()));
        int base = s.last == 0 ? s.prev : s.last;
        int price = base + tick(base) * (random.nextInt(3) - 1);
        trade(s, Math.max(lower(s), Math.min(upper(s), price)));
        Index index = indexList.get(random.nextInt(indexList.size()));
        index.value += (random.nextInt(201) - 100) * 10;
        int number = Integer.parseInt(s.code);
        for (Map.Entry<WebSocket, Client> entry : clients.entrySet()) {
            Client client = entry.getValue();
            JsonArray message = new JsonArray();
            for (Map.Entry<Integer, Set<String>> group : client.groups.entrySet()) {
                if (group.getValue().contains(s.code)) {
                    add(message, "SG", row(s, group.getKey()));
                }
            }
            if (client.quotes.containsKey(number)) {
                add(message, "SU", row(s, client.quotes.get(number)));
            }
            if (client.depth.contains(number)) {
                add(message, "MD", depth(s));
            }
            if (client.acked) {
                add(message, "II", indexRow(index));
            }
            if (client.indices) {
                add(message, "ID", indexRow(index));
            }
            if (message.size() > 0 && entry.getKey().isOpen()) {
                entry.getKey().send(message.toString());
            }
        }
    }

    void trade(Stock s, int price) {
        int lots = 1 + random.nextInt(50);
        s.open = s.open == 0 ? price : s.open;
        s.high = Math.max(s.high, price);
        s.low = s.low == 0 ? price : Math.min(s.low, price);
        if (random.nextBoolean()) {
            s.buyVolume += lots;
        }
        s.last = price;
        s.volume += lots;
        s.value += (int) ((long) price * lots * 100 / 1000);
        s.trades++;
        refreshDepth(s);
    }

    void refreshDepth(Stock s) {
        for (int i = 0; i < 5; i++) {
            s.buyQty[i] = 1 + random.nextInt(500);
            s.sellQty[i] = 1 + random.nextInt(500);
            s.buyOrders[i] = 1 + random.nextInt(20);
            s.sellOrders[i] = 1 + random.nextInt(20);
        }
    }

    /** Tick size in thousandths by price band. */
    static int tick(int price) {
        return price < 1000 ? 5 : price < 10000 ? 10 : price < 100000 ? 20 : 100;
    }

    /** The limits: previous close +-30%, on the tick. */
    static int upper(Stock s) {
        int price = s.prev * 13 / 10;
        return price - price % tick(price);
    }

    static int lower(Stock s) {
        int price = s.prev * 7 / 10, tick = tick(price);
        return (price + tick - 1) / tick * tick;
    }

    static int[] buyPrices(Stock s) {
        int[] prices = new int[5];
        int price = s.last == 0 ? s.prev : s.last;
        for (int i = 0; i < 5; i++) {
            prices[i] = price;
            price -= tick(price - 1);
        }
        return prices;
    }

    static int[] sellPrices(Stock s) {
        int[] prices = new int[5];
        int price = s.last == 0 ? s.prev : s.last;
        for (int i = 0; i < 5; i++) {
            price += tick(price);
            prices[i] = price;
        }
        return prices;
    }

    static void add(JsonArray message, String mt, JsonObject data) {
        JsonObject item = new JsonObject();
        item.addProperty("mt", mt);
        item.add("data", data);
        message.add(item);
    }

    static JsonObject row(Stock s, int requestId) {
        JsonObject row = new JsonObject();
        row.addProperty("66", requestId);
        row.addProperty("1", Integer.parseInt(s.code));
        row.addProperty("33", s.code);
        row.addProperty("38", s.name);
        row.addProperty("35", s.board);
        row.addProperty("180", "MYR");
        row.addProperty("87", s.last);
        row.addProperty("153", s.prev);
        row.addProperty("152", s.prev);
        row.addProperty("83", upper(s));
        row.addProperty("84", lower(s));
        row.addProperty("88", buyPrices(s)[0]);
        row.addProperty("89", sellPrices(s)[0]);
        row.addProperty("101", s.volume);
        row.addProperty("102", s.value);
        row.addProperty("103", s.trades);
        row.addProperty("90", s.open);
        row.addProperty("85", s.high);
        row.addProperty("86", s.low);
        return row;
    }

    static JsonObject depth(Stock s) {
        JsonObject row = new JsonObject();
        JsonArray prices = new JsonArray(), quantities = new JsonArray(), orders = new JsonArray();
        for (int i = 0; i < 5; i++) {
            prices.add(buyPrices(s)[i]);
            quantities.add(s.buyQty[i]);
            orders.add(s.buyOrders[i]);
        }
        for (int i = 0; i < 5; i++) {
            prices.add(sellPrices(s)[i]);
            quantities.add(s.sellQty[i]);
            orders.add(s.sellOrders[i]);
        }
        row.addProperty("1", Integer.parseInt(s.code));
        row.addProperty("66", 122);
        row.addProperty("71", 1);
        row.addProperty("79", 5);
        row.addProperty("80", 5);
        row.addProperty("153", s.prev);
        row.addProperty("152", s.prev);
        row.add("209", prices);
        row.add("210", quantities);
        row.add("91", orders);
        return row;
    }

    static JsonObject indexRow(Index index) {
        JsonObject row = new JsonObject();
        row.addProperty("23", index.tag);
        row.addProperty("264", index.name);
        row.addProperty("28", index.value);
        row.addProperty("24", index.prev);
        return row;
    }

    static boolean inSector(Stock s, int sector) {
        return sector == 0 || (s.board >= sector && s.board < sector + 100);
    }

    JsonObject summary() {
        String[] keys = {"265", "6", "211", "221", "222", "223", "224", "214", "215", "217", "216", "219"};
        JsonObject data = new JsonObject();
        for (String key : keys) {
            data.add(key, new JsonArray());
        }
        for (String[] sector : SECTORS) {
            int code = Integer.parseInt(sector[1]);
            int value = 0, volume = 0, traded = 0, trades = 0, up = 0, down = 0, untraded = 0, unchanged = 0;
            for (Stock s : stocks.values()) {
                if (inSector(s, code)) {
                    value += s.value;
                    volume += s.volume;
                    trades += s.trades;
                    traded += s.trades > 0 ? 1 : 0;
                    untraded += s.trades == 0 ? 1 : 0;
                    up += s.trades > 0 && s.last > s.prev ? 1 : 0;
                    down += s.trades > 0 && s.last < s.prev ? 1 : 0;
                    unchanged += s.trades > 0 && s.last == s.prev ? 1 : 0;
                }
            }
            data.getAsJsonArray("265").add(sector[0]);
            int[] numbers = {code, volume, value, trades, traded, up - down, up, down, untraded, unchanged, 0};
            for (int i = 0; i < numbers.length; i++) {
                data.getAsJsonArray(keys[i + 1]).add(numbers[i]);
            }
        }
        return data;
    }

    JsonObject sector(int code) {
        String[] keys = {"265", "6", "211", "221", "222", "223", "214", "215", "217", "219", "216"};
        JsonObject data = new JsonObject();
        for (String key : keys) {
            data.add(key, new JsonArray());
        }
        for (Stock s : stocks.values()) {
            if (inSector(s, code)) {
                data.getAsJsonArray("265").add(s.name);
                data.getAsJsonArray("6").add(s.code);
                int[] numbers = {s.volume, s.value, s.trades, s.volume == 0 ? 0 : s.buyVolume * 100 / s.volume, s.open, s.high, s.low, s.last};
                for (int i = 0; i < numbers.length; i++) {
                    data.getAsJsonArray(keys[i + 2]).add(numbers[i]);
                }
                double change = s.last == 0 ? 0 : (s.last - s.prev) * 100.0 / s.prev;
                data.getAsJsonArray("216").add(String.format(Locale.US, "%+.2f", change));
            }
        }
        return data;
    }
}
