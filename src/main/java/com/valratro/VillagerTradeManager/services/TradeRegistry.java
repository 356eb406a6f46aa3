/*
 * Holds a fixed, in-memory catalogue of villager trades and maps a concrete trade offer back to a
 * stable string id. initialize() runs one register method per profession; each builds that
 * profession's ordered id list through registerTrade or registerEnchantedBookTrade, which also
 * store a TradeDefinition under the id in TRADE_REGISTRY, and finishes by storing the list in
 * PROFESSION_TRADES. identifyTrade walks a profession's list in that order and returns the first
 * id whose definition's matchesContent accepts the result item and ingredients. Both maps are
 * shared static state: nothing is available until initialize() runs, and
 * clearAllStaticReferences() empties them again.
 */
package com.valratro.VillagerTradeManager.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

/**
 * Service class that manages villager trade identification and registry - Contains all profession
 * trades as static reference information - Provides trade identification logic based on item
 * transactions - Immutable trade data with runtime identification
 */
public class TradeRegistry {

  // Trade registry (no inventory references)
  private static final Map<String, TradeDefinition> TRADE_REGISTRY =
      new ConcurrentHashMap<>();
  /**
   * Maps each profession constant to its trade ids in registration order, novice first; that order
   * is the order identifyTrade tests them in. An id can appear more than once in a list while
   * TRADE_REGISTRY, keyed by id, holds it once.
   */
  private static final Map<String, List<String>> PROFESSION_TRADES = new ConcurrentHashMap<>();

  // Profession constants
  public static final String ARMORER = "armorer";
  public static final String BUTCHER = "butcher";
  public static final String CARTOGRAPHER = "cartographer";
  public static final String CLERIC = "cleric";
  public static final String FARMER = "farmer";
  public static final String FISHERMAN = "fisherman";
  public static final String FLETCHER = "fletcher";
  public static final String LEATHERWORKER = "leatherworker";
  public static final String LIBRARIAN = "librarian";
  public static final String MASON = "mason";
  public static final String SHEPHERD = "shepherd";
  public static final String TOOLSMITH = "toolsmith";
  public static final String WEAPONSMITH = "weaponsmith";

  /**
   * Initialize the trade registry with all profession trades
   */
  public static void initialize() {
    // Must run before any lookup: until then both maps are empty, so identifyTrade returns null
    // and getTradeDescription returns "Unknown trade" for every input. Running it again rebuilds
    // the same ids and replaces each entry with one of equal content.
    initializeTradeRegistry();
  }

  /**
   * Initialize the trade registry with all profession trades
   */
  private static void initializeTradeRegistry() {
    // Register all profession trades
    registerArmorerTrades();
    // Professions are registered independently and their ids never collide because the profession
    // is the id's first segment, so the order of these calls affects nothing; only the order
    // inside each register method matters, because it becomes lookup order.
    registerButcherTrades();
    registerCartographerTrades();
    registerClericTrades();
    registerFarmerTrades();
    registerFishermanTrades();
    registerFletcherTrades();
    registerLeatherworkerTrades();
    registerLibrarianTrades();
    registerMasonTrades();
    registerShepherdTrades();
    registerToolsmithTrades();
    registerWeaponsmithTrades();
  }

  /**
   * Register armorer trades
   */
  private static void registerArmorerTrades() {
    // Built locally and published with a single put at the end, so a concurrent reader sees either
    // no armorer list or the complete one.
    List<String> armorerTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    armorerTrades.add(registerTrade(ARMORER, 1, Material.COAL, 15, Material.EMERALD, 1));
    // Arguments read as profession, villager tier, ingredient material and count, then result
    // material and count. Here the ingredient is 5 iron ingots and the result 1 emerald, giving
    // the id armorer_l1_iron_ingot_5_emerald_1.
    armorerTrades.add(registerTrade(ARMORER, 1, Material.IRON_INGOT, 5, Material.EMERALD, 1));
    armorerTrades.add(registerTrade(ARMORER, 1, Material.LAPIS_LAZULI, 1, Material.EMERALD, 1));

    // Apprentice level trades
    armorerTrades.add(registerTrade(ARMORER, 2, Material.EMERALD, 4, Material.IRON_BOOTS, 1));
    armorerTrades.add(registerTrade(ARMORER, 2, Material.EMERALD, 5, Material.IRON_HELMET, 1));
    armorerTrades.add(registerTrade(ARMORER, 2, Material.EMERALD, 4, Material.IRON_LEGGINGS, 1));
    armorerTrades.add(registerTrade(ARMORER, 2, Material.EMERALD, 7, Material.IRON_CHESTPLATE, 1));

    // Journeyman level trades
    armorerTrades.add(registerTrade(ARMORER, 3, Material.EMERALD, 1, Material.BELL, 1));
    armorerTrades.add(registerTrade(ARMORER, 3, Material.EMERALD, 5, Material.CHAINMAIL_HELMET, 1));
    armorerTrades.add(registerTrade(ARMORER, 3, Material.EMERALD, 4, Material.CHAINMAIL_CHESTPLATE, 1));

    // Expert level trades
    armorerTrades.add(registerTrade(ARMORER, 4, Material.EMERALD, 1, Material.SHIELD, 1));
    armorerTrades.add(registerTrade(ARMORER, 4, Material.EMERALD, 3, Material.CHAINMAIL_LEGGINGS, 1));
    armorerTrades.add(registerTrade(ARMORER, 4, Material.EMERALD, 1, Material.CHAINMAIL_BOOTS, 1));

    // Master level trades
    armorerTrades.add(registerTrade(ARMORER, 5, Material.EMERALD, 30, Material.DIAMOND_LEGGINGS, 1));
    armorerTrades.add(registerTrade(ARMORER, 5, Material.EMERALD, 13, Material.DIAMOND_BOOTS, 1));

    // put replaces any list stored by an earlier initialize rather than appending to it.
    PROFESSION_TRADES.put(ARMORER, armorerTrades);
  }

  /**
   * Register butcher trades
   */
  private static void registerButcherTrades() {
    List<String> butcherTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    butcherTrades.add(registerTrade(BUTCHER, 1, Material.CHICKEN, 14, Material.EMERALD, 1));
    butcherTrades.add(registerTrade(BUTCHER, 1, Material.PORKCHOP, 7, Material.EMERALD, 1));
    butcherTrades.add(registerTrade(BUTCHER, 1, Material.RABBIT, 4, Material.EMERALD, 1));
    // Same content as the journeyman coal trade below; both ids exist because the tier is part of
    // the id, but identifyTrade meets this one first and so returns butcher_l1_coal_15_emerald_1
    // for any 15-coal-for-1-emerald offer.
    butcherTrades.add(registerTrade(BUTCHER, 1, Material.COAL, 15, Material.EMERALD, 1));

    // Apprentice level trades
    butcherTrades.add(registerTrade(BUTCHER, 2, Material.EMERALD, 1, Material.COOKED_CHICKEN, 8));
    // The result count is compared too: this id matches only a result stack of exactly 5 cooked
    // porkchops.
    butcherTrades.add(registerTrade(BUTCHER, 2, Material.EMERALD, 1, Material.COOKED_PORKCHOP, 5));
    butcherTrades.add(registerTrade(BUTCHER, 2, Material.EMERALD, 2, Material.COOKED_RABBIT, 1));

    // Journeyman level trades
    butcherTrades.add(registerTrade(BUTCHER, 3, Material.COAL, 15, Material.EMERALD, 1));
    butcherTrades.add(registerTrade(BUTCHER, 3, Material.EMERALD, 1, Material.RABBIT_STEW, 1));

    // Expert level trades
    butcherTrades.add(registerTrade(BUTCHER, 4, Material.EMERALD, 1, Material.COOKED_BEEF, 6));
    butcherTrades.add(registerTrade(BUTCHER, 4, Material.EMERALD, 1, Material.COOKED_MUTTON, 6));

    // Master level trades
    butcherTrades.add(registerTrade(BUTCHER, 5, Material.NETHER_WART, 1, Material.EMERALD, 1));

    PROFESSION_TRADES.put(BUTCHER, butcherTrades);
  }

  /**
   * Register cartographer trades
   */
  private static void registerCartographerTrades() {
    List<String> cartographerTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    cartographerTrades.add(registerTrade(CARTOGRAPHER, 1, Material.PAPER, 24, Material.EMERALD, 1));
    cartographerTrades.add(registerTrade(CARTOGRAPHER, 1, Material.COMPASS, 1, Material.EMERALD, 1));

    // Apprentice level trades
    cartographerTrades.add(registerTrade(CARTOGRAPHER, 2, Material.EMERALD, 7, Material.MAP, 1));
    // Same content as both journeyman filled-map entries; since this apprentice id comes first in
    // the list, identifyTrade returns it for every 1-emerald filled map offer. Only material and
    // count are compared, never what a map shows.
    cartographerTrades.add(registerTrade(CARTOGRAPHER, 2, Material.EMERALD, 1, Material.FILLED_MAP, 1));

    // Journeyman level trades
    cartographerTrades.add(registerTrade(CARTOGRAPHER, 3, Material.EMERALD, 1, Material.FILLED_MAP, 1));
    // Identical arguments to the previous call yield the identical id, so TRADE_REGISTRY keeps one
    // definition while the list holds the id twice.
    cartographerTrades.add(registerTrade(CARTOGRAPHER, 3, Material.EMERALD, 1, Material.FILLED_MAP, 1));

    // Expert level trades
    cartographerTrades.add(registerTrade(CARTOGRAPHER, 4, Material.EMERALD, 14, Material.ITEM_FRAME, 1));

    // Master level trades
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.WHITE_BANNER, 1));
    // Each banner color gets its own id because the material name is part of it. The shepherd
    // registers the same colors at 2 emeralds in its own list, and identifyTrade only searches the
    // profession it is given, so the two never compete.
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.BLUE_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.LIGHT_BLUE_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.RED_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.PINK_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.GREEN_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.LIME_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.GRAY_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.BLACK_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.PURPLE_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.MAGENTA_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.CYAN_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.BROWN_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.ORANGE_BANNER, 1));
    cartographerTrades
        .add(registerTrade(CARTOGRAPHER, 5, Material.EMERALD, 8, Material.YELLOW_BANNER, 1));

    PROFESSION_TRADES.put(CARTOGRAPHER, cartographerTrades);
  }

  /**
   * Register cleric trades
   */
  private static void registerClericTrades() {
    List<String> clericTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    clericTrades.add(registerTrade(CLERIC, 1, Material.ROTTEN_FLESH, 32, Material.EMERALD, 1));
    clericTrades.add(registerTrade(CLERIC, 1, Material.GOLD_INGOT, 3, Material.EMERALD, 1));

    // Apprentice level trades
    clericTrades.add(registerTrade(CLERIC, 2, Material.EMERALD, 2, Material.REDSTONE, 1));
    clericTrades.add(registerTrade(CLERIC, 2, Material.EMERALD, 1, Material.LAPIS_LAZULI, 1));

    // Journeyman level trades
    clericTrades.add(registerTrade(CLERIC, 3, Material.EMERALD, 4, Material.GLOWSTONE, 1));
    clericTrades.add(registerTrade(CLERIC, 3, Material.EMERALD, 1, Material.ENDER_PEARL, 1));

    // Expert level trades
    clericTrades.add(registerTrade(CLERIC, 4, Material.EMERALD, 5, Material.EXPERIENCE_BOTTLE, 1));
    // Nether wart is a result here but an ingredient in the butcher's master trade; lists are per
    // profession, and each definition fixes which side of the trade an item must be on.
    clericTrades.add(registerTrade(CLERIC, 4, Material.EMERALD, 1, Material.NETHER_WART, 1));

    // Master level trades
    clericTrades.add(registerTrade(CLERIC, 5, Material.EMERALD, 20, Material.BLAZE_ROD, 1));

    PROFESSION_TRADES.put(CLERIC, clericTrades);
  }

  /**
   * Register farmer trades
   */
  private static void registerFarmerTrades() {
    List<String> farmerTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    farmerTrades.add(registerTrade(FARMER, 1, Material.WHEAT, 20, Material.EMERALD, 1));
    // Yields farmer_l1_potato_26_emerald_1; an offer with 25 or 27 potatoes as the first
    // ingredient does not match, since counts are compared exactly.
    farmerTrades.add(registerTrade(FARMER, 1, Material.POTATO, 26, Material.EMERALD, 1));
    farmerTrades.add(registerTrade(FARMER, 1, Material.CARROT, 22, Material.EMERALD, 1));
    farmerTrades.add(registerTrade(FARMER, 1, Material.BEETROOT, 15, Material.EMERALD, 1));

    // Apprentice level trades
    farmerTrades.add(registerTrade(FARMER, 2, Material.EMERALD, 1, Material.BREAD, 6));
    farmerTrades.add(registerTrade(FARMER, 2, Material.EMERALD, 1, Material.PUMPKIN, 6));
    farmerTrades.add(registerTrade(FARMER, 2, Material.EMERALD, 1, Material.MELON, 4));

    // Journeyman level trades
    farmerTrades.add(registerTrade(FARMER, 3, Material.EMERALD, 1, Material.APPLE, 4));
    farmerTrades.add(registerTrade(FARMER, 3, Material.EMERALD, 1, Material.COOKIE, 18));

    // Expert level trades
    farmerTrades.add(registerTrade(FARMER, 4, Material.EMERALD, 3, Material.CAKE, 1));
    farmerTrades.add(registerTrade(FARMER, 4, Material.EMERALD, 1, Material.GOLDEN_CARROT, 3));
    farmerTrades
        .add(registerTrade(FARMER, 4, Material.EMERALD, 1, Material.GLISTERING_MELON_SLICE, 3));

    // Master level trades
    farmerTrades.add(registerTrade(FARMER, 5, Material.EMERALD, 1, Material.SUSPICIOUS_STEW, 1));

    PROFESSION_TRADES.put(FARMER, farmerTrades);
  }

  /**
   * Register fisherman trades
   */
  private static void registerFishermanTrades() {
    List<String> fishermanTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    fishermanTrades.add(registerTrade(FISHERMAN, 1, Material.STRING, 20, Material.EMERALD, 1));
    fishermanTrades.add(registerTrade(FISHERMAN, 1, Material.COAL, 10, Material.EMERALD, 1));

    // Apprentice level trades
    fishermanTrades
        .add(registerTrade(FISHERMAN, 2, Material.EMERALD, 6, Material.CAMPFIRE, 1));
    fishermanTrades
        .add(registerTrade(FISHERMAN, 2, Material.EMERALD, 1, Material.FISHING_ROD, 1));

    // Journeyman level trades
    fishermanTrades
        .add(registerTrade(FISHERMAN, 3, Material.EMERALD, 20, Material.COD_BUCKET, 1));
    fishermanTrades
        .add(registerTrade(FISHERMAN, 3, Material.EMERALD, 10, Material.SALMON_BUCKET, 1));

    // Expert level trades
    fishermanTrades
        .add(registerTrade(FISHERMAN, 4, Material.EMERALD, 1, Material.TROPICAL_FISH_BUCKET, 1));

    // Master level trades
    fishermanTrades
        .add(registerTrade(FISHERMAN, 5, Material.EMERALD, 1, Material.PUFFERFISH_BUCKET, 1));

    PROFESSION_TRADES.put(FISHERMAN, fishermanTrades);
  }

  /**
   * Register fletcher trades
   */
  private static void registerFletcherTrades() {
    List<String> fletcherTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    fletcherTrades.add(registerTrade(FLETCHER, 1, Material.STICK, 32, Material.EMERALD, 1));
    fletcherTrades.add(registerTrade(FLETCHER, 1, Material.STRING, 1, Material.EMERALD, 1));

    // Apprentice level trades
    fletcherTrades.add(registerTrade(FLETCHER, 2, Material.EMERALD, 2, Material.ARROW, 16));
    fletcherTrades.add(registerTrade(FLETCHER, 2, Material.EMERALD, 1, Material.BOW, 1));

    // Journeyman level trades
    fletcherTrades.add(registerTrade(FLETCHER, 3, Material.EMERALD, 13, Material.CROSSBOW, 1));
    // Same content as the apprentice arrow trade; identifyTrade stops at the earlier apprentice
    // id, so this id is reached only through getTradeDefinition or the profession list.
    fletcherTrades.add(registerTrade(FLETCHER, 3, Material.EMERALD, 2, Material.ARROW, 16));

    // Expert level trades
    fletcherTrades.add(registerTrade(FLETCHER, 4, Material.EMERALD, 2, Material.TRIDENT, 1));

    // Master level trades
    fletcherTrades.add(registerTrade(FLETCHER, 5, Material.EMERALD, 2, Material.NAUTILUS_SHELL, 1));

    PROFESSION_TRADES.put(FLETCHER, fletcherTrades);
  }

  /**
   * Register leatherworker trades
   */
  private static void registerLeatherworkerTrades() {
    List<String> leatherworkerTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    leatherworkerTrades.add(registerTrade(LEATHERWORKER, 1, Material.LEATHER, 6, Material.EMERALD, 1));

    // Apprentice level trades
    leatherworkerTrades
        .add(registerTrade(LEATHERWORKER, 2, Material.EMERALD, 3, Material.LEATHER_LEGGINGS, 1));
    // The master tier registers a chestplate with identical content, 7 emeralds for 1;
    // identifyTrade returns this apprentice id for both.
    leatherworkerTrades
        .add(registerTrade(LEATHERWORKER, 2, Material.EMERALD, 7, Material.LEATHER_CHESTPLATE, 1));

    // Journeyman level trades
    leatherworkerTrades.add(registerTrade(LEATHERWORKER, 3, Material.EMERALD, 8, Material.SADDLE, 1));
    leatherworkerTrades.add(registerTrade(LEATHERWORKER, 3, Material.FLINT, 26, Material.EMERALD, 1));

    // Expert level trades
    leatherworkerTrades
        .add(registerTrade(LEATHERWORKER, 4, Material.EMERALD, 6, Material.LEATHER_HELMET, 1));
    leatherworkerTrades
        .add(registerTrade(LEATHERWORKER, 4, Material.EMERALD, 5, Material.LEATHER_BOOTS, 1));

    // Master level trades
    leatherworkerTrades
        .add(registerTrade(LEATHERWORKER, 5, Material.EMERALD, 7, Material.LEATHER_CHESTPLATE, 1));
    // Costs 4 emeralds against 3 at the apprentice tier, so the ingredient count alone decides
    // which of the two leggings ids matches.
    leatherworkerTrades
        .add(registerTrade(LEATHERWORKER, 5, Material.EMERALD, 4, Material.LEATHER_LEGGINGS, 1));

    PROFESSION_TRADES.put(LEATHERWORKER, leatherworkerTrades);
  }

  /**
   * Register librarian trades
   */
  private static void registerLibrarianTrades() {
    List<String> librarianTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    librarianTrades.add(registerEnchantedBookTrade(LIBRARIAN, 1, Enchantment.PROTECTION, 1));
    // Book trades are keyed by enchantment and its level only; for an enchantment whose key is
    // sharpness this id is librarian_l1_enchanted_book_sharpness_1. Ingredients are never compared
    // for them, so whatever the offer costs plays no part.
    librarianTrades.add(registerEnchantedBookTrade(LIBRARIAN, 1, Enchantment.SHARPNESS, 1));
    librarianTrades.add(registerEnchantedBookTrade(LIBRARIAN, 1, Enchantment.EFFICIENCY, 1));
    librarianTrades.add(registerEnchantedBookTrade(LIBRARIAN, 1, Enchantment.UNBREAKING, 1));

    // Apprentice level trades
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.PROTECTION, 2));
    // Each tier raises the enchantment level, so a book storing Sharpness at level 2 matches only
    // this apprentice id and not the novice one, which needs level 1.
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.SHARPNESS, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.EFFICIENCY, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.UNBREAKING, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.FORTUNE, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.LOOTING, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.POWER, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.PUNCH, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.FLAME, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 2, Enchantment.INFINITY, 1));

    // Journeyman level trades
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.PROTECTION, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.SHARPNESS, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.EFFICIENCY, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.UNBREAKING, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.FORTUNE, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.LOOTING, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.POWER, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.THORNS, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.AQUA_AFFINITY, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 3, Enchantment.RESPIRATION, 1));

    // Expert level trades
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.PROTECTION, 4));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.SHARPNESS, 4));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.EFFICIENCY, 4));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.UNBREAKING, 4));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.FORTUNE, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.LOOTING, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.POWER, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.THORNS, 2));
    // Same content as the journeyman and master Aqua Affinity entries; a level-1 book matches all
    // three, and identifyTrade returns the journeyman id because it is listed first.
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.AQUA_AFFINITY, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.RESPIRATION, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.FROST_WALKER, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 4, Enchantment.MENDING, 1));

    // Master level trades
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.PROTECTION, 5));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.SHARPNESS, 5));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.EFFICIENCY, 5));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.UNBREAKING, 5));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.FORTUNE, 4));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.LOOTING, 4));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.POWER, 4));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.THORNS, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.AQUA_AFFINITY, 1));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.RESPIRATION, 3));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.FROST_WALKER, 2));
    librarianTrades
        .add(registerEnchantedBookTrade(LIBRARIAN, 5, Enchantment.MENDING, 1));

    PROFESSION_TRADES.put(LIBRARIAN, librarianTrades);
  }

  /**
   * Register mason trades
   */
  private static void registerMasonTrades() {
    List<String> masonTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    masonTrades.add(registerTrade(MASON, 1, Material.CLAY_BALL, 10, Material.EMERALD, 1));
    masonTrades.add(registerTrade(MASON, 1, Material.STONE, 20, Material.EMERALD, 1));

    // Apprentice level trades
    masonTrades.add(registerTrade(MASON, 2, Material.EMERALD, 1, Material.BRICKS, 10));
    // One emerald buys 4 stone bricks here while the journeyman entries give 1, so the result
    // count separates the tiers.
    masonTrades.add(registerTrade(MASON, 2, Material.EMERALD, 1, Material.STONE_BRICKS, 4));

    // Journeyman level trades
    masonTrades.add(registerTrade(MASON, 3, Material.EMERALD, 1, Material.STONE_BRICKS, 1));
    // This and the next call repeat the preceding arguments, so all three add the same id: the
    // list grows by three while TRADE_REGISTRY gains one entry, and anything counting list size
    // counts it three times.
    masonTrades.add(registerTrade(MASON, 3, Material.EMERALD, 1, Material.STONE_BRICKS, 1));
    masonTrades.add(registerTrade(MASON, 3, Material.EMERALD, 1, Material.STONE_BRICKS, 1));

    // Expert level trades
    masonTrades.add(registerTrade(MASON, 4, Material.EMERALD, 1, Material.QUARTZ_PILLAR, 1));
    masonTrades.add(registerTrade(MASON, 4, Material.EMERALD, 1, Material.QUARTZ_BLOCK, 1));

    // Master level trades
    masonTrades.add(registerTrade(MASON, 5, Material.EMERALD, 1, Material.GILDED_BLACKSTONE, 1));

    PROFESSION_TRADES.put(MASON, masonTrades);
  }

  /**
   * Register shepherd trades
   */
  private static void registerShepherdTrades() {
    List<String> shepherdTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    shepherdTrades.add(registerTrade(SHEPHERD, 1, Material.WHITE_WOOL, 18, Material.EMERALD, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 1, Material.BROWN_WOOL, 18, Material.EMERALD, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 1, Material.BLACK_WOOL, 18, Material.EMERALD, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 1, Material.GRAY_WOOL, 18, Material.EMERALD, 1));

    // Apprentice level trades
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 1, Material.SHEARS, 1));
    // White wool is the result here and the ingredient in the novice trade above; matchesContent
    // compares the result against outputMaterial, so an 18-wool-for-emerald offer and a
    // 2-emeralds-for-wool offer resolve to different ids.
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.WHITE_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.ORANGE_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.MAGENTA_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.LIGHT_BLUE_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.YELLOW_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.LIME_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.PINK_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.GRAY_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.LIGHT_GRAY_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.CYAN_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.PURPLE_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.BLUE_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.BROWN_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.GREEN_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.RED_WOOL, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 2, Material.EMERALD, 2, Material.BLACK_WOOL, 1));

    // Journeyman level trades
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.WHITE_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.ORANGE_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.MAGENTA_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.LIGHT_BLUE_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.YELLOW_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.LIME_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.PINK_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.GRAY_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.LIGHT_GRAY_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.CYAN_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.PURPLE_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.BLUE_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.BROWN_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.GREEN_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.RED_CARPET, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 3, Material.EMERALD, 3, Material.BLACK_CARPET, 1));

    // Expert level trades
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.WHITE_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.ORANGE_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.MAGENTA_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.LIGHT_BLUE_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.YELLOW_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.LIME_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.PINK_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.GRAY_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.LIGHT_GRAY_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.CYAN_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.PURPLE_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.BLUE_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.BROWN_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.GREEN_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.RED_BED, 1));
    shepherdTrades.add(registerTrade(SHEPHERD, 4, Material.EMERALD, 1, Material.BLACK_BED, 1));

    // Master level trades
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.WHITE_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.BLUE_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.LIGHT_BLUE_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.RED_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.PINK_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.GREEN_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.LIME_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.GRAY_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.BLACK_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.PURPLE_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.MAGENTA_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.CYAN_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.BROWN_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.ORANGE_BANNER, 1));
    shepherdTrades
        .add(registerTrade(SHEPHERD, 5, Material.EMERALD, 2, Material.YELLOW_BANNER, 1));

    PROFESSION_TRADES.put(SHEPHERD, shepherdTrades);
  }

  /**
   * Register toolsmith trades
   */
  private static void registerToolsmithTrades() {
    List<String> toolsmithTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    toolsmithTrades.add(registerTrade(TOOLSMITH, 1, Material.COAL, 15, Material.EMERALD, 1));
    toolsmithTrades.add(registerTrade(TOOLSMITH, 1, Material.IRON_INGOT, 4, Material.EMERALD, 1));

    // Apprentice level trades
    toolsmithTrades.add(registerTrade(TOOLSMITH, 2, Material.EMERALD, 1, Material.STONE_PICKAXE, 1));
    toolsmithTrades.add(registerTrade(TOOLSMITH, 2, Material.EMERALD, 1, Material.STONE_SHOVEL, 1));
    toolsmithTrades.add(registerTrade(TOOLSMITH, 2, Material.EMERALD, 3, Material.STONE_AXE, 1));
    toolsmithTrades.add(registerTrade(TOOLSMITH, 2, Material.EMERALD, 1, Material.STONE_HOE, 1));

    // Journeyman level trades
    toolsmithTrades.add(registerTrade(TOOLSMITH, 3, Material.EMERALD, 30, Material.BELL, 1));
    toolsmithTrades.add(registerTrade(TOOLSMITH, 3, Material.EMERALD, 1, Material.IRON_SHOVEL, 1));
    toolsmithTrades.add(registerTrade(TOOLSMITH, 3, Material.EMERALD, 2, Material.IRON_PICKAXE, 1));
    // The weaponsmith also sells an iron axe, for 1 emerald; lookups never cross professions, so
    // each resolves to its own id.
    toolsmithTrades.add(registerTrade(TOOLSMITH, 3, Material.EMERALD, 3, Material.IRON_AXE, 1));

    // Expert level trades
    toolsmithTrades.add(registerTrade(TOOLSMITH, 4, Material.EMERALD, 4, Material.DIAMOND_SHOVEL, 1));
    toolsmithTrades.add(registerTrade(TOOLSMITH, 4, Material.EMERALD, 3, Material.DIAMOND_PICKAXE, 1));

    // Master level trades
    toolsmithTrades.add(registerTrade(TOOLSMITH, 5, Material.EMERALD, 36, Material.DIAMOND_HOE, 1));

    PROFESSION_TRADES.put(TOOLSMITH, toolsmithTrades);
  }

  /**
   * Register weaponsmith trades
   */
  private static void registerWeaponsmithTrades() {
    List<String> weaponsmithTrades = new ArrayList<>();

    // Novice level trades (evaluated first)
    weaponsmithTrades.add(registerTrade(WEAPONSMITH, 1, Material.COAL, 15, Material.EMERALD, 1));
    weaponsmithTrades.add(registerTrade(WEAPONSMITH, 1, Material.IRON_INGOT, 4, Material.EMERALD, 1));

    // Apprentice level trades
    weaponsmithTrades.add(registerTrade(WEAPONSMITH, 2, Material.EMERALD, 3, Material.IRON_SWORD, 1));
    weaponsmithTrades.add(registerTrade(WEAPONSMITH, 2, Material.EMERALD, 1, Material.IRON_AXE, 1));

    // Journeyman level trades
    weaponsmithTrades.add(registerTrade(WEAPONSMITH, 3, Material.EMERALD, 1, Material.FLINT_AND_STEEL, 1));
    // The expert tier also sells a diamond sword, but for 2 emeralds, so the ingredient count
    // distinguishes the two ids.
    weaponsmithTrades.add(registerTrade(WEAPONSMITH, 3, Material.EMERALD, 5, Material.DIAMOND_SWORD, 1));
    weaponsmithTrades.add(registerTrade(WEAPONSMITH, 3, Material.EMERALD, 2, Material.DIAMOND_AXE, 1));

    // Expert level trades
    weaponsmithTrades
        .add(registerTrade(WEAPONSMITH, 4, Material.EMERALD, 2, Material.DIAMOND_SWORD, 1));

    // Master level trades
    weaponsmithTrades
        .add(registerTrade(WEAPONSMITH, 5, Material.EMERALD, 13, Material.NETHERITE_SWORD, 1));

    PROFESSION_TRADES.put(WEAPONSMITH, weaponsmithTrades);
  }

  /**
   * Helper method to register a trade in the registry
   */
  private static String registerTrade(String profession, int level, Material inputMaterial,
      int inputAmount, Material outputMaterial, int outputAmount) {
    // The id is built from exactly the values stored in the definition, so equal arguments always
    // give an equal id and the later put replaces the earlier definition with one of equal
    // content.
    String tradeId =
        generateTradeId(profession, level, inputMaterial, inputAmount, outputMaterial, outputAmount);
    TradeDefinition definition = new TradeDefinition(profession, level, inputMaterial, inputAmount,
        outputMaterial, outputAmount);
    TRADE_REGISTRY.put(tradeId, definition);
    // Returned so the caller can append it to the profession's ordered list; the registry map
    // itself keeps no order.
    return tradeId;
  }

  /**
   * Helper method to register an enchanted book trade
   */
  private static String registerEnchantedBookTrade(String profession, int level,
      Enchantment enchantment, int enchantmentLevel) {
    // The id leaves out book and count values, so it depends only on profession, tier, enchantment
    // and enchantment level.
    String tradeId = generateEnchantedBookTradeId(profession, level, enchantment, enchantmentLevel);
    // The four-argument constructor fills in the fixed book-to-enchanted-book materials and marks
    // the definition as a book trade.
    TradeDefinition definition =
        new TradeDefinition(profession, level, enchantment, enchantmentLevel);
    TRADE_REGISTRY.put(tradeId, definition);
    return tradeId;
  }

  /**
   * Generate unique trade ID based on content
   */
  private static String generateTradeId(String profession, int level, Material inputMaterial,
      int inputAmount, Material outputMaterial, int outputAmount) {
    // Material names are lowercased and their own underscores kept, so (armorer, 1, COAL, 15,
    // EMERALD, 1) becomes armorer_l1_coal_15_emerald_1.
    return String.format("%s_l%d_%s_%d_%s_%d", profession, level,
        inputMaterial.name().toLowerCase(), inputAmount, outputMaterial.name().toLowerCase(),
        outputAmount);
  }

  /**
   * Generate unique trade ID for enchanted book trades
   */
  private static String generateEnchantedBookTradeId(String profession, int level,
      Enchantment enchantment, int enchantmentLevel) {
    // Uses the key part of the enchantment's namespaced key, without the namespace; for a key of
    // mending at tier 4 and level 1 this gives librarian_l4_enchanted_book_mending_1.
    return String.format("%s_l%d_enchanted_book_%s_%d", profession, level,
        enchantment.getKey().getKey().toLowerCase(), enchantmentLevel);
  }

  /**
   * Get all profession trades
   */
  public static Set<String> getAllProfessions() {
    // Returns the live key view of the map, not a snapshot: it reflects later initialize or clear
    // calls, and removing an element from it removes that profession's list.
    return PROFESSION_TRADES.keySet();
  }

  /**
   * Get trades for a specific profession
   */
  public static List<String> getTradesForProfession(String profession) {
    // Returns the stored list itself, so a caller that modifies it changes identification order
    // for everyone. Keys are the lowercase constants and lookup is case sensitive, so Armorer
    // yields the empty list; a null profession throws, since ConcurrentHashMap rejects null keys.
    return PROFESSION_TRADES.getOrDefault(profession, Collections.emptyList());
  }

  /**
   * Get trade definition by ID
   */
  public static TradeDefinition getTradeDefinition(String tradeId) {
    // Returns null for an id that was never registered, so every caller has to handle null.
    return TRADE_REGISTRY.get(tradeId);
  }

  /**
   * Identify trade based on profession and item content
   */
  public static String identifyTrade(String profession, ItemStack result,
      List<ItemStack> ingredients) {
    // An unknown profession gets the empty list, so the loop never runs and the method returns
    // null without touching result or ingredients.
    List<String> professionTrades = getTradesForProfession(profession);

    // First match wins: trades are tested in registration order and the definition's villager tier
    // plays no part, so when two tiers share content the lower tier's id is returned.
    for (String tradeId : professionTrades) {
      TradeDefinition definition = getTradeDefinition(tradeId);
      // The null check skips ids whose definition is gone, which can happen while
      // clearAllStaticReferences has emptied the registry but not yet the profession lists; a null
      // result still throws once a definition is tested.
      if (definition != null && definition.matchesContent(result, ingredients)) {
        return tradeId;
      }
    }

    return null; // No matching trade found
  }

  /**
   * Get trade description for a trade ID
   */
  public static String getTradeDescription(String tradeId) {
    // A null id throws here, because the underlying ConcurrentHashMap rejects null keys, before
    // the fallback text is reached.
    TradeDefinition definition = getTradeDefinition(tradeId);
    if (definition == null)
      return "Unknown trade";

    // For example, armorer_l1_coal_15_emerald_1 gives 15 coal → 1 emerald.
    return definition.getDescription();
  }

  /**
   * Get all registered trade IDs
   */
  public static Set<String> getAllTradeIds() {
    // A live view of the registered ids.
    return TRADE_REGISTRY.keySet();
  }

  /**
   * Check if a profession exists
   */
  public static boolean isValidProfession(String profession) {
    // Exact, case-sensitive key test; true only after initialize and before a clear, and a null
    // argument throws.
    return PROFESSION_TRADES.containsKey(profession);
  }

  /**
   * Get profession display name
   */
  public static String getProfessionDisplayName(String profession) {
    // Lowercases first, so ARMORER and Armorer both give Armorer, unlike the case-sensitive map
    // lookups. Any other value, such as NITWIT, is returned unchanged in its original case; null
    // throws.
    switch (profession.toLowerCase()) {
      case ARMORER: return "Armorer";
      case BUTCHER: return "Butcher";
      case CARTOGRAPHER: return "Cartographer";
      case CLERIC: return "Cleric";
      case FARMER: return "Farmer";
      case FISHERMAN: return "Fisherman";
      case FLETCHER: return "Fletcher";
      case LEATHERWORKER: return "Leatherworker";
      case LIBRARIAN: return "Librarian";
      case MASON: return "Mason";
      case SHEPHERD: return "Shepherd";
      case TOOLSMITH: return "Toolsmith";
      case WEAPONSMITH: return "Weaponsmith";
      default: return profession;
    }
  }

  // ===== MEMORY SAFETY METHODS =====

  /**
   * Force cleanup of all static references
   */
  public static void clearAllStaticReferences() {
    // The registry is emptied first; in the gap a reader may still find ids in a profession list
    // with no definition behind them, which identifyTrade skips. After both lines every lookup
    // behaves as it did before initialize until that runs again.
    TRADE_REGISTRY.clear();
    PROFESSION_TRADES.clear();
  }

  /**
   * Get memory usage statistics
   */
  public static Map<String, Object> getMemoryStats() {
    // A plain HashMap built on each call, holding Integer sizes and Long memory figures; nothing
    // in it updates afterwards.
    Map<String, Object> stats = new HashMap<>();
    Runtime runtime = Runtime.getRuntime();

    // Counts distinct ids, so repeated ids such as the mason's stone bricks count once;
    // profession_trades_size is the number of professions, not of trades.
    stats.put("trade_registry_size", TRADE_REGISTRY.size());
    stats.put("profession_trades_size", PROFESSION_TRADES.size());
    long totalMemory = runtime.totalMemory();
    long freeMemory = runtime.freeMemory();
    long usedMemory = totalMemory - freeMemory;
    // Integer division truncates to whole mebibytes: 52,428,800 bytes used gives 50, and anything
    // under 1,048,576 bytes gives 0.
    stats.put("used_memory_mb", usedMemory / (1024 * 1024));
    stats.put("total_memory_mb", totalMemory / (1024 * 1024));
    stats.put("free_memory_mb", freeMemory / (1024 * 1024));

    // Estimate the registry's memory footprint
    long estimatedRegistryMemory = TRADE_REGISTRY.size() * 1100L; // ~1.1KB per trade
    // The 1,100 bytes per entry is a fixed guess, not a measurement; 200 entries give 220,000
    // bytes, reported as 214 after integer division by 1024.
    stats.put("estimated_registry_memory_kb", estimatedRegistryMemory / 1024);

    return stats;
  }

  /**
   * Get memory usage percentage
   */
  public static double getMemoryUsagePercentage() {
    // Measures against the heap currently allocated, not the maximum the JVM may grow to, so the
    // figure can read high just before the heap expands.
    Runtime runtime = Runtime.getRuntime();
    long totalMemory = runtime.totalMemory();
    long freeMemory = runtime.freeMemory();
    long usedMemory = totalMemory - freeMemory;
    // The cast makes the division floating point; without it used divided by total would truncate
    // to 0 whenever used is below total. A total of 256 MB with 64 MB free gives 75.0.
    return (double) usedMemory / totalMemory * 100.0;
  }

  /**
   * Inner class to hold trade definition data (immutable)
   */
  public static class TradeDefinition {
    /**
     * All fields are final and there are no setters, so a definition cannot change after
     * construction.
     */
    private final String profession;
    private final int level;
    /**
     * Chooses the branch in matchesContent and getDescription; only the enchanted-book constructor
     * sets it true.
     */
    private final boolean isEnchantedBook;
    private final Material inputMaterial;
    private final int inputAmount;
    private final Material outputMaterial;
    private final int outputAmount;
    /**
     * Null, with enchantmentLevel 0, for regular trades; read only when isEnchantedBook is true,
     * so getDescription never dereferences it for them.
     */
    private final Enchantment enchantment;
    private final int enchantmentLevel;

    // For regular trades
    public TradeDefinition(String profession, int level, Material inputMaterial, int inputAmount,
        Material outputMaterial, int outputAmount) {
      this.profession = profession;
      this.level = level;
      this.isEnchantedBook = false;
      this.inputMaterial = inputMaterial;
      this.inputAmount = inputAmount;
      this.outputMaterial = outputMaterial;
      this.outputAmount = outputAmount;
      // Placeholders that no regular-trade path reads.
      this.enchantment = null;
      this.enchantmentLevel = 0;
    }

    // For enchanted book trades
    public TradeDefinition(String profession, int level, Enchantment enchantment,
        int enchantmentLevel) {
      this.profession = profession;
      this.level = level;
      this.isEnchantedBook = true;
      // Book trades still report BOOK and ENCHANTED_BOOK through the getters, but matchesContent
      // never compares these four fields for them.
      this.inputMaterial = Material.BOOK;
      this.inputAmount = 1;
      this.outputMaterial = Material.ENCHANTED_BOOK;
      this.outputAmount = 1;
      this.enchantment = enchantment;
      this.enchantmentLevel = enchantmentLevel;
    }

    /**
     * Throws NullPointerException on a null result. For regular trades, ingredients and its
     * entries must also be non-null. Book definitions never read ingredients, so null is
     * accepted there.
     */
    public boolean matchesContent(ItemStack result, List<ItemStack> ingredients) {
      if (isEnchantedBook) {
        // Check for enchanted book
        if (result.getType() != Material.ENCHANTED_BOOK)
          return false;

        // Checked before getItemMeta so a result without meta returns false rather than reaching
        // the cast.
        if (!result.hasItemMeta())
          return false;

        // Relies on the type check above: Bukkit gives ENCHANTED_BOOK items
        // EnchantmentStorageMeta, and any other meta type would make the cast throw.
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) result.getItemMeta();
        if (!meta.hasStoredEnchants())
          return false;

        // Stored enchantments are the ones a book holds; a book holding several still matches if
        // this enchantment is among them at exactly enchantmentLevel, and the result count is
        // never checked. A book with Protection at level 3 fails a definition for level 4.
        return meta.getStoredEnchants().containsKey(enchantment)
            && meta.getStoredEnchantLevel(enchantment) == enchantmentLevel;
      } else {
        // Check for regular item trade
        if (result.getType() != outputMaterial || result.getAmount() != outputAmount) {
          return false;
        }

        // Check ingredients (the one input; a second ingredient, if listed, is the empty slot)
        if (ingredients.isEmpty())
          return false;

        // Only the first ingredient is priced: with [15 coal] or [15 coal, air] and a result of 1
        // emerald the armorer coal definition matches, while 14 or 16 coal does not.
        ItemStack input1 = ingredients.get(0);
        if (input1.getType() != inputMaterial || input1.getAmount() != inputAmount) {
          return false;
        }

        // A server may list a one-ingredient offer's empty second slot as air.
        return ingredients.size() == 1 || ingredients.get(1).getType() == Material.AIR;
      }
    }

    /**
     * Book text uses the key with underscores turned into spaces, so aqua_affinity at level 1
     * reads aqua affinity 1 (Enchanted Book).
     */
    public String getDescription() {
      if (isEnchantedBook) {
        return String.format("%s %d (Enchanted Book)", enchantment.getKey().getKey().replace("_", " "),
            enchantmentLevel);
      } else {
        // Lowercased names with underscores as spaces around a right arrow; 1 emerald for 8
        // COOKED_CHICKEN gives 1 emerald → 8 cooked chicken.
        return String.format("%d %s \u2192 %d %s", inputAmount,
            inputMaterial.name().toLowerCase().replace("_", " "), outputAmount,
            outputMaterial.name().toLowerCase().replace("_", " "));
      }
    }

    // Getters
    public String getProfession() {
      return profession;
    }

    /**
     * Villager tier 1 to 5 as registered; stored and reported only, never used in matching.
     */
    public int getLevel() {
      return level;
    }

    public boolean isEnchantedBook() {
      return isEnchantedBook;
    }

    /**
     * BOOK for enchanted-book definitions, even though matching ignores it.
     */
    public Material getInputMaterial() {
      return inputMaterial;
    }

    public int getInputAmount() {
      return inputAmount;
    }

    public Material getOutputMaterial() {
      return outputMaterial;
    }

    public int getOutputAmount() {
      return outputAmount;
    }

    public Enchantment getEnchantment() {
      return enchantment;
    }

    public int getEnchantmentLevel() {
      return enchantmentLevel;
    }
  }
}
