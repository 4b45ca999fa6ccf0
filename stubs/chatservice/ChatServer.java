/*
 * Stand-in for the chat service (see ../shared/chat-api.md), which cannot be had here: a small
 * working server on 127.0.0.1, built on OkHttp's MockWebServer, that answers the library's
 * requests from what it is sent and from its data file (chatservice/data.json: the config, an
 * optional sticky message and the messages each new conversation starts with). Conversations are
 * kept per identification header; ids and times are the server's. Its agent entry
 * (POST agent/messages, POST agent/typing/{name}) plays the agent and answers with the push data
 * payload the service would send to the device.
 */
package chatservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class ChatServer extends Dispatcher {

    public static final String BASE_PATH = "/clientApi/v1.2/";
    public static final String IDENTIFICATION_HEADER = "x-iris-identification";
    private static final int PAGE_SIZE = 20;

    private final MockWebServer mServer = new MockWebServer();
    private final String mAppSecret;
    private final JsonObject mData;
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Map<String, Conversation> mConversations = new HashMap<>();
    private final Map<Integer, byte[]> mImages = new HashMap<>();

    /** What the server keeps for one device. */
    public static class Conversation {
        public final List<JsonObject> messages = new ArrayList<>();
        public final List<String> events = new ArrayList<>();
        public final List<JsonObject> devices = new ArrayList<>();
        public long agentTypingSince;
    }

    public ChatServer(String appSecret) throws IOException {
        mAppSecret = appSecret;
        mData = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/chatservice/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        mServer.setDispatcher(this);
    }

    public void start() throws IOException {
        mServer.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    /** The base URL to hand to Parley.setBaseUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getPort();
    }

    /** The config the server answers with; changes apply to the next GET config. */
    public JsonObject getConfig() {
        return mData.getAsJsonObject("config");
    }

    public void setStickyMessage(String stickyMessage) {
        mData.addProperty("stickyMessage", stickyMessage);
    }

    /** Takes the next request the server got, in order, as MockWebServer records it. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return mServer.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    public int getRequestCount() {
        return mServer.getRequestCount();
    }

    public synchronized Conversation getConversation(String identification) {
        Conversation conversation = mConversations.get(identification);
        if (conversation == null) {
            conversation = new Conversation();
            for (JsonElement message : mData.getAsJsonArray("messages")) {
                JsonObject copy = message.getAsJsonObject().deepCopy();
                copy.addProperty("id", mNextId.getAndIncrement());
                conversation.messages.add(copy);
            }
            mConversations.put(identification, conversation);
        }
        return conversation;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String identification = request.getHeader(IDENTIFICATION_HEADER);
        String path = request.getRequestUrl().encodedPath();
        if (!path.startsWith(BASE_PATH)) {
            return new MockResponse().setResponseCode(404);
        }
        path = path.substring(BASE_PATH.length());
        if (identification == null || !identification.startsWith(mAppSecret + ":")) {
            return new MockResponse().setResponseCode(401);
        }
        Conversation conversation = getConversation(identification);
        String method = request.getMethod();

        if (method.equals("GET") && path.equals("config")) {
            return envelope(getConfig(), null);
        } else if (method.equals("GET") && path.equals("messages")) {
            return history(conversation, request.getRequestUrl().queryParameter("before"));
        } else if (method.equals("GET") && path.startsWith("messages/")) {
            JsonObject message = find(conversation, Integer.parseInt(path.substring("messages/".length())));
            return message == null ? new MockResponse().setResponseCode(404) : envelope(message, null);
        } else if (method.equals("POST") && path.equals("messages")) {
            return postMessage(conversation, request);
        } else if (method.equals("GET") && path.startsWith("images/")) {
            byte[] image = mImages.get(Integer.parseInt(path.substring("images/".length())));
            return image == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(image));
        } else if (method.equals("POST") && path.equals("devices")) {
            conversation.devices.add(new JsonParser().parse(request.getBody().readUtf8()).getAsJsonObject());
            return new MockResponse();
        } else if (method.equals("POST") && path.startsWith("events/")) {
            conversation.events.add(path.substring("events/".length()));
            return new MockResponse();
        } else if (method.equals("POST") && path.equals("agent/messages")) {
            JsonObject message = newMessage(conversation, 2);
            message.addProperty("message", new JsonParser().parse(request.getBody().readUtf8()).getAsJsonObject().get("message").getAsString());
            message.add("agent", agent(conversation));
            JsonObject push = new JsonObject();
            push.addProperty("irischat", "{\"type\":\"message\",\"messageId\":" + message.get("id").getAsInt() + "}");
            push.addProperty("message", message.get("message").getAsString());
            return new MockResponse().setBody(push.toString());
        } else if (method.equals("POST") && path.startsWith("agent/typing/")) {
            String name = path.substring("agent/typing/".length());
            conversation.agentTypingSince = name.equals("startTyping") ? System.currentTimeMillis() / 1000 : 0;
            JsonObject push = new JsonObject();
            push.addProperty("irischat", "{\"type\":\"event\",\"name\":\"" + name + "\"}");
            return new MockResponse().setBody(push.toString());
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse history(Conversation conversation, String before) {
        int beforeId = before == null ? Integer.MAX_VALUE : Integer.parseInt(before);
        JsonArray page = new JsonArray();
        boolean older = false;
        for (int i = conversation.messages.size() - 1; i >= 0; i--) {
            JsonObject message = conversation.messages.get(i);
            if (message.get("id").getAsInt() >= beforeId) {
                continue;
            }
            if (page.size() == PAGE_SIZE) {
                older = true;
                break;
            }
            page.add(message);
        }
        JsonObject paging = new JsonObject();
        if (older) {
            paging.addProperty("before", "/messages?before=" + page.get(page.size() - 1).getAsJsonObject().get("id").getAsInt());
        }
        JsonObject body = new JsonObject();
        body.add("paging", paging);
        body.add("agent", agent(conversation));
        if (mData.has("stickyMessage")) {
            body.add("stickyMessage", mData.get("stickyMessage"));
        }
        return envelope(page, body);
    }

    private MockResponse postMessage(Conversation conversation, RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        byte[] body = request.getBody().readByteArray();
        JsonObject message = newMessage(conversation, 1);
        if (contentType != null && contentType.startsWith("multipart/")) {
            byte[] image = part(body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()), "image");
            if (image == null) {
                conversation.messages.remove(message);
                return new MockResponse().setResponseCode(400);
            }
            mImages.put(message.get("id").getAsInt(), image);
            message.addProperty("image", "images/" + message.get("id").getAsInt());
        } else {
            JsonObject sent = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            message.add("message", sent.get("message"));
        }
        return envelope(JsonNull.INSTANCE, null);
    }

    private JsonObject newMessage(Conversation conversation, int typeId) {
        JsonObject message = new JsonObject();
        message.addProperty("id", mNextId.getAndIncrement());
        message.addProperty("time", System.currentTimeMillis() / 1000);
        message.addProperty("typeId", typeId);
        conversation.messages.add(message);
        return message;
    }

    private JsonObject find(Conversation conversation, int id) {
        for (JsonObject message : conversation.messages) {
            if (message.get("id").getAsInt() == id) {
                return message;
            }
        }
        return null;
    }

    private JsonObject agent(Conversation conversation) {
        JsonObject agent = mData.getAsJsonObject("agent").deepCopy();
        agent.addProperty("isTyping", conversation.agentTypingSince);
        return agent;
    }

    private static MockResponse envelope(JsonElement data, JsonObject body) {
        JsonObject envelope = body == null ? new JsonObject() : body;
        envelope.add("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new Gson().toJson(envelope));
    }

    /** The content of the named part of a multipart body, or null. */
    private static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, headerEnd, start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                int from = headersEnd + headerEnd.length;
                byte[] content = new byte[next - 2 - from];
                System.arraycopy(body, from, content, 0, content.length);
                return content;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
