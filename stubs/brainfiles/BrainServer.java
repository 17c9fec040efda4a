/*
 * Stand-in for the app's data server (brainfiles.example), which can't be had here. It serves the
 * placeholder archive at /elements/appbrain.zip with its Content-Length, and 404 for anything
 * else. The app reaches it through the JVM's proxy setting (http.proxyHost, http.proxyPort).
 * The archive holds the pages in stubs/pages, the marker entry 25FEB, and for each page
 * <view>.html the frames <view>01.jpg .. <view>36.jpg and <view>.labels.jpg, made here: each one
 * solid circle whose hue tells the frame, the labels image a grey square.
 */
package brainfiles;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class BrainServer {
    private static byte[] archive;

    /** Starts the server on a free loopback port; with no archive it answers 404 to everything. */
    public static HttpServer start(byte[] zip) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = zip != null && exchange.getRequestURI().getPath().equals("/elements/appbrain.zip");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? zip.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(zip);
            }
        });
        server.start();
        return server;
    }

    /** Points the JVM's HTTP proxy at the server. */
    public static void useAsProxy(HttpServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The placeholder archive, built once from stubs/pages. */
    public static synchronized byte[] archive() throws IOException {
        if (archive != null) return archive;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "25FEB", new byte[0]);
            for (File page : new File("stubs/pages").listFiles()) {
                String name = page.getName();
                put(zip, name, Files.readAllBytes(page.toPath()));
                if (name.startsWith("_")) continue;
                String view = name.substring(0, name.length() - ".html".length());
                for (int i = 1; i <= 36; i++) {
                    put(zip, String.format("%s%02d.jpg", view, i), jpeg(Color.getHSBColor(i / 36f, 0.8f, 1f), false));
                }
                put(zip, view + ".labels.jpg", jpeg(Color.LIGHT_GRAY, true));
            }
        }
        return archive = bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] jpeg(Color color, boolean square) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        if (square) g.fillRect(8, 8, 80, 80);
        else g.fillOval(8, 8, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
