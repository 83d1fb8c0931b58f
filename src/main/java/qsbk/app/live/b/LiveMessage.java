/*
 * Defines the chat-room message model and the factories for outgoing messages. Jackson reads the p
 * field to pick a subclass for types 3, 6, 11, 14, 16, 19, 22 and 24, falls back to LiveMessage
 * for any other type, and keeps p set on the object. Each static create method sets the type, a
 * new id from a shared counter, the sender id in both uid and i, and this app's source. It then
 * attaches either a content payload m with text and a target id, or a payload specific to the
 * subclass.
 */
package qsbk.app.live.b;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.concurrent.atomic.AtomicLong;

import qsbk.app.core.c.Constants;

/**
 * A chat-room message as the room shows it: a request with its sender (id i, origin o, info
 * user), the online count u, the gift count c_3 and s (above 0: drop it). Its type p picks the
 * class that reads it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "p",
        visible = true, defaultImpl = LiveMessage.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = LoveLiveMessage.class, name = "3"),
        @JsonSubTypes.Type(value = LiveMessageGift.class, name = "6"),
        @JsonSubTypes.Type(value = LiveMessageLiveRoomServer.Message.class, name = "11"),
        @JsonSubTypes.Type(value = LiveMessageBalance.class, name = "14"),
        @JsonSubTypes.Type(value = LiveMessageFilterBeauty.Message.class, name = "16"),
        @JsonSubTypes.Type(value = LiveMessageLiveData.Message.class, name = "19"),
        @JsonSubTypes.Type(value = LiveMessageGiftRankRich.class, name = "22"),
        @JsonSubTypes.Type(value = LiveMessageLargeGift.class, name = "24")})
public class LiveMessage extends LiveMessageRequest {
    // Seeded with the current time in milliseconds and incremented atomically, so each message
    // created in this process gets a distinct, increasing id, even across threads.
    private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());

    public long i;
    public long o;
    public long u;
    public long c_3;
    public int s;
    public LiveUser user;

    /** The sender's name, avatar, level and admin flag m. */
    public static class LiveUser {
        public String n;
        public String av;
        public int l;
        public int m;
    }

    public long getUserId() {
        return i;
    }

    public LiveUser getUser() {
        // Creates an empty sender on first use and keeps it on the message, so callers can read
        // its fields without a null check.
        if (user == null) {
            user = new LiveUser();
        }
        return user;
    }

    public LiveMessageContent getLiveExtraMessage() {
        return m;
    }

    public String getContent() {
        // Null when the message has no content payload.
        return m != null ? m.m : null;
    }

    public boolean isConnectMessage() {
        // Type -1 marks a local connect-status message, as built by createConnectMessage.
        return p == -1;
    }

    private static <T extends LiveMessage> T create(T message, int type, long userId) {
        message.p = type;
        message.d = sNextId.incrementAndGet();
        message.uid = userId;
        message.i = userId;
        message.o = Constants.SOURCE;
        return message;
    }

    // Plain messages carry a LiveMessageContent with text m and target t, where 0 means no target.
    private static LiveMessage create(int type, long userId, String text, long target) {
        LiveMessage message = create(new LiveMessage(), type, userId);
        message.m = new LiveMessageContent();
        message.m.m = text;
        message.m.t = target;
        return message;
    }

    public static LiveMessage createConnectMessage(String text) {
        // Sender id 0, so the message comes from no user.
        return create(-1, 0, text, 0);
    }

    public static LiveMessage createCommentMessage(long userId, String text) {
        return create(1, userId, text, 0);
    }

    public static LiveMessage createBarrageMessage(long userId, String text) {
        return create(13, userId, text, 0);
    }

    public static LiveMessage createFollowMessage(long userId, long anchorId) {
        return create(2, userId, null, anchorId);
    }

    public static LiveMessage createShareMessage(long userId) {
        return create(5, userId, null, 0);
    }

    public static LiveMessage createSilentMessage(long userId, qsbk.app.core.model.User user) {
        // Puts the silenced user's name in the text and the user's origin id, or id when there is
        // none, as the target.
        return create(21, userId, user.name, user.getOriginId());
    }

    public static LiveMessage createAdminMessage(long userId, long targetId, long origin, boolean admin) {
        // Type 27 when admin is true and 28 when it is false, each with its own fixed notice text;
        // targetId becomes the target.
        return create(admin ? 27 : 28, userId, admin ? "你已被主播设为管理员" : "你的管理员身份已被主播取消", targetId);
    }

    public static LiveMessage createHeartBeatMessage(long roomId) {
        // Heartbeat: type 10 from sender 0, whose payload carries only the room id r.
        LiveMessage message = create(new LiveMessage(), 10, 0);
        LiveMessageLiveRoomServer room = new LiveMessageLiveRoomServer();
        room.r = roomId;
        message.m = room;
        return message;
    }

    public static LoveLiveMessage createLoveLiveMessage(long userId, int count, int colorIndex) {
        // The love payload carries the count c and the colour index t.
        LoveLiveMessage message = create(new LoveLiveMessage(), 3, userId);
        message.m = new LoveLiveMessage.Love();
        message.m.c = count;
        message.m.t = colorIndex;
        return message;
    }
}
