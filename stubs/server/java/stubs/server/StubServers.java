/*
 * Stand-in for the servers the app calls and that can't be had here (the content API 1.8, its media and map
 * hosts, the private client API 1.0, the sign-in service, the phone-subscription API, the storage the stories' media
 * are uploaded to, the analytics service): one small server answering
 * from the data set in stubs/server/data, with real filtering, paging and storing of what is sent. Not the real
 * services.
 *
 * The app reaches it through a setting, the JVM's proxy properties (http.proxyHost/Port, https.proxyHost/Port,
 * set in surefire's argLine and in the start command), plus a trust store holding the stand-in's certificate
 * (javax.net.ssl.trustStore, made at build time by stubs/server/prepare.sh). The stand-in listens as an HTTP
 * proxy on that host and port: the TLS of a "CONNECT host:443" tunnel ends here with that certificate, and the
 * HTTP inside it, like plain proxied HTTP, goes to an internal HTTP server that hands each request to the API
 * registered for the first label of its Host header.
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServers {
    /** One API of the stand-in, answering the requests for its host names. */
    public interface Api {
        void serve(Call call) throws IOException;
    }

    private static final String PASSWORD = "stubpass";
    private static StubServers sInstance;

    public final ContentApi content;
    public final MediaFiles media;
    public final PrivateApi privateApi;
    public final CognitoApi cognito;
    public final PhoneApi phone;
    public final S3Api s3;
    public final PinpointApi pinpoint;
    /** Every request served, as "METHOD host/path?query", for tests to check what reached the servers. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Api> mApis = new ConcurrentHashMap<>();
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket mProxy;
    private HttpServer mHttp;
    private final Map<java.security.Provider, SSLContext> mTls = new ConcurrentHashMap<>();
    private KeyManagerFactory mKeys;

    private StubServers() throws IOException {
        File data = new File(System.getProperty("stubs.data", "stubs/server/data"));
        content = new ContentApi(new ContentData(new File(data, "content.json")));
        media = new MediaFiles(content.data, new File(targetDir(), "stub-media"));
        privateApi = new PrivateApi();
        route("api", content);
        route("media", media);
        route("mbtiles", media);
        route("client-private-api", privateApi);
        cognito = new CognitoApi();
        route("cognito-idp", cognito);
        route("cognito-identity", cognito);
        privateApi.tokens = cognito::openIdTokenValid;
        privateApi.published = (story, contentProvider) -> content.publishStory(story.get("uuid").getAsString(), story, contentProvider);
        privateApi.unpublished = uuid -> content.publishStory(uuid, null, null);
        phone = new PhoneApi();
        route("redeem-api", phone);
        s3 = new S3Api();
        route("s3-eu-west-1", s3);
        route("s3-accelerate", s3);
        route("sts", s3);
        s3.webIdentityTokens = cognito::openIdTokenValid;
        pinpoint = new PinpointApi();
        route("pinpoint", pinpoint);
    }

    /**
     * Starts the stand-in once (later calls return the running one) and points this JVM's proxy port at it. It
     * listens on the port the proxy properties name, or on a free one when that is taken (another build on this
     * machine), and then sets the properties to that port.
     */
    public static synchronized StubServers start() {
        try {
            if (sInstance == null) {
                StubServers s = new StubServers();
                s.listen();
                sInstance = s;
            }
            String port = Integer.toString(sInstance.mProxy.getLocalPort());
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
            return sInstance;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** Starts the stand-in alone (as the proxy localhost:18080 unless the proxy properties say otherwise) and keeps it running. */
    public static void main(String[] args) throws Exception {
        for (String scheme : new String[]{"http", "https"}) {
            if (System.getProperty(scheme + ".proxyHost") == null) System.setProperty(scheme + ".proxyHost", "localhost");
            if (System.getProperty(scheme + ".proxyPort") == null) System.setProperty(scheme + ".proxyPort", "18080");
        }
        StubServers s = start();
        System.out.println("Stand-in servers: proxy " + System.getProperty("https.proxyHost") + ":" + s.mProxy.getLocalPort()
                + ", certificate " + new File(targetDir(), "stub.crt").getAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Adds an API for a host, or for the hosts whose first label is the given one ("api" for api.audioguide.example), or,
     * failing those, whose second label is ("s3-accelerate" for a bucket's host, <bucket>.s3-accelerate.amazonaws.com).
     */
    public void route(String hostOrFirstLabel, Api api) {
        mApis.put(hostOrFirstLabel, api);
    }

    /** Forgets what was stored and served, back to the data set as shipped. */
    public void reset() throws IOException {
        content.reset();
        privateApi.reset();
        cognito.reset();
        phone.reset();
        s3.reset();
        pinpoint.reset();
        requests.clear();
    }

    /** The folder of the stand-in's build-time files: where the trust store setting points, else target/. */
    static File targetDir() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        return trustStore != null ? new File(trustStore).getAbsoluteFile().getParentFile() : new File("target");
    }

    private void listen() throws Exception {
        mKeys = keys();
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/", exchange -> {
            Call call = new Call(exchange);
            requests.add(call.method + " " + call.host + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
            try {
                String[] labels = call.host.split("\\.");
                Api api = mApis.getOrDefault(call.host, mApis.getOrDefault(labels[0], labels.length > 2 ? mApis.get(labels[1]) : null));
                if (api == null) {
                    call.error(404, "no stand-in for host " + call.host);
                } else {
                    api.serve(call);
                }
            } catch (Call.Refusal r) {
                call.error(r.status, r.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                call.error(500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        mHttp.setExecutor(mPool);
        mHttp.start();
        InetAddress proxyHost = InetAddress.getByName(System.getProperty("https.proxyHost", "localhost"));
        int port = Integer.getInteger("https.proxyPort", 0);
        try {
            mProxy = new ServerSocket(port, 50, proxyHost);
        } catch (BindException taken) {
            mProxy = new ServerSocket(0, 50, proxyHost);
        }
        mPool.execute(() -> {
            while (true) {
                try {
                    Socket client = mProxy.accept();
                    mPool.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private KeyManagerFactory keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(targetDir(), "stub-server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        return kmf;
    }

    /**
     * TLS from the provider the JVM would pick now. Robolectric puts Conscrypt first for each test, and next to it the
     * JDK's own TLS can't start; so the choice is made per connection, and nothing here asks for the default TLS
     * context early (that would fix the app's side to the JDK's TLS too).
     */
    private SSLContext tls() {
        return mTls.computeIfAbsent(java.security.Security.getProviders("SSLContext.TLS")[0], provider -> {
            try {
                SSLContext context = SSLContext.getInstance("TLS", provider);
                context.init(mKeys.getKeyManagers(), null, null);
                return context;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * One proxy connection: a CONNECT tunnel whose TLS ends here (the JVM's own TLS provider, Robolectric's Conscrypt
     * in tests), or plain proxied HTTP; either way the HTTP inside goes on to the internal HTTP server.
     */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            String line = readLine(in, head);
            if (line == null) return;
            if (line.startsWith("CONNECT ")) {
                while (line != null && !line.isEmpty()) line = readLine(in, head);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) tls().getSocketFactory().createSocket(c, c.getInetAddress().getHostAddress(), c.getPort(), false);
                tls.setUseClientMode(false);
                in = tls.getInputStream();
                out = tls.getOutputStream();
                head.reset();
            }
            try (Socket t = new Socket(InetAddress.getLoopbackAddress(), mHttp.getAddress().getPort())) {
                t.getOutputStream().write(head.toByteArray());
                InputStream from = in;
                mPool.execute(() -> {
                    try {
                        from.transferTo(t.getOutputStream());
                        t.shutdownOutput();
                    } catch (IOException ignored) {
                        // the other side closed
                    }
                });
                t.getInputStream().transferTo(out);
                out.flush();
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in, ByteArrayOutputStream copy) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            copy.write(b);
            if (b == '\n') return sb.toString().trim();
            sb.append((char) b);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
