/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Connects to rooms kept in this process by name; what a server would tell arrives on the main looper. */
public class Video {
    static final Map<String, List<Room>> rooms = new HashMap<>();
    /** The application context, from the last call that handed one in. */
    static Context context;

    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        remember(context);
        Room room = new Room(connectOptions, roomListener);
        post(room::join);
        return room;
    }

    /** What the server would measure: the local participant of that identity in that room gets the level. */
    public static void setNetworkQualityLevel(String roomName, String identity, NetworkQualityLevel level) {
        for (Room room : rooms(roomName)) {
            if (room.getLocalParticipant().getIdentity().equals(identity)) {
                room.getLocalParticipant().setNetworkQualityLevel(level);
            }
        }
    }

    static void remember(Context context) {
        if (context != null) {
            Video.context = context.getApplicationContext();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static List<Room> rooms(String name) {
        List<Room> list = rooms.get(name);
        if (list == null) {
            list = new ArrayList<>();
            rooms.put(name, list);
        }
        return list;
    }

    /** Tells every room that a published track was enabled or disabled. */
    static void trackChanged(Object localTrack, boolean enabled) {
        for (List<Room> list : rooms.values()) {
            for (Room room : list) {
                for (RemoteParticipant participant : room.getRemoteParticipants()) {
                    participant.trackChanged(localTrack, enabled);
                }
            }
        }
    }

    /** The identity an access token (a JWT) grants; throws with an explanation for anything else. */
    static String identityOf(String accessToken) {
        String[] parts = accessToken == null ? new String[0] : accessToken.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("The access token is not a JWT");
        }
        String identity;
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            JSONObject grants = new JSONObject(payload).optJSONObject("grants");
            identity = grants == null ? "" : grants.optString("identity");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The access token's payload is not JSON");
        }
        if (identity.isEmpty()) {
            throw new IllegalArgumentException("The access token grants no identity");
        }
        return identity;
    }
}
