// Stand-in for the host app com.meta.box's content provider, which the assist app reads through
// HostDataProvider: a row put under a path with a query answers the queries carrying those parameters,
// a row under the bare path any other query of it, no row null. It records calls, queried paths, played
// time and the client binder the app pushes, and hands out its main server and download callback.
package com.meta.box.function.assist.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.meta.box.function.assist.bridge.HostDownloadCallback;
import com.meta.box.function.assist.bridge.HostMainServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "com.meta.box.function.assist.provider.DataProvider";

    private final Map<String, ContentValues> rows = new HashMap<>();
    /** The host's played-time cache: milliseconds per game package, added by updatePlayedTime queries. */
    public final Map<String, Long> playedTime = new HashMap<>();
    /** Each call: the action under "action" plus the extras sent with it. */
    public final List<Bundle> calls = new ArrayList<>();
    public final List<String> queried = new ArrayList<>();
    /** The app's IAssistService binder, as last pushed. */
    public volatile IBinder client;
    public final HostMainServer server = new HostMainServer();
    public final HostDownloadCallback downloadCallback = new HostDownloadCallback();

    /** Sets the row served under path (with a query or bare) and notifies the observers of its uri. */
    public void put(String path, ContentValues values) {
        synchronized (rows) {
            rows.put(path, new ContentValues(values));
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + path), null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("/updatePlayedTime".equals(uri.getPath())) {
            String pkg = uri.getQueryParameter("metaapp_assist_pkg_key");
            long played = Long.parseLong(uri.getQueryParameter("playedTime"));
            synchronized (playedTime) {
                Long before = playedTime.get(pkg);
                playedTime.put(pkg, (before == null ? 0L : before) + played);
            }
        }
        synchronized (queried) {
            queried.add(uri.getPath());
        }
        ContentValues row = row(uri);
        if (row == null) return "/updatePlayedTime".equals(uri.getPath()) ? new MatrixCursor(new String[0]) : null;
        String[] columns = row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object value = row.get(columns[i]);
            values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
        }
        cursor.addRow(values);
        return cursor;
    }

    /** The row put under the uri's path with a query whose parameters the uri carries, else under the bare path. */
    private ContentValues row(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        synchronized (rows) {
            for (Map.Entry<String, ContentValues> entry : rows.entrySet()) {
                Uri key = Uri.parse(entry.getKey());
                if (key.getQuery() == null || !path.equals(key.getPath())) continue;
                boolean asked = true;
                for (String name : key.getQueryParameterNames()) {
                    asked &= key.getQueryParameter(name).equals(uri.getQueryParameter(name));
                }
                if (asked) return entry.getValue();
            }
            return rows.get(path);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("updateHostMainClient".equals(method)) {
            client = extras == null ? null : extras.getBinder("metaapp_assist_binder_key");
            return null;
        }
        if ("getHostMainServer".equals(method) || "getHostMainDownloadCallback".equals(method)) {
            Bundle result = new Bundle();
            result.putBinder("metaapp_assist_binder_key", "getHostMainServer".equals(method) ? server : downloadCallback);
            result.putInt("metaapp_assist_pid_key", Process.myPid());
            return result;
        }
        if (!"dispatchCallMethodByAction".equals(method)) return null;
        Bundle call = new Bundle();
        call.putString("action", arg);
        if (extras != null) call.putAll(extras);
        synchronized (calls) {
            calls.add(call);
        }
        return call;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
