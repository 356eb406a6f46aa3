/*
 * Builds two per-profession lookup tables that translate between short lowercase item names and
 * trade IDs, then answers queries against them. initialize fills the forward table from every
 * definition in TradeRegistry, adds a fixed list of hand-written entries on top, and only then
 * derives the reverse table from the finished forward table. Until initialize runs, and again
 * after clearAllStaticReferences, every getter answers null, false or empty. Profession and
 * simple-name arguments are lowercased on every lookup, but trade IDs are matched exactly as
 * stored, and a null argument throws from toLowerCase.
 */
package com.valratro.VillagerTradeManager.services;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

public class SimpleTradeMapper {
    /**
     * Maps lowercase profession to a LinkedHashMap of lowercase simple name to trade ID; the
     * linked map keeps first-insertion order, so names derived from the registry are listed before
     * special names, and re-putting an existing key changes its trade ID but not its position.
     */
    private static final Map<String, Map<String, String>> PROFESSION_ITEM_MAP = new HashMap<>();
    /**
     * Maps lowercase profession to an unordered inverse table of trade ID to simple name; it is
     * rebuilt wholesale by buildReverseMappings and is only as current as the last call to it.
     */
    private static final Map<String, Map<String, String>> REVERSE_MAP = new HashMap<>();

    /**
     * Must be called before any lookup; calling it again without clearing first overwrites
     * matching keys and keeps any entries that are no longer produced.
     */
    public static void initialize() {
        initializeMappings();
    }

    private static void initializeMappings() {
        // Order matters: the special entries are added after the registry pass so they replace any
        // derived name with the same key, and the reverse table is built last so it sees both.
        generateMappingsFromRegistry();
        loadSpecialMappings();
        buildReverseMappings();
    }

    private static void generateMappingsFromRegistry() {
        // When two trades of one profession derive the same simple name, the later one in registry
        // order replaces the earlier, which then has no simple name of its own.
        for (String tradeId : TradeRegistry.getAllTradeIds()) {
            TradeRegistry.TradeDefinition def = TradeRegistry.getTradeDefinition(tradeId);
            // Trade IDs with no definition are skipped rather than mapped.
            if (def == null) continue;

            String simpleName = deriveSimpleName(def);
            if (simpleName != null) {
                addMapping(def.getProfession(), simpleName, tradeId);
            }
        }
    }

    /**
     * Names a trade by whichever side is not emeralds; for example, a trade of wheat for emeralds
     * gives "wheat", and emeralds for a bell gives "bell". Enchanted books instead use the
     * enchantment key path plus the level, so a level-4 sharpness book gives "sharpness_4".
     */
    private static String deriveSimpleName(TradeRegistry.TradeDefinition def) {
        if (def.isEnchantedBook()) {
            return def.getEnchantment().getKey().getKey().toLowerCase() + "_" + def.getEnchantmentLevel();
        }

        if (def.getOutputMaterial() == Material.EMERALD) {
            return def.getInputMaterial().name().toLowerCase();
        }
        if (def.getInputMaterial() == Material.EMERALD) {
            return def.getOutputMaterial().name().toLowerCase();
        }

        // Any trade reaching this point has a non-emerald output, because emerald outputs already
        // returned above, so it is named by its output.
        if (def.getOutputMaterial() != Material.EMERALD) {
            return def.getOutputMaterial().name().toLowerCase();
        }

        return null;
    }

    private static void addMapping(String profession, String simpleName, String tradeId) {
        // The inner map is created on the first entry for a profession, and both keys are
        // lowercased so lookups are case-insensitive.
        PROFESSION_ITEM_MAP.computeIfAbsent(profession.toLowerCase(), k -> new LinkedHashMap<>())
                .put(simpleName.toLowerCase(), tradeId);
    }

    /**
     * Derived names depend only on material, so every enchanted diamond chestplate, for instance,
     * would collapse into one "diamond_chestplate" key; these entries give each enchantment
     * variant and each explorer map its own name. Nothing here checks that the listed trade IDs
     * exist in TradeRegistry.
     */
    private static void loadSpecialMappings() {
        addMapping("armorer", "diamond_helmet_respiration_3", "armorer_l5_emerald_30_diamond_helmet_respiration_3");
        addMapping("armorer", "diamond_helmet_aqua_affinity_1", "armorer_l5_emerald_30_diamond_helmet_aqua_affinity_1");
        addMapping("armorer", "diamond_chestplate_protection_3", "armorer_l5_emerald_30_diamond_chestplate_protection_3");
        addMapping("armorer", "diamond_chestplate_fire_protection_3", "armorer_l5_emerald_30_diamond_chestplate_fire_protection_3");
        addMapping("armorer", "diamond_chestplate_blast_protection_3", "armorer_l5_emerald_30_diamond_chestplate_blast_protection_3");
        addMapping("armorer", "diamond_chestplate_projectile_protection_3", "armorer_l5_emerald_30_diamond_chestplate_projectile_protection_3");
        addMapping("armorer", "diamond_leggings_blast_protection_3", "armorer_l5_emerald_30_diamond_leggings_blast_protection_3");
        addMapping("armorer", "diamond_leggings_fire_protection_3", "armorer_l5_emerald_30_diamond_leggings_fire_protection_3");
        addMapping("armorer", "diamond_leggings_protection_3", "armorer_l5_emerald_30_diamond_leggings_protection_3");
        addMapping("armorer", "diamond_leggings_projectile_protection_3", "armorer_l5_emerald_30_diamond_leggings_projectile_protection_3");
        addMapping("armorer", "diamond_boots_feather_falling_3", "armorer_l5_emerald_30_diamond_boots_feather_falling_3");
        addMapping("armorer", "diamond_boots_depth_strider_3", "armorer_l5_emerald_30_diamond_boots_depth_strider_3");
        addMapping("armorer", "diamond_boots_frost_walker_2", "armorer_l5_emerald_30_diamond_boots_frost_walker_2");
        addMapping("armorer", "diamond_boots_soul_speed_3", "armorer_l5_emerald_30_diamond_boots_soul_speed_3");
        // A key such as "netherite_helmet" that the registry pass may already have produced is
        // overwritten here to point at the listed ID while keeping its earlier list position.
        addMapping("armorer", "netherite_helmet", "armorer_l5_emerald_13_netherite_helmet_1");
        addMapping("armorer", "netherite_chestplate", "armorer_l5_emerald_21_netherite_chestplate_1");
        addMapping("armorer", "netherite_leggings", "armorer_l5_emerald_19_netherite_leggings_1");
        addMapping("armorer", "netherite_boots", "armorer_l5_emerald_10_netherite_boots_1");

        addMapping("cartographer", "ocean_explorer_map", "cartographer_l3_emerald_12_ocean_explorer_map_1");
        addMapping("cartographer", "woodland_explorer_map", "cartographer_l3_emerald_12_woodland_explorer_map_1");
        addMapping("cartographer", "trial_explorer_map", "cartographer_l5_emerald_12_trial_explorer_map_1");

        addMapping("fletcher", "bow_power_4", "fletcher_l5_emerald_2_bow_power_4");
        addMapping("fletcher", "bow_punch_2", "fletcher_l5_emerald_2_bow_punch_2");
        addMapping("fletcher", "bow_flame_1", "fletcher_l5_emerald_2_bow_flame_1");
        addMapping("fletcher", "bow_infinity_1", "fletcher_l5_emerald_2_bow_infinity_1");
        addMapping("fletcher", "crossbow_quick_charge_3", "fletcher_l5_emerald_2_crossbow_quick_charge_3");
        addMapping("fletcher", "crossbow_multishot_1", "fletcher_l5_emerald_2_crossbow_multishot_1");
        addMapping("fletcher", "crossbow_piercing_4", "fletcher_l5_emerald_2_crossbow_piercing_4");
        addMapping("fletcher", "trident_loyalty_3", "fletcher_l5_emerald_2_trident_loyalty_3");
        addMapping("fletcher", "trident_impaling_5", "fletcher_l5_emerald_2_trident_impaling_5");
        addMapping("fletcher", "trident_channeling_1", "fletcher_l5_emerald_2_trident_channeling_1");
        addMapping("fletcher", "trident_riptide_3", "fletcher_l5_emerald_2_trident_riptide_3");

        addMapping("leatherworker", "leather_helmet_protection_4", "leatherworker_l5_emerald_7_leather_helmet_protection_4");
        addMapping("leatherworker", "leather_helmet_fire_protection_4", "leatherworker_l5_emerald_7_leather_helmet_fire_protection_4");
        addMapping("leatherworker", "leather_helmet_blast_protection_4", "leatherworker_l5_emerald_7_leather_helmet_blast_protection_4");
        addMapping("leatherworker", "leather_helmet_projectile_protection_4", "leatherworker_l5_emerald_7_leather_helmet_projectile_protection_4");
        addMapping("leatherworker", "leather_helmet_thorns_3", "leatherworker_l5_emerald_7_leather_helmet_thorns_3");
        addMapping("leatherworker", "leather_chestplate_protection_4", "leatherworker_l5_emerald_7_leather_chestplate_protection_4");
        addMapping("leatherworker", "leather_chestplate_fire_protection_4", "leatherworker_l5_emerald_7_leather_chestplate_fire_protection_4");
        addMapping("leatherworker", "leather_chestplate_blast_protection_4", "leatherworker_l5_emerald_7_leather_chestplate_blast_protection_4");
        addMapping("leatherworker", "leather_chestplate_projectile_protection_4", "leatherworker_l5_emerald_7_leather_chestplate_projectile_protection_4");
        addMapping("leatherworker", "leather_chestplate_thorns_3", "leatherworker_l5_emerald_7_leather_chestplate_thorns_3");
        addMapping("leatherworker", "leather_leggings_protection_4", "leatherworker_l5_emerald_4_leather_leggings_protection_4");
        addMapping("leatherworker", "leather_leggings_fire_protection_4", "leatherworker_l5_emerald_4_leather_leggings_fire_protection_4");
        addMapping("leatherworker", "leather_leggings_blast_protection_4", "leatherworker_l5_emerald_4_leather_leggings_blast_protection_4");
        addMapping("leatherworker", "leather_leggings_projectile_protection_4", "leatherworker_l5_emerald_4_leather_leggings_projectile_protection_4");
        addMapping("leatherworker", "leather_leggings_thorns_3", "leatherworker_l5_emerald_4_leather_leggings_thorns_3");
        addMapping("leatherworker", "leather_boots_protection_4", "leatherworker_l5_emerald_4_leather_boots_protection_4");
        addMapping("leatherworker", "leather_boots_fire_protection_4", "leatherworker_l5_emerald_4_leather_boots_fire_protection_4");
        addMapping("leatherworker", "leather_boots_blast_protection_4", "leatherworker_l5_emerald_4_leather_boots_blast_protection_4");
        addMapping("leatherworker", "leather_boots_projectile_protection_4", "leatherworker_l5_emerald_4_leather_boots_projectile_protection_4");
        addMapping("leatherworker", "leather_boots_feather_falling_4", "leatherworker_l5_emerald_4_leather_boots_feather_falling_4");
        addMapping("leatherworker", "leather_boots_depth_strider_3", "leatherworker_l5_emerald_4_leather_boots_depth_strider_3");
        addMapping("leatherworker", "leather_boots_frost_walker_2", "leatherworker_l5_emerald_4_leather_boots_frost_walker_2");
        addMapping("leatherworker", "leather_boots_soul_speed_3", "leatherworker_l5_emerald_4_leather_boots_soul_speed_3");

        addMapping("toolsmith", "diamond_pickaxe_efficiency_4", "toolsmith_l5_emerald_36_diamond_pickaxe_efficiency_4");
        addMapping("toolsmith", "diamond_pickaxe_fortune_3", "toolsmith_l5_emerald_36_diamond_pickaxe_fortune_3");
        addMapping("toolsmith", "diamond_axe_efficiency_4", "toolsmith_l5_emerald_36_diamond_axe_efficiency_4");
        addMapping("toolsmith", "diamond_axe_sharpness_4", "toolsmith_l5_emerald_36_diamond_axe_sharpness_4");
        addMapping("toolsmith", "diamond_shovel_efficiency_4", "toolsmith_l5_emerald_36_diamond_shovel_efficiency_4");
        addMapping("toolsmith", "diamond_shovel_fortune_3", "toolsmith_l5_emerald_36_diamond_shovel_fortune_3");
        addMapping("toolsmith", "diamond_hoe_efficiency_4", "toolsmith_l5_emerald_36_diamond_hoe_efficiency_4");
        addMapping("toolsmith", "diamond_hoe_fortune_3", "toolsmith_l5_emerald_36_diamond_hoe_fortune_3");
        addMapping("toolsmith", "netherite_pickaxe", "toolsmith_l5_emerald_36_netherite_pickaxe_1");
        addMapping("toolsmith", "netherite_axe", "toolsmith_l5_emerald_36_netherite_axe_1");
        addMapping("toolsmith", "netherite_shovel", "toolsmith_l5_emerald_36_netherite_shovel_1");
        addMapping("toolsmith", "netherite_hoe", "toolsmith_l5_emerald_36_netherite_hoe_1");

        addMapping("weaponsmith", "diamond_sword_sharpness_4", "weaponsmith_l5_emerald_13_diamond_sword_sharpness_4");
        addMapping("weaponsmith", "diamond_sword_looting_3", "weaponsmith_l5_emerald_13_diamond_sword_looting_3");
        addMapping("weaponsmith", "diamond_sword_fire_aspect_2", "weaponsmith_l5_emerald_13_diamond_sword_fire_aspect_2");
        addMapping("weaponsmith", "diamond_sword_knockback_2", "weaponsmith_l5_emerald_13_diamond_sword_knockback_2");
        addMapping("weaponsmith", "diamond_sword_sweeping_edge_3", "weaponsmith_l5_emerald_13_diamond_sword_sweeping_edge_3");
        // The same simple names appear under toolsmith as well; each profession has its own inner
        // map, so they do not clash.
        addMapping("weaponsmith", "diamond_axe_sharpness_4", "weaponsmith_l5_emerald_13_diamond_axe_sharpness_4");
        addMapping("weaponsmith", "diamond_axe_efficiency_4", "weaponsmith_l5_emerald_13_diamond_axe_efficiency_4");
        addMapping("weaponsmith", "diamond_axe_fortune_3", "weaponsmith_l5_emerald_13_diamond_axe_fortune_3");
        addMapping("weaponsmith", "netherite_sword", "weaponsmith_l5_emerald_13_netherite_sword_1");
        addMapping("weaponsmith", "netherite_axe", "weaponsmith_l5_emerald_13_netherite_axe_1");
    }

    /**
     * Inverts each profession's table; when several names point to the same trade ID, the name
     * later in insertion order wins, so a special name usually replaces the generic derived one
     * for that trade.
     */
    private static void buildReverseMappings() {
        for (Map.Entry<String, Map<String, String>> professionEntry : PROFESSION_ITEM_MAP.entrySet()) {
            String profession = professionEntry.getKey();
            Map<String, String> itemMap = professionEntry.getValue();
            Map<String, String> reverseMap = new HashMap<>();
            for (Map.Entry<String, String> itemEntry : itemMap.entrySet()) {
                reverseMap.put(itemEntry.getValue(), itemEntry.getKey());
            }
            // Replaces the whole inverse table for the profession, so entries from an earlier
            // build do not linger for professions that are rebuilt.
            REVERSE_MAP.put(profession, reverseMap);
        }
    }

    /**
     * Returns null both when the profession is unknown and when it has no such name; for example,
     * ("Armorer", "NETHERITE_BOOTS") finds "armorer_l5_emerald_10_netherite_boots_1" because both
     * parts are lowercased.
     */
    public static String getTechnicalId(String profession, String simpleName) {
        Map<String, String> professionMap = PROFESSION_ITEM_MAP.get(profession.toLowerCase());
        return professionMap != null ? professionMap.get(simpleName.toLowerCase()) : null;
    }

    /**
     * Only the profession is lowercased; the technical ID must match the stored ID exactly,
     * including case, or null is returned.
     */
    public static String getSimpleName(String profession, String technicalId) {
        Map<String, String> reverseMap = REVERSE_MAP.get(profession.toLowerCase());
        return reverseMap != null ? reverseMap.get(technicalId) : null;
    }

    /**
     * Returns a live view of the forward table's keys in insertion order, so it reflects later
     * changes and becomes empty after clearAllStaticReferences.
     */
    public static Set<String> getSimpleNames(String profession) {
        Map<String, String> professionMap = PROFESSION_ITEM_MAP.get(profession.toLowerCase());
        return professionMap != null ? professionMap.keySet() : Collections.emptySet();
    }

    /**
     * Live view of the lowercase profession keys, in no particular order since the outer map is a
     * HashMap.
     */
    public static Set<String> getAllProfessions() {
        return PROFESSION_ITEM_MAP.keySet();
    }

    /**
     * Is true only for professions that received at least one mapping.
     */
    public static boolean hasProfession(String profession) {
        return PROFESSION_ITEM_MAP.containsKey(profession.toLowerCase());
    }

    public static boolean hasSimpleName(String profession, String simpleName) {
        Map<String, String> professionMap = PROFESSION_ITEM_MAP.get(profession.toLowerCase());
        return professionMap != null && professionMap.containsKey(simpleName.toLowerCase());
    }

    /**
     * Live view of the trade IDs in name insertion order; an ID appears more than once when
     * several simple names point to it, such as a derived name and a special name for the same
     * trade.
     */
    public static Collection<String> getTechnicalIds(String profession) {
        Map<String, String> professionMap = PROFESSION_ITEM_MAP.get(profession.toLowerCase());
        return professionMap != null ? professionMap.values() : Collections.emptyList();
    }

    /**
     * Leaves both tables empty, so every getter answers null or empty until initialize runs again.
     */
    public static void clearAllStaticReferences() {
        PROFESSION_ITEM_MAP.clear();
        REVERSE_MAP.clear();
    }
}
