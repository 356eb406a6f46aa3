// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** A merchant's offer: up to two ingredients for a result, usable maxUses times. */
public class MerchantRecipe {

    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private final int maxUses;
    private final boolean experienceReward;
    private final int villagerExperience;
    /**
     * The stub stores priceMultiplier, demand and specialPrice but has no getters for them, so
     * nothing can read them back, unlike the public class, which returns each one.
     */
    private float priceMultiplier;
    private int demand;
    private int specialPrice;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this(result, 0, maxUses, false, 0, 0);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward,
            int villagerExperience, float priceMultiplier) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getResult() {
        return result;
    }

    public void addIngredient(ItemStack item) {
        if (ingredients.size() >= 2) {
            throw new IllegalStateException("MerchantRecipe can only have maximum 2 ingredients!");
        }
        ingredients.add(item.clone());
    }

    public void setIngredients(List<ItemStack> items) {
        ingredients.clear();
        items.forEach(this::addIngredient);
    }

    /** A copy: changing it does not change the offer. */
    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        ingredients.forEach(item -> copy.add(item.clone()));
        return copy;
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public void setPriceMultiplier(float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }

    public void setDemand(int demand) {
        this.demand = demand;
    }

    public void setSpecialPrice(int specialPrice) {
        this.specialPrice = specialPrice;
    }
}
