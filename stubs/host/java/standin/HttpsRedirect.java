// Host helper, not part of the app: sends every https URL of this JVM to the local storage stand-in server.
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Installs, once per JVM, a URL stream handler factory whose "https" handler opens
 * http://127.0.0.1:port/host/path (query kept) with the JDK's own http handler, so the connection
 * is a plain HttpURLConnection. Other protocols keep their default handlers. The port lives in a
 * system property, so classes loaded by several class loaders (Robolectric sandboxes) share it and
 * the factory is installed only once.
 */
public final class HttpsRedirect {

    static final String PORT_PROPERTY = "standin.https.port";
    static final String INSTALLED_PROPERTY = "standin.https.installed";

    private HttpsRedirect() {
    }

    /** Points https at 127.0.0.1:port; installs the factory on the first call in this JVM. */
    public static synchronized void install(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (System.getProperty(INSTALLED_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory(new Factory());
            System.setProperty(INSTALLED_PROPERTY, "true");
        }
    }

    /** The port https is sent to now, or -1 before install. */
    public static int port() {
        return Integer.parseInt(System.getProperty(PORT_PROPERTY, "-1"));
    }

    /** The local http URL that stands for the given https URL. */
    static URL target(URL u) throws IOException {
        return new URL("http", "127.0.0.1", port(), "/" + u.getHost() + u.getFile());
    }

    private static final class Factory implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return "https".equals(protocol) ? new Handler() : null;
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return openConnection(u);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
