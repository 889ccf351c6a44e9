/*
 * Stand-in for the Facebook SDK's graph requests (the graph is not to be had here). The graph
 * answers from the device's own picture folders: each folder of Pictures is an album ("me/albums";
 * an empty one has no cover photo), and its JPEGs are its photos ("<album id>/photos", the first
 * page of 25), whose images are served over this machine's loopback address by PhotoServer.
 * Callbacks arrive on the UI thread.
 */
package com.facebook;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    private Request(Session session, String graphPath, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, callback);
    }

    public static void executeGraphPathRequestAsync(Session session, String graphPath, Callback callback) {
        newGraphPathRequest(session, graphPath, callback).executeAsync();
    }

    /**
     * The real SDK's executeAsync returns a RequestAsyncTask and sends the request in the
     * background. This one builds the answer at once on the calling thread and returns nothing;
     * only the callback is posted.
     */
    public void executeAsync() {
        JSONObject answer = null;
        try {
            if (session.isOpened()) answer = answer(graphPath);
        } catch (JSONException e) {
            answer = null;
        }
        final Response response = new Response(null == answer ? null : new GraphObject(answer));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private static final FileFilter JPEGS = new FileFilter() {
        public boolean accept(File f) {
            String n = f.getName().toLowerCase();
            return f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg"));
        }
    };

    private static File[] photos(File album) {
        File[] files = album.listFiles(JPEGS);
        if (null == files) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static final int PAGE = 25;

    private static JSONObject answer(String path) throws JSONException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        JSONArray data = new JSONArray();
        if ("me/albums".equals(path)) {
            File[] folders = pictures.listFiles();
            if (null != folders) {
                Arrays.sort(folders);
                for (File folder : folders) {
                    if (!folder.isDirectory()) continue;
                    File[] photos = photos(folder);
                    JSONObject album = new JSONObject().put("id", folder.getName()).put("name", folder.getName())
                            .put("count", photos.length);
                    if (0 < photos.length) album.put("cover_photo", photos[0].getName());
                    data.put(album);
                }
            }
        } else if (path.endsWith("/photos")) {
            File album = new File(pictures, path.substring(0, path.length() - "/photos".length()));
            for (File photo : photos(album)) {
                if (PAGE == data.length()) break;
                String full = PhotoServer.url("photo", photo), thumb = PhotoServer.url("thumb", photo);
                JSONArray images = new JSONArray()
                        .put(new JSONObject().put("source", full))
                        .put(new JSONObject().put("source", full))
                        .put(new JSONObject().put("source", thumb));
                data.put(new JSONObject().put("id", photo.getName()).put("images", images));
            }
        } else {
            return null;
        }
        return new JSONObject().put("data", data);
    }
}
