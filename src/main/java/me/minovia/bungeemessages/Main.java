/*
 * Provides private messaging between players, and between players and the console, on a BungeeCord
 * proxy. onEnable registers four commands. msg, tell and w share the same flow: the first argument
 * names the target, the rest form the text, and the message is echoed to the sender and delivered
 * to the target. Each successful send records both parties in messagers. The r command reads that
 * map to find who to answer. The console is tracked under the literal key "proxy", and
 * player-to-player traffic is written to the proxy log through logToConsole.
 */
package me.minovia.bungeemessages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin implements Listener {

	/**
	 * Maps a participant's name, or "proxy" for the console, to the name of their last
	 * conversation partner. Every successful send writes both directions, so either side can use
	 * /r afterwards. Entries are only ever overwritten in this code, never removed. A
	 * ConcurrentHashMap lets the command handlers read and write it without extra locking.
	 */
	private Map<String, String> messagers = new ConcurrentHashMap<>();

	@Override
	public void onEnable() {
		getProxy().getPluginManager().registerListener(this, this);
		// Anonymous command objects capture the enclosing plugin, so getProxy() and messagers
		// inside them refer to this Main instance.
		getProxy().getPluginManager().registerCommand(this, new Command("msg") {

			@Override
			public void execute(CommandSender sender, String[] args) {

				// Both zero and one argument get the usage hint, because a send needs a target
				// name plus at least one word of text.
				if (args.length == 0) {
					sender.sendMessage("§8[§aBMSG§8] §7Zkus pouzit §a/msg <player> <message>"); 
				} else if (args.length == 1) {
					sender.sendMessage("§8[§aBMSG§8] §7Zkus pouzit §a/msg <player> <message>"); 
				} else if (!(sender instanceof ProxiedPlayer)) {				
					if (args[0].equalsIgnoreCase("proxy") == false) {

						StringBuilder builder = new StringBuilder();
						// Words from index 1 onward are joined, each followed by a space. For
						// example, args ["Alex", "hi", "&cthere"] become "hi &cthere ", keeping
						// the trailing space.
						for (int i = 1; i < args.length; i++) {
							builder.append(args[i] + " ");
						}
						String raw = builder.toString();
						// Every '&' becomes '§', so "hi &cthere " turns into "hi §cthere " and
						// players can embed colour and format codes.
						String processed = raw.replace("&", "§");

						// getPlayer resolves the typed name. A null result means no matching
						// online player, and the sender gets the not-found reply without anything
						// being recorded.
						ProxiedPlayer target = getProxy().getPlayer(args[0]);						
						if(target != null) {

							sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu "+ args[0] + " §7» " + ChatColor.RESET + processed);
							target.sendMessage("§8[§aBMSG§8] §eDostal §7jsi zpravu §7» " + ChatColor.RESET + processed);

							// The console's side is stored as "proxy". This lets the target's /r
							// route back to the console, and lets the console's /r reach this
							// target.
							messagers.put(target.getName(), "proxy");
							messagers.put("proxy", target.getName());

						} else {
							sender.sendMessage("§8[§aBMSG§8] §cHrac nebyl nalezen!"); 
						}
					} else {
						sender.sendMessage("§8[§aBMSG§8] §cNemuzes napsat zpravu sam sobe!");
					}
				} else {
					// The self-check compares the typed argument with the sender's own name,
					// ignoring case. A self-send is refused before any lookup happens.
					if (args[0].equalsIgnoreCase(sender.getName()) == false) {

						StringBuilder builder = new StringBuilder();
						for (int i = 1; i < args.length; i++) {
							builder.append(args[i] + " ");
						}
						String raw = builder.toString();
						String processed = raw.replace("&", "§");

						ProxiedPlayer target = getProxy().getPlayer(args[0]);						
						if(target != null) {
                           //Klasický Výstup 
							sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu "+ args[0] + " §7» " + ChatColor.RESET + processed);
							target.sendMessage(ChatColor.LIGHT_PURPLE + "§8[§aBMSG§8] §eDostal §7jsi zpravu od " + sender.getName() + " §7» " + ChatColor.RESET + processed);

							// The sender cast below is safe because the console branch was taken
							// above for every sender that is not a ProxiedPlayer.
							messagers.put(target.getName(), sender.getName());
							// Writing both entries makes the pair reply targets for each other,
							// replacing whatever partner either had before.
							messagers.put(sender.getName(), target.getName());
                             
							// The cast holds because this branch runs only when sender is a
							// ProxiedPlayer. Logging happens after delivery, so only successful
							// sends are recorded.
							logToConsole((ProxiedPlayer) sender, target, processed);
						} else {
							sender.sendMessage("§8[§aBMSG§8] §cHrac nebyl nalezen!"); 
						}
					} else {
						sender.sendMessage("§8[§aBMSG§8] §cNemuzes napsat zpravu sam sobe!");
					}
				}
			}
		});

		// /tell follows the same branches and map updates as /msg. It differs only in the wording
		// of the sender's confirmation in the console branch.
		getProxy().getPluginManager().registerCommand(this, new Command("tell") {

			@Override
			public void execute(CommandSender sender, String[] args) {

				if (args.length == 0) {
					sender.sendMessage("§8[§aBMSG§8] §7Zkus pouzit §a/tell <player> <message>");
				} else if (args.length == 1) {
					sender.sendMessage("§8[§aBMSG§8] §7Zkus pouzit §a/tell <player> <message>");
				} else if (!(sender instanceof ProxiedPlayer)) {				
					if (args[0].equalsIgnoreCase("proxy") == false) {

						StringBuilder builder = new StringBuilder();
						for (int i = 1; i < args.length; i++) {
							builder.append(args[i] + " ");
						}
						String raw = builder.toString();
						String processed = raw.replace("&", "§");

						ProxiedPlayer target = getProxy().getPlayer(args[0]);						
						if(target != null) {

							sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu hraci §f" + args[0] + " §7» " + ChatColor.RESET + processed);
							target.sendMessage("§8[§aBMSG§8] §eDostal §7jsi zpravu §7» " + ChatColor.RESET + processed);

							messagers.put(target.getName(), "proxy");
							messagers.put("proxy", target.getName());
						} else {
							sender.sendMessage("§8[§aBMSG§8] §cHrac nebyl nalezen!");
						}
					} else {
						sender.sendMessage("§8[§aBMSG§8] §cNemuzes napsat zpravu sam sobe!");
					}
				} else {
					if (args[0].equalsIgnoreCase(sender.getName()) == false) {

						StringBuilder builder = new StringBuilder();
						for (int i = 1; i < args.length; i++) {
							builder.append(args[i] + " ");
						}
						String raw = builder.toString();
						String processed = raw.replace("&", "§");

						ProxiedPlayer target = getProxy().getPlayer(args[0]);						
						if(target != null) {
                            //Výstup pro Telly
							sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu " + args[0] + " §7» " + ChatColor.RESET + processed);
							target.sendMessage("§8[§aBMSG§8] §eDostal §7jsi zpravu od " + sender.getName() + " §7» " + ChatColor.RESET + processed);

							messagers.put(target.getName(), sender.getName());
							messagers.put(sender.getName(), target.getName());

							logToConsole((ProxiedPlayer) sender, target, processed);
						} else {
							sender.sendMessage("§8[§aBMSG§8] §cHrac nebyl nalezen!");
						}
					} else {
						sender.sendMessage("§8[§aBMSG§8] §cNemuzes napsat zpravu sam sobe!");
					}
				}
			}
		});

		// /w is another alias with the same logic as /msg, including the console handling and the
		// two-way map writes.
		getProxy().getPluginManager().registerCommand(this, new Command("w") {

			@Override
			public void execute(CommandSender sender, String[] args) {
				if (args.length == 0) {
					sender.sendMessage("§8[§aBMSG§8] §7Zkus pouzit §a/w <player> <message>");
				} else if (args.length == 1) {
					sender.sendMessage("§8[§aBMSG§8] §7Zkus pouzit §a/w <player> <message>");
				} else if (!(sender instanceof ProxiedPlayer)) {				
					if (args[0].equalsIgnoreCase("proxy") == false) {

						StringBuilder builder = new StringBuilder();
						for (int i = 1; i < args.length; i++) {
							builder.append(args[i] + " ");
						}
						String raw = builder.toString();
						String processed = raw.replace("&", "§");

						ProxiedPlayer target = getProxy().getPlayer(args[0]);						
						if(target != null) {

							sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu "+ args[0] + " §7» " + ChatColor.RESET + processed);
							target.sendMessage("§8[§aBMSG§8] §eDostal §7jsi zpravu §7» " + ChatColor.RESET + processed);

							messagers.put(target.getName(), "proxy");
							messagers.put("proxy", target.getName());
						} else {
							sender.sendMessage("§8[§aBMSG§8] §cHrac nebyl nalezen!");
						}
					} else {
						sender.sendMessage("§8[§aBMSG§8] §cNemuzes napsat zpravu sam sobe!");
					}
				} else {
					if (args[0].equalsIgnoreCase(sender.getName()) == false) {

						StringBuilder builder = new StringBuilder();
						for (int i = 1; i < args.length; i++) {
							builder.append(args[i] + " ");
						}
						String raw = builder.toString();
						String processed = raw.replace("&", "§");

						ProxiedPlayer target = getProxy().getPlayer(args[0]);						
						if(target != null) {

							sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu " + args[0] + " §7» " + ChatColor.RESET + processed);
							target.sendMessage("§8[§aBMSG§8] §eDostal §7jsi zpravu od " + sender.getName() + " §7» " + ChatColor.RESET + processed);

							messagers.put(target.getName(), sender.getName());
							messagers.put(sender.getName(), target.getName());

							logToConsole((ProxiedPlayer) sender, target, processed);
						} else {
							sender.sendMessage("§8[§aBMSG§8] §cHrac nebyl nalezen!");
						}
					} else {
						sender.sendMessage("§8[§aBMSG§8] §cNemuzes napsat zpravu sam sobe!");
					}
				}

			}
		});

		// /r takes no target name, so the text is built from index 0, and a single word is enough.
		// Only an empty argument list gets the usage hint.
		getProxy().getPluginManager().registerCommand(this, new Command("r") {

			@Override
			public void execute(CommandSender sender, String[] args) {
				if (args.length == 0) {
					sender.sendMessage("§8[§aBMSG§8] §7Zkus pouzit §a/r <message>");
				} else {
					if (!(sender instanceof ProxiedPlayer)) {

						// The console can reply only after a message involving it has stored a
						// "proxy" entry. Otherwise it is told it cannot reply until someone writes
						// first.
						if (messagers.containsKey("proxy")) {
							ProxiedPlayer target = getProxy().getPlayer(messagers.get("proxy"));						
							// The stored partner may have disconnected since. In that case
							// getPlayer returns null, the offline reply is sent, and the map is
							// left unchanged.
							if(target != null) {

								StringBuilder builder = new StringBuilder();
								for (int i = 0; i < args.length; i++) {
									builder.append(args[i] + " ");
								}
								String raw = builder.toString();
								String processed = raw.replace("&", "§");

								sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu " + target.getName() + " §7» " + ChatColor.RESET + processed);
								target.sendMessage("§8[§aBMSG§8] §eDostal §7jsi zpravu od " + sender.getName() + " §7» " + ChatColor.RESET + processed);

								// Rewriting the pair keeps the conversation current, even though
								// the values are the same as before.
								messagers.put(target.getName(), "proxy");
								messagers.put("proxy", target.getName());
							} else {
								sender.sendMessage("§8[§aBMSG§8] §cTento Hrac neni online!");
							}
						} else {
							sender.sendMessage("§8[§aBMSG§8] §cNemuzes odpovedet, dokud ti nikdo nenapise prvni!");
						}
					} else {
						if (messagers.containsKey(sender.getName())) {
							// A player whose last partner is the console has no CommandSender to
							// deliver to. The reply is instead written to the proxy logger at INFO
							// level, and both "proxy" entries are refreshed.
							if (messagers.get(sender.getName()).equalsIgnoreCase("proxy")) {
								StringBuilder builder = new StringBuilder();
								for (int i = 0; i < args.length; i++) {
									builder.append(args[i] + " ");
								}
								String raw = builder.toString();
								String processed = raw.replace("&", "§");

								sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu §7» " + ChatColor.RESET + processed);
								getProxy().getLogger().log(Level.INFO, "§8[§aBMSG§8] §eDostal §7jsi zpravu "+ sender.getName() +" §7» " + ChatColor.RESET + processed);

								messagers.put("proxy", sender.getName());
								messagers.put(sender.getName(), "proxy");

							} else {
								// The last partner is looked up by stored name, so a renamed or
								// disconnected partner yields null and the offline reply.
								ProxiedPlayer target = getProxy().getPlayer(messagers.get(sender.getName()));						
								if(target != null) {
									StringBuilder builder = new StringBuilder();
									for (int i = 0; i < args.length; i++) {
										builder.append(args[i] + " ");
									}
									String raw = builder.toString();
									String processed = raw.replace("&", "§");

									sender.sendMessage("§8[§aBMSG§8] §aPoslal §7jsi zpravu " + target.getName() + " §7» " + ChatColor.RESET + processed);
									target.sendMessage("§8[§aBMSG§8] §eDostal §7jsi zpravu od " + sender.getName() + " §7» " + ChatColor.RESET + processed);

									messagers.put(target.getName(), sender.getName());
									messagers.put(sender.getName(), target.getName());
                                    
									logToConsole((ProxiedPlayer) sender, target, processed);
								} else {
									sender.sendMessage("§8[§aBMSG§8] §cTento Hrac neni online!");
								}
							}
						} else {
							sender.sendMessage("§8[§aBMSG§8] §cNemuzes odpovedet, dokud ti nikdo nenapise prvni!"); 
						}
					}
				}
			}
		});
	}
	
	/**
	 * Writes one INFO line per player-to-player message in the form "BungeeMessages -->sender to
	 * target >> text". Console-originated sends and replies to the console do not pass through
	 * here.
	 */
	public void logToConsole(ProxiedPlayer sender, ProxiedPlayer target, String processed ) {
		getProxy().getLogger().log(Level.INFO, "BungeeMessages -->"+sender.getName() +" to "+ target.getName() + " >> " + processed);
	}
}
