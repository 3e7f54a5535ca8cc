/*
 * Unlike Strava's service, this server keeps everything in memory for the life of the process,
 * listens on the loopback address only and answers one request at a time under a single lock; it
 * applies no rate limits, no scopes and no client checks, and turns any runtime failure in a
 * handler into a 400 with the exception text.
 */
package com.strava.standin;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for Strava's web API (which cannot be reached here): a small server on 127.0.0.1 that
 * serves the API v3 and OAuth endpoints StravaApiClient calls, from what it keeps in memory. It
 * starts with the athlete, gear, activities, routes and photos of stubs/strava-data.json (another
 * file through the system property "strava.data"). An uploaded FIT file is decoded into a new
 * activity with its streams. The OAuth part signs in any code, refreshes tokens and revokes them.
 * Run on its own with a port: com.strava.standin.StravaServer 8700.
 */
public class StravaServer {
    private static final Gson GSON = new Gson();
    private static final long TOKEN_SECONDS = 6 * 3600;

    private final HttpServer mServer;
    private final JsonObject mAthlete;
    private final Map<Long, JsonObject> mActivities = new HashMap<>();
    private final Map<Long, JsonObject> mActivityStreams = new HashMap<>();
    private final Map<Long, JsonArray> mActivityPhotos = new HashMap<>();
    private final Map<Long, JsonObject> mRoutes = new HashMap<>();
    private final Map<Long, JsonArray> mRouteStreams = new HashMap<>();
    private final Map<String, JsonObject> mGear = new HashMap<>();
    private final Map<Long, JsonObject> mUploads = new HashMap<>();
    private final Map<String, Long> mExternalIds = new HashMap<>();
    /** Access token to its expiry in seconds, and the refresh tokens that are valid. */
    public final Map<String, Long> mAccessTokens = new HashMap<>();
    public final List<String> mRefreshTokens = new ArrayList<>();
    private long mNextId = 9000;

    public static void main(String[] args) throws IOException {
        StravaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8700);
        System.out.println("Strava stand-in on " + server.url());
    }

    /** Starts a server on this port of 127.0.0.1 (0 for any free port). */
    public static StravaServer start(int port) throws IOException {
        try (Reader reader = new FileReader(System.getProperty("strava.data", "stubs/strava-data.json"))) {
            return new StravaServer(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    private StravaServer(int port, JsonObject data) throws IOException {
        mAthlete = data.getAsJsonObject("athlete");
        for (String kind : new String[] {"bikes", "shoes"}) {
            for (JsonElement gear : mAthlete.getAsJsonArray(kind))
                mGear.put(gear.getAsJsonObject().get("id").getAsString(), gear.getAsJsonObject());
        }
        for (JsonElement element : data.getAsJsonArray("activities")) {
            JsonObject activity = element.getAsJsonObject();
            long id = activity.get("id").getAsLong();
            mActivityStreams.put(id, activity.remove("streams").getAsJsonObject());
            mActivityPhotos.put(id, activity.has("photo_list") ? activity.remove("photo_list").getAsJsonArray() : new JsonArray());
            mActivities.put(id, activity);
        }
        for (JsonElement element : data.getAsJsonArray("routes")) {
            JsonObject route = element.getAsJsonObject();
            long id = route.get("id").getAsLong();
            mRouteStreams.put(id, route.remove("streams").getAsJsonArray());
            mRoutes.put(id, route);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** An activity as the server keeps it, for runs and tests to read or change. */
    public synchronized JsonObject activity(long id) {
        return mActivities.get(id);
    }

    // ------------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String[] parts = path.substring(1).split("/");
            if (path.startsWith("/oauth/")) {
                oauth(exchange, parts[1], form(new String(body(exchange), StandardCharsets.UTF_8)));
            } else if (path.startsWith("/pictures/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs", parts[1])));
            } else if (!path.startsWith("/api/v3/")) {
                json(exchange, 404, message("Not found"));
            } else if (!authorized(exchange)) {
                json(exchange, 401, message("Authorization Error"));
            } else {
                api(exchange, method, Arrays.copyOfRange(parts, 2, parts.length), query);
            }
        } catch (RuntimeException e) {
            json(exchange, 400, message("Bad request: " + e));
        }
    }

    private void api(HttpExchange exchange, String method, String[] parts, Map<String, String> query) throws IOException {
        String first = parts[0];
        Long id = parts.length > 1 && parts[1].matches("\\d+") ? Long.valueOf(parts[1]) : null;
        if (first.equals("athlete") && parts.length == 1) {
            JsonObject athlete = mAthlete.deepCopy();
            athlete.addProperty("profile", url() + athlete.get("profile").getAsString());
            json(exchange, 200, athlete);
        } else if (first.equals("athlete") && parts[1].equals("activities")) {
            // Only page and per_page are read; the before and after filters the API takes are
            // ignored, and items sort by the start_date text, newest first.
            json(exchange, 200, page(new ArrayList<>(mActivities.values()), query, "start_date"));
        } else if (first.equals("activities") && parts.length == 2 && method.equals("PUT")) {
            JsonObject activity = mActivities.get(id);
            if (activity == null) {
                json(exchange, 404, message("Record Not Found"));
                return;
            }
            // Every key in the body is copied onto the activity, including fields the API would
            // not let an update change, and the whole stored activity is returned.
            for (Map.Entry<String, JsonElement> change : JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                activity.add(change.getKey(), change.getValue());
            json(exchange, 200, activity);
        } else if (first.equals("activities") && parts.length == 2) {
            found(exchange, mActivities.get(id));
        } else if (first.equals("activities") && parts[2].equals("streams")) {
            // All streams come back at once; the keys and key_by_type query parameters the API
            // takes are not read.
            found(exchange, mActivityStreams.get(id));
        } else if (first.equals("activities") && parts[2].equals("photos")) {
            found(exchange, mActivityPhotos.get(id));
        } else if (first.equals("uploads") && parts.length == 1) {
            upload(exchange);
        } else if (first.equals("uploads")) {
            found(exchange, mUploads.get(id));
        } else if (first.equals("athletes") && parts[2].equals("routes")) {
            json(exchange, 200, page(new ArrayList<>(mRoutes.values()), query, "timestamp"));
        } else if (first.equals("routes") && parts.length == 2) {
            found(exchange, mRoutes.get(id));
        } else if (first.equals("routes")) {
            found(exchange, mRouteStreams.get(id));
        } else if (first.equals("gear")) {
            found(exchange, mGear.get(parts[1]));
        } else {
            json(exchange, 404, message("Not found"));
        }
    }

    /** The newest first, page by page as the API pages (page from 1, per_page items). */
    private static JsonArray page(List<JsonObject> items, Map<String, String> query, String newestKey) {
        items.sort((a, b) -> b.get(newestKey).getAsString().compareTo(a.get(newestKey).getAsString()));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "30"));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); ++i)
            result.add(items.get(i));
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // OAuth: a sign-in stand-in that accepts any code.

    private void oauth(HttpExchange exchange, String endpoint, Map<String, String> form) throws IOException {
        if (endpoint.equals("token")) {
            String grant = form.get("grant_type");
            if ("refresh_token".equals(grant) && !mRefreshTokens.remove(form.get("refresh_token"))) {
                json(exchange, 400, message("Bad Request: invalid refresh_token"));
                return;
            }
            // Any code that is present signs in; client_id and client_secret are never checked.
            if (!"refresh_token".equals(grant) && (!"authorization_code".equals(grant) || form.get("code") == null)) {
                json(exchange, 400, message("Bad Request: code"));
                return;
            }
            JsonObject tokens = new JsonObject();
            String accessToken = UUID.randomUUID().toString();
            String refreshToken = UUID.randomUUID().toString();
            long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
            mAccessTokens.put(accessToken, expiresAt);
            mRefreshTokens.add(refreshToken);
            tokens.addProperty("token_type", "Bearer");
            tokens.addProperty("access_token", accessToken);
            tokens.addProperty("refresh_token", refreshToken);
            tokens.addProperty("expires_at", expiresAt);
            if ("authorization_code".equals(grant))
                tokens.add("athlete", mAthlete);
            json(exchange, 200, tokens);
        } else if (endpoint.equals("deauthorize")) {
            if (mAccessTokens.remove(form.get("access_token")) == null) {
                json(exchange, 401, message("Authorization Error"));
                return;
            }
            // Unlike Strava, which revokes all of the athlete's tokens for the app, this drops
            // every refresh token but leaves other access tokens valid until they expire.
            mRefreshTokens.clear();
            JsonObject revoked = new JsonObject();
            revoked.addProperty("access_token", form.get("access_token"));
            json(exchange, 200, revoked);
        } else {
            json(exchange, 404, message("Not found"));
        }
    }

    /**
     * Any unexpired token reaches every endpoint, because no scope is recorded or checked.
     */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiresAt = header != null && header.startsWith("Bearer ") ? mAccessTokens.get(header.substring(7)) : null;
        return expiresAt != null && expiresAt > System.currentTimeMillis() / 1000;
    }

    // ------------------------------------------------------------------------------------------
    // Uploads: a FIT file becomes an activity with its streams.

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // The data_type field is never read, and the file is always decoded as FIT, whereas the
        // API also takes GPX and TCX.
        Map<String, byte[]> parts = multipart(body(exchange), type.substring(type.indexOf("boundary=") + 9));
        String externalId = text(parts.get("external_id"));
        JsonObject upload = new JsonObject();
        upload.addProperty("id", ++mNextId);
        upload.addProperty("external_id", externalId);
        if (externalId != null && mExternalIds.containsKey(externalId)) {
            upload.addProperty("error", parts.get("file") == null ? "no file" : "duplicate of activity " + mExternalIds.get(externalId));
        } else {
            // The activity is made at once and its id is in the first response, whereas the API
            // answers while the file is still processing and the app must poll the upload.
            long activityId = activityFromFit(parts.get("file"), text(parts.get("name")), text(parts.get("description")),
                    "1".equals(text(parts.get("trainer"))));
            mExternalIds.put(externalId, activityId);
            upload.addProperty("activity_id", activityId);
            upload.addProperty("status", "Your activity is ready.");
        }
        mUploads.put(upload.get("id").getAsLong(), upload);
        json(exchange, 201, upload);
    }

    private long activityFromFit(byte[] fit, String name, String description, boolean trainer) {
        final List<RecordMesg> records = new ArrayList<>();
        final int[] sport = {0};
        MesgBroadcaster broadcaster = new MesgBroadcaster(new Decode());
        broadcaster.addListener((RecordMesgListener) records::add);
        broadcaster.addListener((com.garmin.fit.SessionMesgListener) mesg -> sport[0] = mesg.getSport() != null ? mesg.getSport().getValue() : 0);
        broadcaster.run(new ByteArrayInputStream(fit));

        JsonArray time = new JsonArray(), latlng = new JsonArray(), distance = new JsonArray(), altitude = new JsonArray(),
                heartrate = new JsonArray(), watts = new JsonArray(), cadence = new JsonArray();
        long start = records.isEmpty() ? System.currentTimeMillis() / 1000 : records.get(0).getTimestamp().getDate().getTime() / 1000;
        double gain = 0, lastAltitude = Double.NaN, totalDistance = 0;
        for (RecordMesg record : records) {
            time.add(record.getTimestamp().getDate().getTime() / 1000 - start);
            if (record.getPositionLat() != null && record.getPositionLong() != null) {
                JsonArray point = new JsonArray();
                point.add(record.getPositionLat() * (180.0 / 2147483648.0));
                point.add(record.getPositionLong() * (180.0 / 2147483648.0));
                latlng.add(point);
            }
            totalDistance = record.getDistance() != null ? record.getDistance() : totalDistance;
            distance.add(totalDistance);
            if (record.getAltitude() != null) {
                if (!Double.isNaN(lastAltitude))
                    gain += Math.max(0, record.getAltitude() - lastAltitude);
                lastAltitude = record.getAltitude();
                altitude.add(record.getAltitude());
            }
            heartrate.add(record.getHeartRate() != null ? record.getHeartRate() : 0);
            watts.add(record.getPower() != null ? record.getPower() : 0);
            cadence.add(record.getCadence() != null ? record.getCadence() : 0);
        }
        long id = ++mNextId;
        JsonObject activity = new JsonObject();
        activity.addProperty("id", id);
        activity.addProperty("name", name != null ? name : "Upload " + id);
        activity.addProperty("description", description);
        // Only a session sport of value 1 gives Run; every other sport becomes Ride, or
        // VirtualRide when trainer is set.
        activity.addProperty("type", sport[0] == 1 ? "Run" : trainer ? "VirtualRide" : "Ride");
        activity.addProperty("start_date", date(start));
        activity.addProperty("elapsed_time", time.size() > 0 ? time.get(time.size() - 1).getAsInt() : 0);
        // moving_time is set equal to elapsed_time, the span of the record times, so no stopped
        // time is taken out as Strava would.
        activity.addProperty("moving_time", time.size() > 0 ? time.get(time.size() - 1).getAsInt() : 0);
        activity.addProperty("distance", totalDistance);
        activity.addProperty("total_elevation_gain", gain);
        activity.addProperty("trainer", trainer);
        activity.addProperty("visibility", "everyone");
        JsonObject athlete = new JsonObject();
        athlete.add("id", mAthlete.get("id"));
        activity.add("athlete", athlete);
        JsonObject photos = new JsonObject();
        photos.addProperty("count", 0);
        activity.add("photos", photos);
        mActivities.put(id, activity);
        JsonObject streams = new JsonObject();
        String[] keys = {"time", "latlng", "distance", "altitude", "heartrate", "watts", "cadence"};
        JsonArray[] values = {time, latlng, distance, altitude, heartrate, watts, cadence};
        for (int i = 0; i < keys.length; ++i) {
            JsonObject stream = new JsonObject();
            stream.add("data", values[i]);
            streams.add(keys[i], stream);
        }
        mActivityStreams.put(id, streams);
        mActivityPhotos.put(id, new JsonArray());
        return id;
    }

    private static String date(long epochSecond) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochSecond * 1000));
    }

    // ------------------------------------------------------------------------------------------
    // HTTP helpers

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; ++i) {
            for (int j = 0; j < pattern.length; ++j) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void found(HttpExchange exchange, JsonElement item) throws IOException {
        json(exchange, item != null ? 200 : 404, item != null ? item : message("Record Not Found"));
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
