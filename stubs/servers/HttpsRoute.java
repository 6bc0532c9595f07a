/*
 * Part of the loopback servers (ChatbotDirectoryServer, LogUploadServer): while open, HTTPS requests
 * for the given host names reach the given handler on loopback. The JVM's proxy selector names a
 * tunnelling proxy for those hosts, which hands each CONNECT to an HTTPS server whose key is made for
 * them, certified by the run's key (javax.net.ssl.keyStore, which the run also trusts).
 */
package servers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class HttpsRoute {

    private final Set<String> hosts;
    private final HttpHandler handler;
    private final String name;
    private HttpsServer https;
    private final ServerSocket tunnel;
    private final ProxySelector previous = ProxySelector.getDefault();

    public HttpsRoute(Set<String> hosts, HttpHandler handler, String name) throws IOException {
        this.hosts = hosts;
        this.handler = handler;
        this.name = name;
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel, name + "-proxy");
        accept.setDaemon(true);
        accept.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "https".equals(uri.getScheme()) && hosts.contains(uri.getHost()) ? List.of(proxy) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * The HTTPS server, made at the first request with the TLS of the JVM's first security provider
     * then (the host installs its own as it sets up the app).
     */
    private synchronized HttpsServer https() throws IOException {
        if (https == null) {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            try {
                https.setHttpsConfigurator(new HttpsConfigurator(tls(hosts)));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            https.createContext("/", handler);
            https.start();
        }
        return https;
    }

    /** TLS with a new key whose certificate, issued by the run's key, names the given domains. */
    private SSLContext tls(Collection<String> domains) throws GeneralSecurityException, IOException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore run = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), password);
        String alias = run.aliases().nextElement();
        X509Certificate issuer = (X509Certificate) run.getCertificate(alias);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair key = generator.generateKeyPair();
        List<GeneralName> names = new ArrayList<>();
        for (String domain : domains) {
            names.add(new GeneralName(GeneralName.dNSName, domain));
        }
        long now = System.currentTimeMillis();
        Certificate certificate;
        try {
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
                    BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L),
                    new X500Principal("CN=" + name), key.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])))
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build((PrivateKey) run.getKey(alias, password))));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", key.getPrivate(), password, new Certificate[] {certificate, issuer});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Each CONNECT to one of the hosts is answered and tunnelled to the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                Socket target = new Socket(InetAddress.getLoopbackAddress(), https().getAddress().getPort());
                InputStream in = client.getInputStream();
                for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; last = last << 8 | b) {
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, target.getOutputStream(), client, target);
                pipe(target.getInputStream(), client.getOutputStream(), client, target);
            } catch (IOException e) {
                // the route closed
            }
        }
    }

    private void pipe(InputStream from, OutputStream to, Socket... sockets) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException e) {
                // a side closed
            }
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }, name + "-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    /** The hosts go back to the JVM's previous proxy selector. */
    public synchronized void close() {
        if (https != null) {
            https.stop(0);
        }
        ProxySelector.setDefault(previous);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
