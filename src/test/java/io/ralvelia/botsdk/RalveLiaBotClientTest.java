/*
 * Exercises each group of client calls against one StubBotApiServer started for the whole class,
 * checking that what the client sends comes back in the server's replies. The tests share that
 * server and its state, so each uses its own chat id (texts, rich, media, edits, moderated,
 * virtual, polled) to keep its messages apart. Files for uploads are written to a per-test
 * temporary directory.
 */
package io.ralvelia.botsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.ralvelia.botsdk.model.AnswerCallbackQueryParams;
import io.ralvelia.botsdk.model.AnswerFriendRequestParams;
import io.ralvelia.botsdk.model.AnswerInlineQueryParams;
import io.ralvelia.botsdk.model.BanChatMemberParams;
import io.ralvelia.botsdk.model.DeleteMessageParams;
import io.ralvelia.botsdk.model.EditMessageParams;
import io.ralvelia.botsdk.model.EditMessageReplyMarkupParams;
import io.ralvelia.botsdk.model.GetUpdatesParams;
import io.ralvelia.botsdk.model.KickChatMemberParams;
import io.ralvelia.botsdk.model.SendContactParams;
import io.ralvelia.botsdk.model.SendDiceParams;
import io.ralvelia.botsdk.model.SendLocationParams;
import io.ralvelia.botsdk.model.SendMediaParams;
import io.ralvelia.botsdk.model.SendMessageParams;
import io.ralvelia.botsdk.model.SendPollParams;
import io.ralvelia.botsdk.model.SendVenueParams;
import io.ralvelia.botsdk.model.SetWebhookParams;
import io.ralvelia.botsdk.model.SimulateSendMessageParams;
import io.ralvelia.botsdk.model.Update;
import io.ralvelia.stub.StubBotApiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the client, against the stand-in Bot API server. */
class RalveLiaBotClientTest {

    /**
     * Static so that one server and one client serve every test in the class.
     */
    private static StubBotApiServer stub;
    private static RalveLiaBotClient client;

    /**
     * JUnit injects a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void up() throws Exception {
        // Port 0 picks a free port; the server accepts only the token bot-token.
        stub = StubBotApiServer.start(0, "bot-token");
        // The token has surrounding spaces and the base URL a trailing slash, yet every call below
        // succeeds, so the client must trim the token and handle the slash.
        client = RalveLiaBotClient.builder().token(" bot-token ").baseUrl(stub.baseUrl() + "/").build();
    }

    @AfterAll
    static void down() {
        stub.stop();
    }

    /**
     * Makes the server post as a virtual user in a chat; that is how members and pending updates
     * come into being in these tests.
     */
    private JsonNode simulate(String chatId, String user, String text) {
        return client.simulateSendMessage(new SimulateSendMessageParams(chatId, user, text));
    }

    @Test
    void checksTheBotsIdentity() {
        JsonNode me = client.getMe();
        assertTrue(me.get("is_bot").asBoolean());
        // verifyToken wraps the bot under "bot", and its id must equal the one from getMe.
        assertEquals(me.get("id"), client.verifyToken().get("bot").get("id"));
        RalveLiaBotClient other = RalveLiaBotClient.builder().token("other").baseUrl(stub.baseUrl()).build();
        // An unknown token gets 401 from both identity calls.
        assertEquals(401, assertThrows(RalveLiaApiException.class, other::verifyToken).getStatusCode());
        assertEquals(401, assertThrows(RalveLiaApiException.class, other::getMe).getStatusCode());
    }

    @Test
    void sendsTextMessages() {
        JsonNode first = client.sendMessage("texts", "hello");
        assertEquals("hello", first.get("text").asText());
        assertEquals("texts", first.get("chat").get("id").asText());
        // Replies to the first message and attaches an empty keyboard; the server echoes both the
        // reply id and the markup.
        JsonNode reply = client.sendMessage(new SendMessageParams("texts", "again")
                .setReplyToMessageId(first.get("message_id").asText())
                .setReplyMarkup(Map.of("inline_keyboard", List.of())));
        assertEquals(first.get("message_id"), reply.get("reply_to_message_id"));
        assertTrue(reply.get("reply_markup").has("inline_keyboard"));
    }

    @Test
    void sendsDicePollsContactsVenuesAndLocations() {
        // The dice value comes from the server, so only its range of 1 to 6 is checked.
        int value = client.sendDice(new SendDiceParams().setChatId("rich")).get("dice").get("value").asInt();
        assertTrue(value >= 1 && value <= 6);
        JsonNode poll = client.sendPoll(new SendPollParams().setChatId("rich").setQuestion("Tea?")
                .setOptions(List.of("yes", "no")).setCorrectOptionId(0));
        // correct_option_id 0 is compared as the text "0".
        assertEquals(List.of("Tea?", "no", "0"), List.of(poll.get("question").asText(),
                poll.get("options").get(1).asText(), poll.get("correct_option_id").asText()));
        assertEquals("Ann", client.sendContact(new SendContactParams().setChatId("rich")
                .setPhoneNumber("+100").setFirstName("Ann")).get("first_name").asText());
        assertEquals("Cafe", client.sendVenue(new SendVenueParams().setChatId("rich").setTitle("Cafe")
                .setLatitude(1.5).setLongitude(2.5)).get("title").asText());
        assertEquals(48.1, client.sendLocation(new SendLocationParams("rich", 48.1, 11.6)).get("latitude").asDouble());
    }

    @Test
    void sendsMediaByFileId() throws Exception {
        // A null content type is accepted, and the resulting id is reused for all eight media
        // sends.
        String fileId = client.uploadFile(Files.writeString(dir.resolve("a.bin"), "media"), null).getId();
        // Maps each expected type to the send method that should produce it; every reply must
        // carry that type and the same file id.
        Map<String, Function<SendMediaParams, JsonNode>> sends = Map.of("photo", client::sendPhoto,
                "document", client::sendDocument, "video", client::sendVideo, "audio", client::sendAudio,
                "voice", client::sendVoice, "video_note", client::sendVideoNote,
                "animation", client::sendAnimation, "sticker", client::sendSticker);
        sends.forEach((type, send) -> {
            JsonNode sent = send.apply(new SendMediaParams("media", fileId));
            assertEquals(type + " " + fileId, sent.get("type").asText() + " " + sent.get("file_id").asText());
        });
        // A media group is sent as a plain map; the reply is an array with one entry per item, in
        // order, with the caption kept.
        JsonNode group = client.sendMediaGroup(Map.of("chat_id", "media", "media", List.of(
                Map.of("type", "photo", "file_id", fileId, "caption", "one"),
                Map.of("type", "video", "file_id", fileId))));
        assertEquals(2, group.size());
        assertEquals("one", group.get(0).get("caption").asText());
    }

    @Test
    void uploadsALocalFileAndSendsIt() throws Exception {
        // The contents are not an image; only the ids and fields of the replies are checked.
        Path file = Files.writeString(dir.resolve("cat.png"), "not really a png");
        String id = client.uploadFile(file, "image/png").getId();
        assertEquals(id, client.sendPhoto(new SendMediaParams("uploads", id)).get("file_id").asText());
        // sendPhotoFromFile uploads and sends in one call, carrying the caption through.
        JsonNode photo = client.sendPhotoFromFile("uploads", file, "a cat");
        assertEquals("a cat", photo.get("caption").asText());
        // A null caption is accepted, and the document variant sends the type document.
        assertEquals("document", client.sendDocumentFromFile("uploads", file, null).get("type").asText());
    }

    @Test
    void editsAndDeletesSentMessages() {
        String id = client.sendMessage("edits", "draft").get("message_id").asText();
        assertEquals("final", client.editMessage(new EditMessageParams(id, "final")).get("text").asText());
        // Changing the markup keeps the edited text and sets the given map as reply_markup.
        JsonNode marked = client.editMessageReplyMarkup(new EditMessageReplyMarkupParams(id, Map.of("k", 1)));
        assertEquals("final", marked.get("text").asText());
        assertEquals(1, marked.get("reply_markup").get("k").asInt());
        client.deleteMessage(new DeleteMessageParams(id));
        // Once the message is deleted, editing the same id fails with 404.
        RalveLiaApiException gone = assertThrows(RalveLiaApiException.class,
                () -> client.editMessage(new EditMessageParams(id, "again")));
        assertEquals(404, gone.getStatusCode());
    }

    @Test
    void answersCallbackAndInlineQueries() {
        JsonNode callback = client.answerCallbackQuery(new AnswerCallbackQueryParams("cq-1").setText("Done"));
        assertEquals("Done", callback.get("text").asText());
        JsonNode inline = client.answerInlineQuery(new AnswerInlineQueryParams("iq-1",
                List.of(Map.of("type", "article", "id", "1"))));
        assertEquals("article", inline.get("results").get(0).get("type").asText());
    }

    @Test
    void handlesFriendRequests() {
        // Queues a pending request from carol first, so there is one to find and answer.
        stub.addFriendRequest("carol");
        // Found by user id, because the list may hold other pending requests.
        String id = client.getFriendRequests().getFriendRequests().stream()
                .filter(r -> r.getUserId().equals("carol")).findFirst().orElseThrow().getFriendshipId();
        assertEquals("accepted", client.answerFriendRequest(new AnswerFriendRequestParams(id, "accept"))
                .get("status").asText());
        // After accepting, carol is no longer among the pending requests.
        assertTrue(client.getFriendRequests().getFriendRequests().stream().noneMatch(r -> r.getUserId().equals("carol")));
        client.setMyFriendRequestMode("manual");
        assertEquals("manual", client.getMyFriendRequestMode().get("friend_request_mode").asText());
    }

    @Test
    void managesTheCommandList() {
        List<Map<String, String>> commands = List.of(Map.of("command", "start", "description", "Start"));
        // Commands are stored per scope and language: en returns start, de is empty, and deleting
        // with the same scope and language empties en.
        client.setMyCommands(Map.of("commands", commands, "scope", "all group chats", "language_code", "en"));
        assertEquals("start", client.getMyCommands("all group chats", "en").get(0).get("command").asText());
        assertEquals(0, client.getMyCommands("all group chats", "de").size());
        client.deleteMyCommands(Map.of("scope", "all group chats", "language_code", "en"));
        assertEquals(0, client.getMyCommands("all group chats", "en").size());
    }

    @Test
    void managesTheProfileTexts() {
        client.setMyShortDescription("Echoes");
        client.setMyDescription("Echoes what you say");
        // Both profile texts come back under their snake_case keys.
        assertEquals("Echoes", client.getMyShortDescription().get("short_description").asText());
        assertEquals("Echoes what you say", client.getMyDescription().get("description").asText());
    }

    @Test
    void moderatesChatMembers() {
        // Both users must post first to become members; after the kick and the ban, no member
        // remains.
        simulate("moderated", "dan", "hi");
        simulate("moderated", "eve", "hi");
        client.kickChatMember(new KickChatMemberParams("moderated", "dan"));
        client.banChatMember(new BanChatMemberParams("moderated", "eve").setReason("spam"));
        assertEquals(0, client.listChatVirtualMembers("moderated").getMembers().size());
        // A banned user cannot post: simulate fails with 403.
        assertEquals(403, assertThrows(RalveLiaApiException.class, () -> simulate("moderated", "eve", "x")).getStatusCode());
        // Unbanning takes the same chat-and-user pair as a kick; afterwards eve can post again and
        // is the only member.
        client.unbanChatMember(new KickChatMemberParams("moderated", "eve"));
        simulate("moderated", "eve", "back");
        assertEquals("eve", client.listChatVirtualMembers("moderated").getMembers().get(0).get("user_id").asText());
    }

    @Test
    void simulatesVirtualUsersAndListsThem() {
        for (String user : List.of("u1", "u2", "u3")) {
            // The reply's from.id is the simulated user.
            assertEquals(user, simulate("virtual", user, "hi " + user).get("from").get("id").asText());
        }
        assertEquals(3, client.listChatVirtualMembers("virtual").getMembers().size());
        // With 1 and 1, the page holds only u2, the second of the three in join order, which fits
        // an offset of one and a limit of one.
        List<JsonNode> page = client.listChatVirtualMembers("virtual", 1, 1).getMembers();
        assertEquals("u2", page.get(0).get("user_id").asText());
        assertEquals(1, page.size());
    }

    @Test
    void configuresTheWebhook() {
        client.setWebhook(new SetWebhookParams("https://bot.example/hook", "secret").setAllowedUpdates(List.of("message")));
        JsonNode info = client.getWebhookInfo();
        assertEquals("https://bot.example/hook", info.get("url").asText());
        assertEquals("message", info.get("allowed_updates").get(0).asText());
        // The secret given with the webhook must never appear in getWebhookInfo.
        assertFalse(info.toString().contains("secret"));
        client.deleteWebhook();
        // After deleteWebhook the url field is still present, as an empty string.
        assertEquals("", client.getWebhookInfo().get("url").asText());
    }

    @Test
    void fetchesUpdatesByLongPolling() {
        simulate("polled", "fay", "poll me");
        // Other tests on the shared server may leave updates too, so the right one is found by its
        // text.
        List<Update> updates = client.getUpdates(new GetUpdatesParams().addAllowedUpdate("message")).getUpdates();
        Update mine = updates.stream().filter(u -> u.getMessage().getText().equals("poll me")).findFirst().orElseThrow();
        assertEquals("polled", mine.getMessage().getChat().getId());
        // Asking from one past the last update's seq must return nothing, so updates before that
        // offset count as seen.
        long next = updates.get(updates.size() - 1).getUpdateSeq() + 1;
        assertTrue(client.getUpdates(new GetUpdatesParams().setOffset(next)).getUpdates().isEmpty());
    }
}
