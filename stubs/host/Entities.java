// Stand-in for the server's entities, console and trading inventory (the host's side of the API).
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;

/** The entities the console host spawns, its console, and a merchant's trading inventory. */
final class Entities {

    private Entities() {
    }

    /** The console: an operator named CONSOLE whose messages are printed. */
    record Console(Server server, Consumer<String> out) implements CommandSender {

        @Override
        public void sendMessage(String message) {
            out.accept("CONSOLE: " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return server.getPluginManager().hasDefaultPermission(permission, true);
        }
    }

    /** An entity with its host number, standing at a location. */
    abstract static class Base implements Entity {

        final int number;
        final Server server;
        private final UUID id = UUID.randomUUID();
        private final EntityType type;
        private final double width;
        private final double height;
        Location location;

        Base(int number, Server server, EntityType type, Location location, double width, double height) {
            this.number = number;
            this.server = server;
            this.type = type;
            this.location = location;
            this.width = width;
            this.height = height;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public EntityType getType() {
            return type;
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public double getWidth() {
            return width;
        }

        @Override
        public double getHeight() {
            return height;
        }

        @Override
        public List<Entity> getNearbyEntities(double x, double y, double z) {
            Location center = getLocation().add(0, height / 2, 0);
            List<Entity> nearby = new ArrayList<>(getWorld().getNearbyEntities(center, width / 2 + x,
                    height / 2 + y, width / 2 + z));
            nearby.remove(this);
            return nearby;
        }

        @Override
        public String getName() {
            // Bukkit gives the custom name or the entity type's display name, while this stub
            // gives the lower-case enum name, e.g. villager for VILLAGER.
            return type.name().toLowerCase();
        }

        /** Only players read messages. */
        @Override
        public void sendMessage(String message) {
        }

        boolean isOp() {
            return false;
        }

        @Override
        public boolean hasPermission(String permission) {
            return server.getPluginManager().hasDefaultPermission(permission, isOp());
        }
    }

    static final class HostPlayer extends Base implements Player {

        private final String name;
        private final Set<String> ops;
        private final Consumer<String> out;

        HostPlayer(int number, Server server, Location location, String name, Set<String> ops, Consumer<String> out) {
            super(number, server, EntityType.PLAYER, location, 0.6, 1.8);
            this.name = name;
            this.ops = ops;
            this.out = out;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.accept(name + ": " + message);
        }

        @Override
        boolean isOp() {
            return ops.contains(name.toLowerCase());
        }

        @Override
        public Location getEyeLocation() {
            // This stub fixes the eye at 1.62 above the feet, while Bukkit's eye height follows
            // the player's pose and is lower while sneaking.
            return getLocation().add(0, 1.62, 0);
        }

        /** The stand-in's worlds are air, so no solid block is ever in sight. */
        @Override
        public Block getTargetBlockExact(int maxDistance) {
            return null;
        }

        @Override
        public int getLevel() {
            // Always 0 in this stub, while in Bukkit it is the player's current experience level.
            return 0;
        }

        /** Nothing in the stand-in's world counts statistics. */
        @Override
        public int getStatistic(Statistic statistic) {
            // Bukkit throws IllegalArgumentException for a statistic that needs a block, item or
            // entity type, while this stub accepts any statistic.
            return 0;
        }
    }

    /** A merchant: its offers, live. */
    abstract static class Merchant extends Base implements AbstractVillager {

        private final List<MerchantRecipe> recipes = new ArrayList<>();

        Merchant(int number, Server server, EntityType type, Location location) {
            super(number, server, type, location, 0.6, 1.95);
        }

        @Override
        public List<MerchantRecipe> getRecipes() {
            return Collections.unmodifiableList(recipes);
        }

        @Override
        public void setRecipes(List<MerchantRecipe> newRecipes) {
            List<MerchantRecipe> copy = new ArrayList<>(newRecipes);
            recipes.clear();
            recipes.addAll(copy);
        }

        @Override
        public MerchantRecipe getRecipe(int index) {
            return recipes.get(index);
        }

        @Override
        public int getRecipeCount() {
            return recipes.size();
        }

        void addRecipe(MerchantRecipe recipe) {
            recipes.add(recipe);
        }
    }

    static final class HostVillager extends Merchant implements Villager {

        private final Profession profession;
        private final int level;

        HostVillager(int number, Server server, Location location, Profession profession, int level) {
            super(number, server, EntityType.VILLAGER, location);
            if (level < 1 || level > 5) {
                throw new IllegalArgumentException("level (" + level + ") must be between [1, 5]");
            }
            this.profession = profession;
            this.level = level;
        }

        @Override
        public Profession getProfession() {
            return profession;
        }

        @Override
        public int getVillagerLevel() {
            return level;
        }
    }

    static final class HostTrader extends Merchant implements WanderingTrader {

        HostTrader(int number, Server server, Location location) {
            super(number, server, EntityType.WANDERING_TRADER, location);
        }
    }

    /** A merchant's trading inventory with one offer selected. */
    record Trading(AbstractVillager merchant, int selected) implements MerchantInventory {

        @Override
        public MerchantRecipe getSelectedRecipe() {
            // Bukkit returns null when no offer is selected, while this stub always indexes the
            // merchant's offers, so an index out of range throws.
            return merchant.getRecipe(selected);
        }

        @Override
        public InventoryHolder getHolder() {
            return merchant;
        }
    }
}
