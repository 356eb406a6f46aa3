// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items. getItemMeta gives a copy (an EnchantmentStorageMeta for an enchanted book);
 * setItemMeta stores a copy.
 */
public class ItemStack implements Cloneable {

    private final Material type;
    private final int amount;
    private Meta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        if (meta != null) {
            return meta.copy();
        }
        return type == Material.ENCHANTED_BOOK ? new StorageMeta() : new Meta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((Meta) itemMeta).copy();
        // This stub accepts any meta and always returns true; Bukkit returns false for meta that
        // does not fit the item.
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.type == type && other.amount == amount
                && Objects.equals(other.meta, meta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /**
     * An item's meta. Nothing in the stand-in applies enchantments to an item, so its own are
     * none; an enchanted book's meta stores some.
     */
    private static class Meta implements ItemMeta {

        final Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override
        public boolean hasEnchants() {
            // This is always false in this stub because its meta holds no enchantments of its own;
            // Bukkit's ItemMeta reports the enchantments applied to the item.
            return false;
        }

        @Override
        public Map<Enchantment, Integer> getEnchants() {
            return Map.of();
        }

        boolean isEmpty() {
            return stored.isEmpty();
        }

        Meta copy() {
            Meta copy = this instanceof StorageMeta ? new StorageMeta() : new Meta();
            copy.stored.putAll(stored);
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && ((Meta) o).stored.equals(stored);
        }

        @Override
        public int hashCode() {
            return stored.hashCode();
        }

        @Override
        public String toString() {
            return "stored-enchants=" + stored;
        }
    }

    private static final class StorageMeta extends Meta implements EnchantmentStorageMeta {

        @Override
        public boolean hasStoredEnchants() {
            return !stored.isEmpty();
        }

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return new LinkedHashMap<>(stored);
        }

        @Override
        public int getStoredEnchantLevel(Enchantment enchantment) {
            return stored.getOrDefault(enchantment, 0);
        }

        @Override
        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            // This stub ignores ignoreLevelRestriction. Bukkit refuses a level outside the
            // enchantment's range, returning false, unless that flag is set.
            return !Objects.equals(stored.put(enchantment, level), level);
        }
    }
}
