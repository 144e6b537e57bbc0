// Stand-in for the native ad core's mediation pool and route protocol, reached through
// ShadowWasmModule's nativeMediationPool / nativeMediationProtocol (UTF-8 JSON in and out). It
// opens pools (refusing a non-positive space id), asks the shell for a load when a request waits
// with nothing ready and the pool is in the foreground, delivers loaded ads under leases,
// acknowledges lease events, releases consumed or invalid ads, ends waiting requests with no-fill
// when a load fails or passes its deadline, and names the PlaceholderAdapter loader for the ad
// type in every space's route. State comes from the calls only.
package com.tapsdk.tapad.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdCoreStandIn {
    /** Routes name the placeholder loader for their ad type: ADAPTER + "$" + ad type. */
    public static final String ADAPTER = "com.tapsdk.tapad.standin.PlaceholderAdapter";
    static final long LOAD_TIMEOUT_MS = 15000L;

    static final class Pool {
        final long id;
        final long spaceId;
        final String format;
        boolean foreground;
        JSONObject loadRequest = new JSONObject();
        final ArrayDeque<Long> waiting = new ArrayDeque<>();
        /** Load deadlines by load token. */
        final HashMap<Long, Long> loads = new HashMap<>();
        final LinkedHashSet<Long> available = new LinkedHashSet<>();
        /** Lease ids by handle. */
        final HashMap<Long, Long> leases = new HashMap<>();

        Pool(long id, long spaceId, String format) {
            this.id = id;
            this.spaceId = spaceId;
            this.format = format;
        }
    }

    private static final HashMap<String, Pool> byKey = new HashMap<>();
    private static final HashMap<Long, Pool> pools = new HashMap<>();
    private static long ids;

    public static synchronized int mediationPool(int action, byte[] request, byte[] scratch) {
        try {
            JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
            JSONArray commands = new JSONArray();
            JSONObject out = new JSONObject().put("commands", commands);
            if (action == 1) {
                Pool pool = open(in);
                if (pool == null) return -9821;
                out.put("pool_id", pool.id);
            } else {
                Pool pool = pools.get(in.optLong("pool_id"));
                if (pool == null) return -9812;
                if (!apply(pool, action, in, commands)) return -9822;
            }
            return write(out, scratch);
        } catch (JSONException | NumberFormatException e) {
            return -9823;
        }
    }

    public static synchronized int mediationProtocol(int action, byte[] request, byte[] scratch) {
        try {
            JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
            long spaceId = Long.parseLong(in.optString("space_id", "0"));
            if (action != 1) return -9622;
            if (spaceId <= 0) return -9621;
            JSONObject load = new JSONObject().put("space_id", String.valueOf(spaceId)).put("count", 1)
                    .put("is_preload", false).put("double_window", false).put("screen_type", 0);
            JSONObject codeBit = new JSONObject().put("id", "standin-" + spaceId + "-" + in.optString("ad_type"))
                    .put("adapter", ADAPTER + "$" + in.optString("ad_type"));
            JSONObject out = new JSONObject().put("request_id", "routes-" + (++ids)).put("load", load)
                    .put("routes", new JSONArray().put(new JSONObject().put("route_key", 1).put("code_bit", codeBit)));
            return write(out, scratch);
        } catch (JSONException | NumberFormatException e) {
            return -9623;
        }
    }

    private static int write(JSONObject out, byte[] scratch) {
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= scratch.length) System.arraycopy(bytes, 0, scratch, 0, bytes.length);
        return bytes.length;
    }

    private static Pool open(JSONObject in) {
        long spaceId = Long.parseLong(in.optString("space_id", "0"));
        if (spaceId <= 0) return null;
        String format = in.optString("format");
        String key = in.optString("scope_id") + "/" + spaceId + "/" + format;
        Pool pool = byKey.get(key);
        if (pool == null) {
            pool = new Pool(++ids, spaceId, format);
            byKey.put(key, pool);
            pools.put(pool.id, pool);
        }
        pool.foreground = in.optBoolean("foreground", true);
        return pool;
    }

    private static boolean apply(Pool pool, int action, JSONObject in, JSONArray commands) throws JSONException {
        long now = in.optLong("now_ms");
        JSONObject loadRequest = in.optJSONObject("load_request");
        if (loadRequest != null) pool.loadRequest = loadRequest;
        switch (action) {
            case 5: // a caller waits for an ad
                dropInvalid(pool, in, commands);
                long token = ++ids;
                pool.waiting.add(token);
                commands.put(command("request_opened").put("request_token", token));
                serve(pool, now, commands);
                return true;
            case 6: // a load's result
                if (pool.loads.remove(in.optLong("load_token")) == null) return true;
                JSONArray objects = in.optJSONArray("objects");
                if ("success".equals(in.optString("status")) && objects != null && objects.length() > 0) {
                    pool.available.add(objects.getJSONObject(0).getLong("handle"));
                    serve(pool, now, commands);
                } else if (pool.loads.isEmpty()) {
                    failWaiting(pool, commands);
                }
                return true;
            case 8:
                leaseEvent(pool, in, now, commands);
                return true;
            case 9: // foreground change or a wake: loads past their deadline fail, waiting callers may load
                pool.foreground = in.optBoolean("foreground", pool.foreground);
                dropInvalid(pool, in, commands);
                if (pool.loads.values().removeIf(deadline -> deadline <= now) && pool.loads.isEmpty()) {
                    failWaiting(pool, commands);
                }
                serve(pool, now, commands);
                return true;
            case 12:
                pools.remove(pool.id);
                byKey.values().remove(pool);
                return true;
            default:
                return false;
        }
    }

    private static JSONObject command(String kind) throws JSONException {
        return new JSONObject().put("kind", kind);
    }

    private static long refreshDelay(Pool pool) {
        return "banner".equals(pool.format) ? pool.loadRequest.optInt("slide_interval_seconds", 30) * 1000L : 0L;
    }

    private static void serve(Pool pool, long now, JSONArray commands) throws JSONException {
        while (!pool.waiting.isEmpty() && !pool.available.isEmpty()) {
            long handle = pool.available.iterator().next();
            pool.available.remove(handle);
            long leaseId = ++ids;
            pool.leases.put(handle, leaseId);
            commands.put(command("deliver").put("request_token", pool.waiting.poll()).put("handle", handle)
                    .put("lease_id", leaseId).put("refresh_delay_ms", refreshDelay(pool)));
        }
        if (!pool.waiting.isEmpty() && pool.loads.isEmpty() && pool.foreground) startLoad(pool, now, commands);
    }

    private static void startLoad(Pool pool, long now, JSONArray commands) throws JSONException {
        long token = ++ids;
        long deadline = now + LOAD_TIMEOUT_MS;
        pool.loads.put(token, deadline);
        JSONObject request = new JSONObject(pool.loadRequest.toString()).put("space_id", pool.spaceId);
        commands.put(command("load").put("load_token", token).put("load_request", request).put("deadline_ms", deadline));
        commands.put(command("wake").put("at_ms", deadline));
    }

    private static void failWaiting(Pool pool, JSONArray commands) throws JSONException {
        while (!pool.waiting.isEmpty()) {
            commands.put(command("terminal").put("request_token", pool.waiting.poll()).put("outcome", "no_fill")
                    .put("public_error_code", 200003).put("public_error_message", "无填充")
                    .put("refresh_delay_ms", refreshDelay(pool)));
        }
    }

    private static void release(JSONArray commands, long handle, String reason) throws JSONException {
        commands.put(command("release").put("handle", handle).put("reason", reason));
    }

    /** Objects the shell reports invalid leave the pool. */
    private static void dropInvalid(Pool pool, JSONObject in, JSONArray commands) throws JSONException {
        JSONArray objects = in.optJSONArray("objects");
        for (int i = 0; objects != null && i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            long handle = object.getLong("handle");
            if (!object.optBoolean("valid", true) && pool.available.remove(handle)) {
                release(commands, handle, "provider_invalid");
            }
        }
    }

    /**
     * Only the current lease of a handle is acknowledged. Shown, click and reward keep it; close
     * consumes the ad; release gives a still valid ad back to the pool; evict drops it.
     */
    private static void leaseEvent(Pool pool, JSONObject in, long now, JSONArray commands) throws JSONException {
        long handle = in.optLong("handle");
        long leaseId = in.optLong("lease_id");
        String event = in.optString("event");
        Long current = pool.leases.get(handle);
        if (current == null || current != leaseId) return;
        commands.put(command("lease_ack").put("handle", handle).put("lease_id", leaseId).put("event", event));
        switch (event) {
            case "shown":
            case "click":
            case "reward":
                return;
            case "release":
                pool.leases.remove(handle);
                if (in.optBoolean("provider_valid")) {
                    pool.available.add(handle);
                    serve(pool, now, commands);
                } else {
                    release(commands, handle, "released");
                }
                return;
            default:
                pool.leases.remove(handle);
                release(commands, handle, "close".equals(event) ? "consumed" : "provider_invalid");
        }
    }
}
