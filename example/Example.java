/*
 * Runs a server and a client in one process and prints three lines: the reply to a call, the
 * subscription result and a published message. The library delivers results through callbacks, so
 * each callback adds a string to a blocking queue and main waits up to five seconds for each one.
 * If nothing arrives in time, poll returns null and "null" is printed. Main waits for the call and
 * for the subscription to be confirmed before it publishes, so the message has a subscriber to
 * reach.
 */
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.miririo.vsoa.CBCall;
import com.miririo.vsoa.CBOnCall;
import com.miririo.vsoa.CBSubscribe;
import com.miririo.vsoa.Client;
import com.miririo.vsoa.ClientOption;
import com.miririo.vsoa.Error;
import com.miririo.vsoa.Payload;
import com.miririo.vsoa.Request;
import com.miririo.vsoa.Server;
import com.miririo.vsoa.ServerOption;

/**
 * Starts a server with one call handler, connects a client to it, makes a call, subscribes to a
 * topic and receives what the server publishes on it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new ServerOption("example server", null));
        server.on("/hello", new CBOnCall() {
            @Override
            public boolean Callback(String url, Server.CliHandle cid, Request request, Payload payload) {
                // Passing request.seqno back ties this reply to the request it answers, and the
                // reply's param is built from the caller's param.
                return cid.reply(0, request.seqno, new Payload("hello, " + payload.param, null));
            }
        });
        // Port 0 lets the system choose a free port, which is why the client URL is later built
        // from server.address().getPort().
        server.start(new InetSocketAddress("127.0.0.1", 0), null);

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Client client = new Client(new ClientOption(null)) {
            @Override
            protected void onMessage(String path, Payload msg, boolean quick) {
                received.add("message on " + path + ": " + msg.param);
            }
        };
        // Throwing here stops the example early, so the later polls do not just print null after
        // their timeouts.
        if (!client.connect("vsoa://127.0.0.1:" + server.address().getPort(), null, 3000))
            throw new IllegalStateException("connect failed");

        client.call("/hello", Request.VSOA_METHOD_GET, new Payload("client", null), new CBCall() {
            @Override
            public void callback(Error error, Payload reply, int code) {
                received.add(error == null ? "reply: " + reply.param : "call failed: " + error.message);
            }
        }, 3000);
        // The call's 3000 ms timeout is shorter than this five-second wait, so a call that times
        // out still prints its failure line here.
        System.out.println(received.poll(5, TimeUnit.SECONDS));

        client.subscribe("/news", new CBSubscribe() {
            @Override
            public void callback(Error error) {
                received.add(error == null ? "subscribed to /news" : "subscribe failed: " + error.message);
            }
        });
        System.out.println(received.poll(5, TimeUnit.SECONDS));
        // The publish comes only after the subscribe callback's line has been awaited, so the
        // client is normally subscribed to /news by now.
        server.publish("/news", new Payload("the news", null));
        System.out.println(received.poll(5, TimeUnit.SECONDS));

        client.close();
        server.close();
    }
}
