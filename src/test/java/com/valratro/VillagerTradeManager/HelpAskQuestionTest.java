/*
 * Tests the help command and its askquestion subcommand against a ChatServiceStandIn whose request
 * count shows whether the plug-in called out. Each test first starts the chat server;
 * start(apiKey) then rewrites the bundled config.yml so its key and api_url target that server.
 * The AfterEach stops the host before the chat server. Cases cover knowledge-base answers with no
 * request, a service answer printed on the server thread, the unchanged sample key sending
 * nothing, and the texts for a refused key and an unreachable service.
 */
package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ChatServiceStandIn;
import host.ConsoleHost;

/** J13: /vtrade help and help askquestion, the AI answers coming from the chat-service stand-in. */
class HelpAskQuestionTest {

    private ChatServiceStandIn chat;
    private ConsoleHost host;

    @BeforeEach
    void startChatService() throws Exception {
        // test-key is the key this server accepts: the same questions with wrong-key get a 401.
        chat = new ChatServiceStandIn(0, "test-key");
        chat.start();
    }

    @AfterEach
    void stopAll() {
        if (host != null) {
            host.stop();
        }
        chat.stop();
    }

    /** Starts the plug-in with the shipped config.yml, its AI key and address replaced. */
    private void start(String apiKey) throws Exception {
        TestServer.wipe();
        // Loads the bundled config.yml from the classpath; replace swaps the exact sample key
        // line, and replaceFirst points only the first api_url line at the chat server.
        try (InputStream shipped = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            TestServer.writeConfig(new String(shipped.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("api_key: your-groq-api-key-here", "api_key: " + apiKey)
                    .replaceFirst("api_url: .*", "api_url: " + chat.url()));
        }
        host = TestServer.start();
    }

    @Test
    void knowledgeBaseAnswersWithoutAskingTheService() throws Exception {
        start("test-key");
        // This question matches a knowledge-base entry, so it is answered locally and the request
        // count stays 0.
        String out = host.run("vtrade help askquestion ai assistant");
        assertTrue(out.contains("Simple questions use the knowledge base"), out);
        assertTrue(out.contains("(Answered from knowledge base)"), out);
        assertEquals(0, chat.requests());
    }

    @Test
    void otherQuestionIsAnsweredByTheServiceOnTheMainThread() throws Exception {
        start("test-key");
        AtomicReference<String> answerThread = new AtomicReference<>();
        // System.out is wrapped to record which thread prints the You asked line; the original
        // stream is restored in finally even when an assertion fails.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(stdout, true) {
            @Override
            public void println(String line) {
                if (line.contains("You asked")) {
                    answerThread.set(Thread.currentThread().getName());
                }
                super.println(line);
            }
        });
        try {
            // run returns with the processing notice, and the answer arrives later, so awaitOutput
            // waits up to ten seconds for its closing line.
            assertTrue(host.run("vtrade help askquestion Why do villagers sleep?").contains("Processing with AI assistant..."));
            assertTrue(host.awaitOutput("(Powered by Groq AI with plugin context)", 10_000), host.output());
        } finally {
            System.setOut(stdout);
        }
        assertTrue(host.output().contains("You asked: User Question: Why do villagers sleep?"), host.output());
        // The answer must be printed on the thread named Server thread, not on a background
        // thread.
        assertEquals("Server thread", answerThread.get());
    }

    @Test
    void shippedKeyGivesTheNoticeAndSendsNothing() throws Exception {
        // The unchanged sample key counts as unconfigured: a notice is printed, and five ticks
        // later there are still no requests.
        start("your-groq-api-key-here");
        String out = host.run("vtrade help askquestion Why do villagers sleep?");
        assertTrue(out.contains("AI assistant is not configured"), out);
        host.ticks(5);
        assertEquals(0, chat.requests());
    }

    @Test
    void refusedKeyOrServiceDownGivesTheApology() throws Exception {
        // A refused key gives the 401 text, the apology and exactly one request; after the chat
        // server stops, the next question reports it cannot connect.
        start("wrong-key");
        host.run("vtrade help askquestion Why do villagers sleep?");
        assertTrue(host.awaitOutput("unable to provide an AI response right now", 10_000), host.output());
        assertTrue(host.output().contains("failed with code: 401"), host.output());
        assertEquals(1, chat.requests());

        chat.stop();
        host.run("vtrade help askquestion Why do villagers sleep?");
        assertTrue(host.awaitOutput("unable to connect to the AI service", 10_000), host.output());
    }

    @Test
    void helpListAndUsage() throws Exception {
        start("test-key");
        assertTrue(host.run("vtrade help").contains("=== Villager Trade Manager Help ==="));
        assertTrue(host.run("vtrade help nosuchtopic").contains("/vtrade wanderer <add|list|remove|clear>"));
        String usage = host.run("vtrade help askquestion");
        assertTrue(usage.contains("Usage: /vtrade help askquestion <question>"), usage);
        // No question was given, so the usage text must not echo a Question: line.
        assertFalse(usage.contains("Question:"), usage);
    }
}
