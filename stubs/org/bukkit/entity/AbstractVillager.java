// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.MerchantRecipe;

/** A villager or a wandering trader: a merchant with offers. */
public interface AbstractVillager extends Entity, InventoryHolder {

    /** The live offers (changes to a recipe show); the list itself cannot be changed. */
    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);

    MerchantRecipe getRecipe(int index);

    int getRecipeCount();
}
