/*
 * Sends a server admin's question to the Groq chat-completions endpoint and returns the answer as
 * plain text. Settings are read once in the constructor into final fields, so config changes need
 * a new instance, and the model name is fixed in code. generateResponse builds a system prompt and
 * a user prompt and serializes them through GroqRequest and GroqMessage with Jackson. It posts
 * them with OkHttp inside an async task, then takes the first choice's content in parseResponse.
 * Failures along the way come back as a readable apology string rather than as an exceptional
 * future.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GroqApiService {
    
    private final VillagerTradeManager plugin;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    
    // Groq API configuration
    private final String apiKey;
    /**
     * Falls back to GROQ_API_URL when the config key is absent.
     */
    private final String apiUrl;
    private final String model;
    private final int maxTokens;
    private final double temperature;
    /**
     * Applied to connect, read and write alike, each phase timed separately by OkHttp, so a slow
     * call can take longer than this value overall.
     */
    private final int timeoutSeconds;
    private final boolean includePluginContext;
    /**
     * Adds the capabilities section to the system prompt and an extra hint line to the user
     * prompt.
     */
    private final boolean enableFunctionAnalysis;
    
    // API endpoints
    private static final String GROQ_API_URL = "https://api.groq.com/openai/v1/chat/completions";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    
    public GroqApiService(VillagerTradeManager plugin) {
        this.plugin = plugin;
        
        // The fallback is the same placeholder that isAvailable rejects, so a missing key reads as
        // unconfigured.
        this.apiKey = plugin.getConfig().getString("ai_assistant.groq.api_key", "your-groq-api-key-here");
        this.apiUrl = plugin.getConfig().getString("ai_assistant.groq.api_url", GROQ_API_URL);
        this.model = "llama-3.1-8b-instant";

        // Load configuration
        this.maxTokens = plugin.getConfig().getInt("ai_assistant.groq.max_tokens", 500);
        this.temperature = plugin.getConfig().getDouble("ai_assistant.groq.temperature", 0.3);
        this.timeoutSeconds = plugin.getConfig().getInt("ai_assistant.groq.timeout_seconds", 10);
        this.includePluginContext = plugin.getConfig().getBoolean("ai_assistant.groq.include_plugin_context", true);
        this.enableFunctionAnalysis = plugin.getConfig().getBoolean("ai_assistant.groq.enable_function_analysis", true);
        
        // Initialize HTTP client
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build();
            
        this.objectMapper = new ObjectMapper();
    }
    
    /**
     * Check if Groq API is available and configured
     */
    public boolean isAvailable() {
        // False for an empty key or the placeholder; the key's validity with the service is not
        // checked here.
        return !apiKey.isEmpty() && !"your-groq-api-key-here".equals(apiKey);
    }
    
    /**
     * Generate AI response from Groq API
     */
    public CompletableFuture<String> generateResponse(String question) {
        // supplyAsync without an executor runs on the common ForkJoinPool, which keeps the
        // blocking HTTP call off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Checked inside the task, so an unconfigured service still returns a completed
                // future carrying the setup message.
                if (!isAvailable()) {
                    return "Groq API is not configured. Please set a valid API key in config.yml.";
                }
                
                // Build the request
                String systemPrompt = buildSystemPrompt();
                String userPrompt = buildUserPrompt(question);
                
                String requestBody = buildRequestBody(systemPrompt, userPrompt);
                
                Request request = new Request.Builder()
                    .url(apiUrl)
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(requestBody, JSON))
                    .build();
                
                // execute() blocks until a response arrives or a timeout hits; try-with-resources
                // closes the response and its body on every path.
                try (Response response = httpClient.newCall(request).execute()) {
                    // Any non-2xx status logs only the code, and the body is not read.
                    if (!response.isSuccessful()) {
                        plugin.getLogger().warning("Groq API request failed with code: " + response.code());
                        return "Sorry, I'm unable to provide an AI response right now. Please try again later.";
                    }
                    
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        return "Sorry, I received an empty response from the AI service.";
                    }
                    
                    // string() reads the whole body into memory and can be called only once per
                    // response.
                    String responseJson = responseBody.string();
                    return parseResponse(responseJson);
                    
                } catch (IOException e) {
                    plugin.getLogger().warning("Error communicating with Groq API: " + e.getMessage());
                    return "Sorry, I'm unable to connect to the AI service right now. Please try again later.";
                }
                
            } catch (Exception e) {
                // Catches anything else thrown while building or sending, such as an apiUrl that
                // Request.Builder rejects.
                plugin.getLogger().warning("Unexpected error in Groq API service: " + e.getMessage());
                return "Sorry, an unexpected error occurred while processing your request.";
            }
        });
    }
    
    /**
     * Build system prompt with role definition and capabilities
     */
    private String buildSystemPrompt() {
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("You are an AI assistant for the Villager Trade Manager Minecraft plugin.\n\n");
        
        if (enableFunctionAnalysis) {
            prompt.append("FUNCTION ANALYSIS CAPABILITIES:\n");
            prompt.append("You can analyze plugin functions and provide insights about:\n");
            prompt.append("- Command handlers and their parameters\n");
            prompt.append("- Service classes and their methods\n");
            prompt.append("- Database operations and queries\n");
            prompt.append("- Event listeners and their triggers\n");
            prompt.append("- Configuration options and their effects\n\n");
        }
        
        prompt.append("RESPONSE GUIDELINES:\n");
        prompt.append("- Be concise but comprehensive\n");
        prompt.append("- Use clear, step-by-step instructions when explaining procedures\n");
        prompt.append("- Include specific commands and examples when relevant\n");
        prompt.append("- Mention configuration file locations when discussing settings\n");
        prompt.append("- If unsure about something, admit it and suggest checking documentation\n");
        prompt.append("- Always prioritize accuracy over completeness\n\n");
        
        prompt.append("Remember: You're helping Minecraft server administrators manage their villager trading systems effectively.");
        
        return prompt.toString();
    }
    
    /**
     * Build user prompt
     */
    private String buildUserPrompt(String question) {
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("User Question: ").append(question).append("\n\n");
        
        if (enableFunctionAnalysis) {
            prompt.append("If this question relates to plugin functionality, consider analyzing relevant methods or features.\n");
        }
        
        prompt.append("Please provide a helpful, accurate answer based on your knowledge of the Villager Trade Manager plugin.");
        
        return prompt.toString();
    }
    
    /**
     * Build the full request body for Groq API
     */
    private String buildRequestBody(String systemPrompt, String userPrompt) {
        try {
            // Jackson writes the public fields as JSON keys, giving model, a messages array of
            // role and content pairs, max_tokens and temperature.
            GroqRequest request = new GroqRequest(
                model,
                new GroqMessage[]{
                    new GroqMessage("system", systemPrompt),
                    new GroqMessage("user", userPrompt)
                },
                maxTokens,
                temperature
            );
            
            return objectMapper.writeValueAsString(request);
        } catch (Exception e) {
            plugin.getLogger().warning("Error building Groq API request: " + e.getMessage());
            // The empty object is still returned and posted, and the reply then goes through the
            // normal status handling in generateResponse.
            return "{}";
        }
    }
    
    /**
     * Parse Groq API response
     */
    private String parseResponse(String responseJson) {
        try {
            JsonNode root = objectMapper.readTree(responseJson);
            // path() never returns null; a missing key gives a missing node whose asText() is an
            // empty string, so an absent content ends at the incomplete-response message.
            JsonNode choices = root.path("choices");
            
            // Only the first choice is used. For example, {"choices":[{"message":{"content":" Hi
            // "}}]} yields "Hi" after trimming.
            if (choices.isArray() && choices.size() > 0) {
                JsonNode firstChoice = choices.get(0);
                JsonNode message = firstChoice.path("message");
                String content = message.path("content").asText();
                
                if (content != null && !content.trim().isEmpty()) {
                    return content.trim();
                }
            }
            
            return "Sorry, I received an incomplete response from the AI service.";
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error parsing Groq API response: " + e.getMessage());
            return "Sorry, I couldn't understand the response from the AI service.";
        }
    }
    
    // Inner classes for JSON serialization
    private static class GroqRequest {
        public String model;
        public GroqMessage[] messages;
        /**
         * Named in snake case because the field name is written as the JSON key itself.
         */
        public int max_tokens;
        public double temperature;
        
        public GroqRequest(String model, GroqMessage[] messages, int maxTokens, double temperature) {
            this.model = model;
            this.messages = messages;
            this.max_tokens = maxTokens;
            this.temperature = temperature;
        }
    }
    
    /**
     * One chat message; buildRequestBody creates only the roles "system" and "user".
     */
    private static class GroqMessage {
        public String role;
        public String content;
        
        public GroqMessage(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }
}
