/*
 * Part of the Facebook SDK stand-in: serves the photos of the device's picture folders over HTTP
 * on this machine's loopback address, whole ("/photo/<path>") or as a small thumbnail
 * ("/thumb/<path>"). Only files under Pictures are served.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class PhotoServer implements Runnable {

    private static final int THUMB_SIZE = 128;
    private static PhotoServer instance;

    private final ServerSocket socket;

    private PhotoServer() throws IOException {
        socket = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "PhotoServer");
        t.setDaemon(true);
        t.start();
    }

    static synchronized String url(String kind, File photo) {
        try {
            if (null == instance) instance = new PhotoServer();
        } catch (IOException e) {
            return null;
        }
        return "http://127.0.0.1:" + instance.socket.getLocalPort() + "/" + kind + Uri.encode(photo.getPath(), "/");
    }

    public void run() {
        while (true) {
            try (Socket s = socket.accept()) {
                serve(s);
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static void serve(Socket s) throws IOException {
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
        String[] parts = null == line ? new String[0] : line.split(" ");
        byte[] body = null;
        if (parts.length >= 2 && "GET".equals(parts[0])) {
            String path = Uri.decode(parts[1]);
            int slash = path.indexOf('/', 1);
            if (slash > 0) body = read(path.substring(1, slash), new File(path.substring(slash)));
        }
        OutputStream out = s.getOutputStream();
        if (null == body) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
        } else {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
        }
        out.flush();
    }

    private static byte[] read(String kind, File photo) throws IOException {
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath() + "/";
        if (!photo.getCanonicalPath().startsWith(pictures) || !photo.isFile()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if ("thumb".equals(kind)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getPath(), o);
            o.inJustDecodeBounds = false;
            o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / THUMB_SIZE);
            Bitmap thumb = BitmapFactory.decodeFile(photo.getPath(), o);
            if (null == thumb) return null;
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        } else if ("photo".equals(kind)) {
            try (FileInputStream in = new FileInputStream(photo)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            }
        } else {
            return null;
        }
        return bytes.toByteArray();
    }
}
