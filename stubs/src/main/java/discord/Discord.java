// Stand-in for Discord's API, not Discord: the REST call users/@me on 127.0.0.1:443 and the gateway on
// 127.0.0.2:443 that the real JDA logs in to, over TLS with the key named by javax.net.ssl.keyStore.
// It accepts only the bot tokens it is started with, and prints each bot's status as it comes online,
// and when it goes.
package discord;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class Discord extends WebSocketServer {
    static final String USER = "{\"id\":\"111111111111111111\",\"username\":\"Pelrorix\",\"discriminator\":\"0001\"";
    static final Pattern OP = Pattern.compile("\"op\":(\\d+)");
    static final Pattern STATUS = Pattern.compile("\"activities\":\\[\\{[^}]*\"name\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    public Discord(List<String> tokens) throws Exception {
        super(new InetSocketAddress("127.0.0.2", 443));
        SSLContext ssl = SSLContext.getDefault();
        HttpsServer rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/v10/users/@me", exchange -> {
            byte[] body = (USER + ",\"bot\":true}").getBytes();
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            boolean known = tokens.contains(token.replaceFirst("^Bot ", ""));
            // A token that is not listed gets 401 with no body here, whereas Discord's API sends a
            // JSON error body with it.
            exchange.sendResponseHeaders(known ? 200 : 401, known ? body.length : -1);
            if (known) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        rest.start();
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
        start();
    }

    @Override
    public void onStart() {
        System.out.println("Discord stand-in ready");
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        Matcher op = OP.matcher(message);
        String code = op.find() ? op.group(1) : "";
        if (code.equals("1")) {
            socket.send("{\"op\":11}");
        } else if (code.equals("2")) {
            Matcher status = STATUS.matcher(message);
            System.out.println("Discord: bot online, status: " + (status.find() ? "\"" + status.group(1) + "\"" : "none"));
            socket.send("{\"op\":0,\"t\":\"READY\",\"s\":1,\"d\":{\"user\":" + USER + "},\"guilds\":[],"
                    + "\"private_channels\":[],\"session_id\":\"1\"}}");
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        System.out.println("Discord: bot offline");
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    public static void main(String[] args) throws Exception {
        new Discord(List.of(args));
    }
}
