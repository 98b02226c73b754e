package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's servers (the H5 release server and any remote file): an HTTPS server on
 * localhost with a self-signed certificate that this JVM is made to trust. It serves the files of
 * a folder, and for a release folder and version also /manifest.json ({version, url, sha256,
 * size}) and /release.zip (the folder zipped). /redirect/<n>/<path> answers 302 to
 * /redirect/<n-1>/<path>, and at n = 1 to /<path>.
 */
public final class LocalServer implements AutoCloseable {
    public final HttpsServer server;
    public final String base;

    public LocalServer(File folder, File release, String version) throws Exception {
        char[] password = "localhost".toCharArray();
        File keys = File.createTempFile("localhost", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keys.getPath(), "-storepass", "localhost").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys)) {
            store.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        base = "https://localhost:" + server.getAddress().getPort();
        byte[] zip = release == null ? new byte[0] : zip(release);
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) sha256.append(String.format("%02x", b));
        String manifest = "{\"version\":\"" + version + "\",\"url\":\"" + base + "/release.zip\",\"sha256\":\"" + sha256
            + "\",\"size\":" + zip.length + "}";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/redirect/")) {
                String[] parts = path.split("/", 4);
                int left = Integer.parseInt(parts[2]) - 1;
                exchange.getResponseHeaders().add("Location", (left > 0 ? "/redirect/" + left + "/" : "/") + parts[3]);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            File file = new File(folder, path);
            byte[] body = release != null && path.equals("/manifest.json") ? manifest.getBytes("UTF-8")
                : release != null && path.equals("/release.zip") ? zip
                : folder != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            String type = path.endsWith(".json") ? "application/json" : URLConnection.guessContentTypeFromName(path);
            exchange.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
            exchange.close();
        });
        server.start();
    }

    static byte[] zip(File folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            for (File file : Files.walk(folder.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
                output.putNextEntry(new ZipEntry(folder.toPath().relativize(file.toPath()).toString().replace('\\', '/')));
                output.write(Files.readAllBytes(file.toPath()));
                output.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
