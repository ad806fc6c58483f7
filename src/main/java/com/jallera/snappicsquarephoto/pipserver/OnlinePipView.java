/*
 * Shows a full-size overlay listing the frames a server offers and saves a tapped frame's four
 * files into the app's files folder. open() and download() each do their network work on a new
 * thread through fetch, gather the results in locals, then post them to the main-thread handler,
 * which is the only place that changes names, thumbs, pipNames, the adapter and the status text.
 * names and thumbs are parallel lists filled together, index for index. pipNames comes from the
 * caller and marks which rows are already on disk; those rows get the downloaded label and ignore
 * taps.
 */
package com.jallera.snappicsquarephoto.pipserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kj.photo.editing.lab.p.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The online frame library, laid over the editor: lists the frames that the frame server
 * (pip_frame_server_url) offers and downloads a tapped one into getPipDirectory(ctx, name).
 */
public class OnlinePipView extends FrameLayout {
    /**
     * Declares no methods; setPipOnlineListener only stores the object.
     */
    public interface OnlinePipListener {
    }

    /** The files of a frame, on the server and in its folder. */
    static final String[] FILES = {"conf.json", "frame.png", "mask.png", "thumb.png"};

    /** Names of the frames already on disk; downloaded ones are added. */
    private final ArrayList<String> pipNames;
    /**
     * names and thumbs hold the same count in the same order, because getView reads thumbs at the
     * row's position; they must always change together.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();
    /**
     * Bound to the main looper, so the worker threads started by open and download post their
     * results here and lists and views change only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * fetch joins this to paths such as "frames" or "name/thumb.png" with no separator added in
     * between.
     */
    private final String serverUrl;
    final TextView statusView;
    final ListView listView;
    private final BaseAdapter adapter;
    private OnlinePipListener listener;

    public OnlinePipView(Context context, ArrayList<String> pipNames) {
        super(context);
        // The list is kept, not copied, so the caller sees each name that download adds.
        this.pipNames = pipNames;
        serverUrl = context.getString(R.string.pip_frame_server_url);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(ContextCompat.getColor(context, R.color.lib_footer_bg));
        // Keeps taps from reaching the editor below.
        setClickable(true);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setPadding(24, 24, 24, 24);
        column.addView(statusView);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return names.size();
            }

            @Override
            public Object getItem(int position) {
                return names.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Casting convertView is valid because every row this adapter creates is a
                // TextView.
                TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
                String name = names.get(position);
                // A frame already in pipNames shows the pip_online_downloaded string formatted
                // with its name; any other shows the bare name.
                row.setText(pipNames.contains(name) ? getContext().getString(R.string.pip_online_downloaded, name) : name);
                row.setTextColor(Color.WHITE);
                row.setPadding(24, 16, 24, 16);
                row.setCompoundDrawablePadding(24);
                // The thumbnail is drawn left of the text; thumbs.get(position) works only while
                // thumbs matches names in length.
                row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), thumbs.get(position)), null, null, null);
                return row;
            }
        };
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only frames not yet on disk start a download; a tap on a downloaded row does
                // nothing.
                if (!pipNames.contains(names.get(position))) {
                    download(names.get(position));
                }
            }
        });
        column.addView(listView);
        addView(column);
    }

    /** Where the downloaded frames live; with "" the folder of all of them. */
    public static File getPipDirectory(Context context, String name) {
        // For example, the name "hearts" resolves to the folder pip/hearts inside the app's files
        // directory.
        return new File(context.getFilesDir(), "pip/" + name);
    }

    public static void sortPipDirectories(File[] directories) {
        // Sorts in place by File's natural order, which compares the path names lexicographically.
        Arrays.sort(directories);
    }

    public void setPipOnlineListener(OnlinePipListener listener) {
        this.listener = listener;
    }

    /** Asks the server for its frames and their thumbnails, then shows them. */
    public void open() {
        // The status changes at once; the list keeps its old rows until the worker posts a result.
        statusView.setText(R.string.pip_online_loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> newNames = new ArrayList<String>();
                final ArrayList<Bitmap> newThumbs = new ArrayList<Bitmap>();
                boolean ok = false;
                try {
                    // The "frames" reply is decoded as UTF-8 into a JSON array of frame names;
                    // each name then costs one more request for its thumb.png (FILES[3]).
                    JSONArray list = new JSONArray(new String(fetch("frames"), "UTF-8"));
                    for (int i = 0; i < list.length(); i++) {
                        String name = list.getString(i);
                        // A single failed thumbnail fetch throws and discards the whole list,
                        // since ok is set only after the loop ends.
                        byte[] thumb = fetch(name + "/" + FILES[3]);
                        newNames.add(name);
                        // Name and bitmap are added together after the fetch succeeds, which keeps
                        // the two lists aligned; decodeByteArray gives null for bytes it cannot
                        // decode.
                        newThumbs.add(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
                    }
                    ok = true;
                } catch (IOException e) {
                    // ok stays false: the view says the list failed.
                } catch (JSONException e) {
                    // ok stays false: the view says the list failed.
                }
                // Copied into a final local so the posted Runnable can read it.
                final boolean loaded = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            // Replaces rather than appends, so opening the view again does not
                            // duplicate rows.
                            names.clear();
                            names.addAll(newNames);
                            thumbs.clear();
                            thumbs.addAll(newThumbs);
                            adapter.notifyDataSetChanged();
                            statusView.setText(R.string.pip_online_title);
                        } else {
                            statusView.setText(R.string.pip_online_list_failed);
                        }
                    }
                });
            }
        }).start();
    }

    /** Fetches all four files first, so a failed download leaves no folder behind. */
    void download(final String name) {
        statusView.setText(R.string.pip_online_loading);
        // The folder is resolved on the UI thread through getContext before the worker starts.
        final File directory = getPipDirectory(getContext(), name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    // All four bodies are held in memory first; a failed fetch throws before
                    // mkdirs runs, so nothing is written.
                    byte[][] data = new byte[FILES.length][];
                    for (int i = 0; i < FILES.length; i++) {
                        data[i] = fetch(name + "/" + FILES[i]);
                    }
                    directory.mkdirs();
                    for (int i = 0; i < FILES.length; i++) {
                        // Each file takes its server name; the stream is closed in finally even
                        // when write throws.
                        FileOutputStream out = new FileOutputStream(new File(directory, FILES[i]));
                        try {
                            out.write(data[i]);
                        } finally {
                            out.close();
                        }
                    }
                    ok = true;
                } catch (IOException e) {
                    // downloaded stays false: the view says so.
                }
                final boolean downloaded = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            // The guard keeps pipNames free of duplicates if the same frame is
                            // downloaded again.
                            if (!pipNames.contains(name)) {
                                pipNames.add(name);
                            }
                            // Rebinding the rows lets the new frame show its downloaded label.
                            adapter.notifyDataSetChanged();
                            statusView.setText(R.string.pip_online_title);
                        } else {
                            statusView.setText(getContext().getString(R.string.pip_online_download_failed, name));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the whole response body; any status other than 200 throws an IOException naming the
     * code and path, which both callers treat as failure.
     */
    private byte[] fetch(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        // Fifteen-second limits on connecting and on each read make a stalled server end in an
        // IOException (timeouts are IOExceptions) instead of a thread that waits forever.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on every exit from the try, including the throw for a non-200 status.
            connection.disconnect();
        }
    }
}
