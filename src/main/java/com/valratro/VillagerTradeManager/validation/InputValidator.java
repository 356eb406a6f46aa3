/*
 * Turns raw command argument strings into ValidationResult values, giving the normalised value on
 * success or a message for the player on failure. Each check trims and normalises its input, tests
 * its format, and then, for professions and trades, asks TradeRegistry or SimpleTradeMapper
 * whether the value exists. Every numeric check goes through validatePositiveInteger before
 * applying its own range. Composite checks such as validateSetPriceArgs run the single checks in
 * order and return the first failure's errors, so later arguments are not looked at once one
 * fails.
 */
package com.valratro.VillagerTradeManager.validation;

import com.valratro.VillagerTradeManager.services.SimpleTradeMapper;
import com.valratro.VillagerTradeManager.services.TradeRegistry;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Comprehensive input validation framework with descriptive error messages
 * Implements a fail-fast validation approach with detailed feedback
 */
public class InputValidator {
    
    // Validation constants
    public static final int MIN_EMERALD_COST = 1;
    /**
     * Bounds are inclusive. Every numeric validator below checks validatePositiveInteger first, so
     * a value of 0 or less fails there with the "must be a positive number" message, before the
     * MIN check runs.
     */
    public static final int MAX_EMERALD_COST = 64; // Minecraft stack limit
    public static final int MIN_ENCHANTMENT_LEVEL = 1;
    public static final int MAX_ENCHANTMENT_LEVEL = 5;
    public static final int MIN_RESTOCK_MINUTES = 1;
    /**
     * Restock intervals range from 1 minute to 1440 minutes.
     */
    public static final int MAX_RESTOCK_MINUTES = 1440; // 24 hours
    public static final int MIN_RESTOCK_LIMIT = 1;
    public static final int MAX_RESTOCK_LIMIT = 1000;
    
    // Regex patterns for validation
    private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+$");
    /**
     * Applied after the profession is lowercased, so only letters matter. Digits, spaces inside
     * the name or underscores fail, for example "fletcher2".
     */
    private static final Pattern PROFESSION_PATTERN = Pattern.compile("^[a-zA-Z]+$");
    /**
     * Trade IDs are checked with case preserved and may mix letters, digits and underscores only.
     */
    private static final Pattern TRADE_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+$");
    
    /**
     * Validate profession input
     */
    public static ValidationResult<String> validateProfession(String profession) {
        // Blank input is rejected before sanitizing, so a string of only spaces fails with the
        // empty message rather than the character message.
        if (profession == null || profession.trim().isEmpty()) {
            return ValidationResult.failure("Profession cannot be null or empty");
        }
        
        // Trimmed and lowercased, so " Farmer " becomes "farmer". This lowercased form is what
        // callers get back and what later registry lookups use.
        String sanitized = sanitizeProfession(profession);
        
        if (!PROFESSION_PATTERN.matcher(sanitized).matches()) {
            return ValidationResult.failure("Profession contains invalid characters. Only letters allowed.");
        }
        
        // The failure message lists every registered profession by display name, so the player
        // sees the accepted values.
        if (!TradeRegistry.isValidProfession(sanitized)) {
            String validProfessions = String.join(", ", 
                TradeRegistry.getAllProfessions().stream()
                    .map(TradeRegistry::getProfessionDisplayName)
                    .toList());
            return ValidationResult.failure(
                "Invalid profession '" + sanitized + "'. Valid professions: " + validProfessions
            );
        }
        
        return ValidationResult.success(sanitized);
    }
    
    /**
     * Validate trade ID input
     */
    public static ValidationResult<String> validateTradeId(String tradeId) {
        // Unlike professions and simple names, a trade ID is only trimmed, so its case must match
        // the registry entry exactly.
        if (tradeId == null || tradeId.trim().isEmpty()) {
            return ValidationResult.failure("Trade ID cannot be null or empty");
        }
        
        String sanitized = sanitizeTradeId(tradeId);
        
        if (!TRADE_ID_PATTERN.matcher(sanitized).matches()) {
            return ValidationResult.failure("Trade ID contains invalid characters. Only alphanumeric characters and underscores allowed.");
        }
        
        // Passing the pattern is not enough: the ID must also resolve to a registered trade
        // definition.
        if (TradeRegistry.getTradeDefinition(sanitized) == null) {
            return ValidationResult.failure(
                "Invalid trade ID '" + sanitized + "'. Use /villagertrade listtrades <profession> to see available trades."
            );
        }
        
        return ValidationResult.success(sanitized);
    }
    
    /**
     * Validate trade ID for specific profession
     */
    public static ValidationResult<String> validateTradeIdForProfession(String tradeId, String profession) {
        // First validate profession
        ValidationResult<String> professionResult = validateProfession(profession);
        // The profession is checked before the trade ID, so when both are wrong only the
        // profession error is returned.
        if (professionResult.isInvalid()) {
            return ValidationResult.failure(professionResult.getErrors());
        }
        
        // Then validate trade ID
        ValidationResult<String> tradeIdResult = validateTradeId(tradeId);
        if (tradeIdResult.isInvalid()) {
            return ValidationResult.failure(tradeIdResult.getErrors());
        }
        
        String validProfession = professionResult.getValue();
        String validTradeId = tradeIdResult.getValue();
        
        // Check if trade belongs to profession
        List<String> professionTrades = TradeRegistry.getTradesForProfession(validProfession);
        // Both values exist on their own, but the trade must also appear in this profession's
        // list; a valid trade of another profession fails here.
        if (!professionTrades.contains(validTradeId)) {
            return ValidationResult.failure(
                "Trade ID '" + validTradeId + "' does not belong to profession '" + validProfession + "'"
            );
        }
        
        return ValidationResult.success(validTradeId);
    }
    
    /**
     * Validate simple trade name input
     */
    public static ValidationResult<String> validateSimpleTradeName(String simpleName, String profession) {
        // The profession is validated and lowercased first, because each later lookup needs its
        // normalised form.
        ValidationResult<String> professionResult = validateProfession(profession);
        if (professionResult.isInvalid()) {
            return ValidationResult.failure(professionResult.getErrors());
        }
        
        if (simpleName == null || simpleName.trim().isEmpty()) {
            return ValidationResult.failure("Trade name cannot be null or empty");
        }
        
        // Trimmed, lowercased, and spaces turned into underscores, so "Silk Touch 1" becomes
        // "silk_touch_1".
        String sanitized = sanitizeSimpleName(simpleName);
        String validProfession = professionResult.getValue();
        
        // Check for enchanted books with levels (profession-specific)
        if ("librarian".equals(validProfession) && sanitized.contains("_")) {
            // Splits at the last underscore only: "silk_touch_1" gives "silk_touch" and "1".
            String[] parts = sanitized.split("_(?=[^_]*$)", 2);
            // For librarian names such as "silk_touch_1", a recognised enchantment with level 1 to
            // 5 is accepted and returned as the whole string. "silk_touch_7" or "silk_touch_x"
            // fails with the level message. An unrecognised enchantment part falls through to the
            // lookups below.
            if (parts.length == 2) {
                String enchantName = parts[0].toLowerCase();
                String levelPart = parts[1];
                
                if (isValidEnchantmentName(enchantName)) {
                    ValidationResult<Integer> levelResult = validateEnchantmentLevel(levelPart);
                    if (levelResult.isValid()) {
                        return ValidationResult.success(sanitized);
                    } else {
                        return ValidationResult.failure(
                            "Invalid enchantment level '" + levelPart + "' for '" + enchantName + "'. Level must be between 1 and 5."
                        );
                    }
                }
            }
        }
        
        // Check if simple name exists for profession or if it's a full trade ID
        boolean hasSimpleMapper = SimpleTradeMapper.hasProfession(validProfession);
        // The simple-name mapping is consulted only when the mapper has an entry for this
        // profession.
        if (hasSimpleMapper && SimpleTradeMapper.hasSimpleName(validProfession, sanitized)) {
            return ValidationResult.success(sanitized);
        }
        
        // Check if it's a full trade ID
        if (TradeRegistry.getTradeDefinition(sanitized) != null) {
            List<String> professionTrades = TradeRegistry.getTradesForProfession(validProfession);
            if (professionTrades.contains(sanitized)) {
                return ValidationResult.success(sanitized);
            }
        }
        
        return ValidationResult.failure(
            "Invalid trade '" + sanitized + "' for profession '" + validProfession + "'. " +
            "Use /villagertrade listtrades " + validProfession + " to see available trades."
        );
    }
    
    /**
     * Validate emerald cost input
     */
    public static ValidationResult<Integer> validateEmeraldCost(String costString) {
        // The positive-integer check runs first. For example, "0" fails as not positive, "65"
        // fails as above 64, and "abc" fails with the number message.
        ValidationResult<Integer> numberResult = validatePositiveInteger(costString, "emerald cost");
        if (numberResult.isInvalid()) {
            return numberResult;
        }
        
        int cost = numberResult.getValue();
        
        if (cost < MIN_EMERALD_COST) {
            return ValidationResult.failure("Emerald cost must be at least " + MIN_EMERALD_COST);
        }
        
        if (cost > MAX_EMERALD_COST) {
            return ValidationResult.failure("Emerald cost cannot exceed " + MAX_EMERALD_COST + " (Minecraft stack limit)");
        }
        
        return ValidationResult.success(cost);
    }
    
    /**
     * Validate enchantment level input
     */
    public static ValidationResult<Integer> validateEnchantmentLevel(String levelString) {
        // A level must be 1 to 5. For example, "6" fails the upper bound and "-1" fails the
        // positive check.
        ValidationResult<Integer> numberResult = validatePositiveInteger(levelString, "enchantment level");
        if (numberResult.isInvalid()) {
            return numberResult;
        }
        
        int level = numberResult.getValue();
        
        if (level < MIN_ENCHANTMENT_LEVEL) {
            return ValidationResult.failure("Enchantment level must be at least " + MIN_ENCHANTMENT_LEVEL);
        }
        
        if (level > MAX_ENCHANTMENT_LEVEL) {
            return ValidationResult.failure("Enchantment level cannot exceed " + MAX_ENCHANTMENT_LEVEL);
        }
        
        return ValidationResult.success(level);
    }
    
    /**
     * Validate restock minutes input
     */
    public static ValidationResult<Integer> validateRestockMinutes(String minutesString) {
        // Worked case: "90" passes both checks and returns 90; "2000" fails because it is above
        // 1440.
        ValidationResult<Integer> numberResult = validatePositiveInteger(minutesString, "restock interval");
        if (numberResult.isInvalid()) {
            return numberResult;
        }
        
        int minutes = numberResult.getValue();
        
        if (minutes < MIN_RESTOCK_MINUTES) {
            return ValidationResult.failure("Restock interval must be at least " + MIN_RESTOCK_MINUTES + " minute(s)");
        }
        
        if (minutes > MAX_RESTOCK_MINUTES) {
            return ValidationResult.failure("Restock interval cannot exceed " + MAX_RESTOCK_MINUTES + " minutes (24 hours)");
        }
        
        return ValidationResult.success(minutes);
    }
    
    /**
     * Validate restock limit input
     */
    public static ValidationResult<Integer> validateRestockLimit(String limitString) {
        // A restock limit must be 1 to 1000.
        ValidationResult<Integer> numberResult = validatePositiveInteger(limitString, "restock limit");
        if (numberResult.isInvalid()) {
            return numberResult;
        }
        
        int limit = numberResult.getValue();
        
        if (limit < MIN_RESTOCK_LIMIT) {
            return ValidationResult.failure("Restock limit must be at least " + MIN_RESTOCK_LIMIT);
        }
        
        if (limit > MAX_RESTOCK_LIMIT) {
            return ValidationResult.failure("Restock limit cannot exceed " + MAX_RESTOCK_LIMIT);
        }
        
        return ValidationResult.success(limit);
    }
    
    /**
     * Validate positive integer input
     */
    public static ValidationResult<Integer> validatePositiveInteger(String input, String fieldName) {
        if (input == null || input.trim().isEmpty()) {
            return ValidationResult.failure(fieldName + " cannot be null or empty");
        }
        
        // Input is trimmed before parsing, so " 12 " parses as 12. A value outside the int range,
        // such as "2147483648", throws NumberFormatException and is reported as an invalid number.
        String sanitized = input.trim();
        
        try {
            int value = Integer.parseInt(sanitized);
            if (value <= 0) {
                return ValidationResult.failure(fieldName + " must be a positive number");
            }
            return ValidationResult.success(value);
        } catch (NumberFormatException e) {
            return ValidationResult.failure("Invalid " + fieldName + " '" + sanitized + "'. Please enter a valid number.");
        }
    }
    
    /**
     * Validate boolean input with multiple accepted formats
     */
    public static ValidationResult<Boolean> validateBoolean(String input, String fieldName) {
        if (input == null || input.trim().isEmpty()) {
            return ValidationResult.failure(fieldName + " cannot be null or empty");
        }
        
        // Matching is case-insensitive after trimming, so "YES" and " Enabled " are both accepted.
        // The error message echoes the input as given, not the lowercased form.
        String sanitized = input.trim().toLowerCase();
        
        switch (sanitized) {
            case "on", "true", "1", "yes", "enable", "enabled" -> {
                return ValidationResult.success(true);
            }
            case "off", "false", "0", "no", "disable", "disabled" -> {
                return ValidationResult.success(false);
            }
            default -> {
                return ValidationResult.failure(
                    "Invalid " + fieldName + " '" + input + "'. Use 'on' or 'off'."
                );
            }
        }
    }
    
    // Helper methods for sanitization
    private static String sanitizeProfession(String profession) {
        // Lowercasing is what makes profession matching case-insensitive everywhere in this class.
        return profession.trim().toLowerCase();
    }
    
    private static String sanitizeTradeId(String tradeId) {
        return tradeId.trim();
    }
    
    private static String sanitizeSimpleName(String simpleName) {
        // Only spaces become underscores; other characters are kept, and any later checks judge
        // them.
        return simpleName.trim().toLowerCase().replace(" ", "_");
    }
    
    private static boolean isValidEnchantmentName(String enchantName) {
        // Only the exact enchantment names in this list are recognised, and they must already be
        // lowercase with underscores, which sanitizeSimpleName provides.
        return enchantName.matches("^(efficiency|fortune|silk_touch|unbreaking|sharpness|smite|bane_of_arthropods|knockback|fire_aspect|looting|sweeping|protection|fire_protection|feather_falling|blast_protection|projectile_protection|respiration|aqua_affinity|thorns|depth_strider|frost_walker|mending|curse_of_vanishing|curse_of_binding|power|punch|flame|infinity|mending|loyalty|impaling|riptide|channeling|multishot|piercing|quick_charge|soul_speed|swift_sneak)$");
    }
    
    /**
     * Validate the number of command arguments
     */
    public static ValidationResult<String[]> validateArgumentCount(String[] args, int minArgs, int maxArgs, String commandName) {
        // Both bounds are inclusive; for example, min 2 and max 3 accept 2 or 3 arguments. A null
        // array throws NullPointerException when its length is read.
        if (args.length < minArgs) {
            return ValidationResult.failure(
                "Insufficient arguments for " + commandName + ". Expected at least " + minArgs + ", got " + args.length
            );
        }
        
        if (args.length > maxArgs) {
            return ValidationResult.failure(
                "Too many arguments for " + commandName + ". Expected at most " + maxArgs + ", got " + args.length
            );
        }
        
        return ValidationResult.success(args);
    }
    
    /**
     * Composite validation for setprice command
     */
    public static ValidationResult<SetPriceArgs> validateSetPriceArgs(String[] args) {
        // Accepts 3 or 4 arguments: profession, trade and cost, plus an optional price.
        if (args.length < 3 || args.length > 4) {
            return ValidationResult.failure("Invalid number of arguments. Use: /villagertrade setprice <profession> <trade> <cost> [price]");
        }
        
        // The checks run in argument order, and the first failure is returned as is; the trade is
        // checked against the normalised profession.
        ValidationResult<String> professionResult = validateProfession(args[0]);
        if (professionResult.isInvalid()) {
            return ValidationResult.failure(professionResult.getErrors());
        }
        
        ValidationResult<String> tradeResult = validateSimpleTradeName(args[1], professionResult.getValue());
        if (tradeResult.isInvalid()) {
            return ValidationResult.failure(tradeResult.getErrors());
        }
        
        ValidationResult<Integer> costResult = validateEmeraldCost(args[2]);
        if (costResult.isInvalid()) {
            return ValidationResult.failure(costResult.getErrors());
        }
        
        Integer price = null;
        if (args.length >= 4) {
            // The optional fourth argument uses the same 1 to 64 range as the cost; with only
            // three arguments the price stays null.
            ValidationResult<Integer> priceResult = validateEmeraldCost(args[3]);
            if (priceResult.isInvalid()) {
                return ValidationResult.failure(priceResult.getErrors());
            }
            price = priceResult.getValue();
        }
        
        return ValidationResult.success(new SetPriceArgs(
            professionResult.getValue(),
            tradeResult.getValue(),
            costResult.getValue(),
            price
        ));
    }
    
    /**
     * Data class for setprice command arguments
     */
    public static class SetPriceArgs {
        /**
         * Profession holds the lowercased name. tradeId holds the trade name as
         * validateSimpleTradeName accepted it, which may be a simple name, an enchanted-book name
         * or a full trade ID.
         */
        public final String profession;
        public final String tradeId;
        public final int emeraldCost;
        /**
         * Null when the command was given without the optional price argument.
         */
        public final Integer price;
        
        public SetPriceArgs(String profession, String tradeId, int emeraldCost, Integer price) {
            this.profession = profession;
            this.tradeId = tradeId;
            this.emeraldCost = emeraldCost;
            this.price = price;
        }
    }
}
