/*
 * Maintains the items barred from villager trades through three subcommands, banitem, unbanitem
 * and listbanneditems, chosen by the lowercased first argument. Banning upper-cases the item
 * argument, checks that it names a Bukkit Material, refuses an item already banned, and then
 * records it with the sender's name in the settings service. Unbanning only requires the item to
 * be banned at the moment. Listing and tab completion read names back and show them lowercased.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.services.SettingsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

public class BanItemCommandHandler implements CommandHandler {
    private final SettingsService settingsService;

    public BanItemCommandHandler(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // With no arguments, or with an unrecognised subcommand at the default branch, this
        // returns false so the caller treats the command as not handled.
        if (args.length == 0) {
            return false;
        }

        // The subcommand word itself is args[0], so each handler below finds its item name at
        // args[1].
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "banitem":
                return handleBanItem(sender, args);
            case "unbanitem":
                return handleUnbanItem(sender, args);
            case "listbanneditems":
                return handleListBannedItems(sender, args);
            default:
                return false;
        }
    }

    private boolean handleBanItem(CommandSender sender, String[] args) {
        // A missing item name is answered with usage text but still returns true, because the
        // subcommand itself was recognised.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade banitem <item_type>");
            sender.sendMessage("§7Example: /vtrade banitem diamond_helmet");
            sender.sendMessage("§7This will disable ALL trades that result in diamond helmets (including enchanted ones).");
            return true;
        }

        // Material constants are upper case, so diamond_helmet becomes DIAMOND_HELMET before the
        // lookup. That same upper-case form is what gets checked and stored.
        String itemType = args[1].toUpperCase();

        // Validate that the item exists in Minecraft
        try {
            // valueOf serves only as a check and its result is discarded; it throws
            // IllegalArgumentException for any name that is not a Material constant.
            Material.valueOf(itemType);
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§cInvalid item type! §f" + itemType + " §cis not a valid Minecraft item.");
            sender.sendMessage("§7Use item names like: DIAMOND_HELMET, ENCHANTED_GOLDEN_APPLE, etc.");
            return true;
        }

        // Stops a second ban record for the same item. The reply shows the name lowercased while
        // the stored form stays upper case.
        if (settingsService.isItemBanned(itemType)) {
            sender.sendMessage("§cItem §f" + itemType.toLowerCase() + " §cis already banned!");
            return true;
        }

        // The sender's name is stored with the ban and echoed in the reply.
        String bannedBy = sender.getName();
        settingsService.banItem(itemType, bannedBy);

        sender.sendMessage("§aSuccessfully banned item §f" + itemType.toLowerCase() + "§a from villager trades.");
        sender.sendMessage("§7All villagers will no longer offer trades for this item.");
        sender.sendMessage("§7Banned by: §f" + bannedBy);

        return true;
    }

    private boolean handleUnbanItem(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade unbanitem <item_type>");
            sender.sendMessage("§7Use §f/vtrade listbanneditems §7to see banned items.");
            return true;
        }

        // This name is not checked against Material; an unknown name fails the banned check below
        // and gets the not-banned reply.
        String itemType = args[1].toUpperCase();

        if (!settingsService.isItemBanned(itemType)) {
            sender.sendMessage("§cItem §f" + itemType.toLowerCase() + " §cis not currently banned!");
            return true;
        }

        settingsService.unbanItem(itemType);

        sender.sendMessage("§aSuccessfully unbanned item §f" + itemType.toLowerCase() + "§a.");
        sender.sendMessage("§7Villagers can now offer trades for this item again.");
        sender.sendMessage("§7Unbanned by: §f" + sender.getName());

        return true;
    }

    /**
     * Unused here, args is accepted only to match the other handlers' signatures.
     */
    private boolean handleListBannedItems(CommandSender sender, String[] args) {
        List<String> bannedItems = settingsService.getAllBannedItems();

        // Both branches print the same header; the empty case returns early, without the unban
        // hint or the total line.
        if (bannedItems.isEmpty()) {
            sender.sendMessage("§6=== Banned Items ===");
            sender.sendMessage("§7No items are currently banned from villager trades.");
            return true;
        }

        sender.sendMessage("§6=== Banned Items ===");
        sender.sendMessage("§7These items cannot be obtained through villager trades:");

        for (String itemType : bannedItems) {
            sender.sendMessage("  §7- §c" + itemType.toLowerCase());
        }

        sender.sendMessage("");
        sender.sendMessage("§7Use §f/vtrade unbanitem <item> §7to allow trades for an item again.");
        sender.sendMessage("§7Total banned items: §c" + bannedItems.size());

        return true;
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // Completes only the item argument of banitem and unbanitem, offering every Material name
        // lowercased and matched by prefix while ignoring case. For example, diamond_hel gives
        // diamond_helmet. The full list is rebuilt on each request.
        if (args.length == 2 && (args[0].equalsIgnoreCase("banitem") || args[0].equalsIgnoreCase("unbanitem"))) {
            // Offer every Minecraft material name
            List<String> itemCompletions = Arrays.stream(Material.values())
                    .map(material -> material.name().toLowerCase())
                    .collect(Collectors.toList());

            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[1], itemCompletions, matches);
            Collections.sort(matches);
            return matches;
        }

        // Every other position gets an empty list, meaning no suggestions, rather than the null
        // default.
        return Collections.emptyList();
    }
}
