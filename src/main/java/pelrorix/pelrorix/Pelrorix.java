/*
 * Runs a Discord bot from a Bukkit plugin and sets the bot's "playing" activity to a summary of
 * who is online on the server. onEnable reads the token from config.yml and starts the bot. It
 * also rewrites the config when its pluginversion entry is absent or not 4.2. Each join, each quit
 * and each settings subcommand builds a whole new bot through regbot, which first shuts down the
 * instance held in api. The status text comes from players, shaped by the two boolean settings. On
 * a quit, the leaving player's name is passed so it can be dropped from the list.
 */
package pelrorix.pelrorix;

import java.io.File;
import java.util.ArrayList;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Pelrorix extends JavaPlugin implements Listener {
    /**
     * The running bot. It stays null while the token is the placeholder or when login failed, and
     * the join, quit and set* handlers then skip rebuilding.
     */
    JDA api;
    String token;
    /**
     * Config keys, passed to gbool and used by updateconfigyml to carry values across a rewrite.
     */
    String sap="showamountofplayers";
    String spn="showplayernames";

    @Override
    public void onEnable() {
        // Plugin startup logic
        getConfig().options().copyDefaults();
        saveDefaultConfig();
        token=getConfig().getString("BotToken");
        // With the placeholder token no bot is built, so api stays null until the settoken
        // subcommand supplies a real token.
        if (token.equals("enter token here")) {
            System.out.println("Insert the discord bot token in the config.yml file, or use the command /settoken");
            System.out.println("In case you inserted the token in the config.yml, reload the server by using reload in the console");
        } else
            api=regbot(token, players(gbool(sap),gbool(spn), false, ""));
            //This sets the bot online
        reloadConfig();
        // The token field must already be set here, because updateconfigyml writes it back into
        // the regenerated file.
        if (getConfig().contains("pluginversion",true)
                //checks if the config.yml has a pluginversion entry
        ) {
            //A config.yml from another plugin version gets rewritten
            if (getConfig().getDouble("pluginversion")!=4.2 ) {
                updateconfigyml();
                System.out.println("Plugin update detected");
            }
        } else {
            updateconfigyml();
            System.out.println("Plugin update detected");
        }
        // Registering this class as its own listener is what makes onjoin and onleave run.
        getServer().getPluginManager().registerEvents(this, this);
        }

    @Override
    public void onDisable() {
        // Only a bot that was actually built is shut down; api is null when no token was set or
        // login failed.
        if (api!=null) {
            api.shutdown();
        }
        // Plugin shutdown logic
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Rereading first means hand edits to config.yml count as the current settings for this
        // command.
        reloadConfig();
        if (command.getName().equals("pelrorix")) {
            String subcom="";
            if (args.length >0 ) {
                subcom=args[0];
            }
            System.out.println(subcom);
            //arg holds args[1]
            if (subcom.equals("settoken")) {
                // A settoken with no value falls through to the final return false.
                if (args.length>1) {
                    String arg=args[1];
                    getConfig().set("BotToken", arg);
                    saveConfig();
                    token=arg;
                    // Unlike the other subcommands, this rebuilds even when no bot is running yet,
                    // so it is how a first bot gets started.
                    api=regbot(token,players(gbool(sap), gbool(spn), false, ""));
                    sender.sendMessage("BotToken is set to: " + arg);
                    return true;
                }

            }
            if (subcom.equals("setshowamountofplayers")) {
                if (args.length>1) {
                    String arg = args[1];
                    // Only the exact text "true" gives true, so "TRUE" or "yes" is stored as
                    // false.
                    Boolean argbool = strtobool(arg);
                    getConfig().set("showamountofplayers", argbool);
                    saveConfig();
                    reloadConfig();
                    // The status is refreshed only if a bot is already running; otherwise the new
                    // value is used at the next build.
                    if (api != null) {
                        api = regbot(token, players(gbool(sap), gbool(spn), false, ""));
                    }
                    sender.sendMessage("showamountofplayers is set to: " + argbool);
                    return true;
                }
            }
            if (subcom.equals("setshowplayernames")) {
               System.out.println("showplayernames");
               if (args.length>1) {
                   System.out.println("args>1");
                   String arg = args[1];
                   Boolean argbool = strtobool(arg);
                   getConfig().set("showplayernames", argbool);
                   saveConfig();
                   reloadConfig();
                   if (api != null) {
                       api = regbot(token, players(gbool(sap), gbool(spn), false, ""));
                   }
                   sender.sendMessage("showplayernames is set to: " + argbool);
                   return true;
               }
            }
        }
        // Reached only when no subcommand ran; returning false makes Bukkit also send the command's usage text.
        return false;
    }

    /**
     * No name is excluded here, so players counts the full online list as it stands for this
     * event.
     */
    @EventHandler
    public void onjoin(PlayerJoinEvent e) {
        if (api!=null) {
            api=regbot(token,players(gbool(sap), gbool(spn), false, ""));
        }
    }

    /**
     * Passes domin1 true and the leaver's name because players treats the leaver as still being in
     * the online list.
     */
    @EventHandler
    public void onleave(PlayerQuitEvent e) {
        if (api!=null) {
            api=regbot(token,players(gbool(sap), gbool(spn), true, e.getPlayer().getName()));
        }
    }


    /**
     * Shuts down the previous bot, then builds a new one. A null or empty status clears the
     * activity. If build throws LoginException the trace is printed and null is returned, which
     * leaves api null.
     */
    public JDA regbot(String bottoken, String status) {
        if (api!=null) {
            api.shutdown();
        }
        JDABuilder builder=JDABuilder.createDefault(bottoken);
        JDA localapi=null;
        if (status!=null && status!="") {
            builder.setActivity(Activity.of(Activity.ActivityType.PLAYING, status));
        } else {
            builder.setActivity(null);
        }
        try {
            localapi=builder.build();
        } catch (LoginException e) {
            e.printStackTrace();
        }
        return localapi;
    }

    /**
     * Builds the status string. Example: Alice and Bob online, Bob leaving, both settings true:
     * "Players online:" plus 2-1 gives "Players online:1", then " : ", then "Alice". Result:
     * "Players online:1 : Alice".
     */
    public String players(Boolean showamountofplayers, Boolean showplayernames, Boolean domin1, String playername) {
        // Only the count uses this snapshot; the name code below asks the server again each time.
        Object[] plrs=getServer().getOnlinePlayers().toArray();
        String total="";
        if (showamountofplayers==true) {
            total=total+"Players online:";
            if (domin1==true) {
                total=total+(plrs.length-1);
            } else {
                total=total+plrs.length;
            }
        }
        if (showplayernames==true) {

            if (showamountofplayers==true) {
                if (domin1==true) {
                    //A size of 1 means the leaving player is the only one still listed
                    if (!(getServer().getOnlinePlayers().size()==1)) {
                        total=total+" : ";
                    }
                } else {
                    //A size of 0 means no one is online
                    if (!(getServer().getOnlinePlayers().size()==0)) {
                        total=total+" : ";
                    }
                }
            }
            else {
                if (domin1==true) {
                    //A size of 1 means the leaving player is the only one still listed
                    if (!(getServer().getOnlinePlayers().size()==1)) {
                        total=total+"Players online: ";
                    } else {
                        total=total+"There are 0 players online";
                    }
                } else {
                    //A size of 0 means no one is online
                    if (!(getServer().getOnlinePlayers().size()==0)) {
                        total=total+"Players online: ";
                    } else {
                        total=total+"There are 0 players online";
                    }
                }            }
            if (domin1==true) {
                // When the leaver is the only one listed, no names are added after the "There are
                // 0 players online" text.
                if (getServer().getOnlinePlayers().size()>1) {
                    //true when the leaving player is not the first one listed
                    Boolean leaverisnotfirst=!getname(getServer().getOnlinePlayers().toArray()[0].toString()).equals(playername);
                    int i=0;
                    while (i!=getServer().getOnlinePlayers().size()) {
                        String tmp=getname(getServer().getOnlinePlayers().toArray()[i].toString());
                        if (!tmp.equals(playername)) {
                            // The first kept name must get no leading comma. If Alice leaves ahead
                            // of Bob, index 0 is skipped, so Bob at index 1 is written bare.
                            if (leaverisnotfirst==true) {
                                if (i==0) {
                                    total=total+tmp;
                                } else {
                                    // Names on a quit are joined by "," with no space, while the
                                    // join path below uses ", ".
                                    total=total+","+tmp;
                                }
                            } else {
                                if (i==1) {
                                    total=total+tmp;
                                } else {
                                    total=total+","+tmp;
                                }
                            }
                        }
                        i=i+1;
                    }
                }
            } else {
                if (getServer().getOnlinePlayers().size()>0) {
                    int i=0;
                    while (i!=getServer().getOnlinePlayers().size()) {
                        if (i==0) {
                            total=total+getname(getServer().getOnlinePlayers().toArray()[i].toString());
                        } else {
                            total=total+", "+getname(getServer().getOnlinePlayers().toArray()[i].toString());
                        }
                        i=i+1;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Defaults are written out before reading, and a key that is still missing reads as false.
     */
    public Boolean gbool(String target) {
        //target is the target config to get
        getConfig().options().copyDefaults();
        saveDefaultConfig();
        return getConfig().getBoolean(target);
    }

    /**
     * Returns the characters between the first '=' and the next '}' of the player's toString text.
     * If either character is missing, charAt runs past the end and throws
     * StringIndexOutOfBoundsException.
     */
    public static String getname(String obj) {
        //Here I take the string Player{name=ThatDude} and return ThatDude
        Integer found=0;
        Integer counter=0;
        ArrayList<Character> tmp=new ArrayList<>();
        //Discard the first part:
        while (found==0) {
            if (obj.charAt(counter)=='=') {
                found=1;
                counter=counter+1;
            } else {
                counter=counter+1;
            }
        }
        //reserve the second part
        found=0;
        while (found==0) {
            if (obj.charAt(counter)=='}') {
                found=1;
            } else {
                tmp.add(obj.charAt(counter));
            }
            counter=counter+1;
        }
        return charstostring(tmp);
    }

    /**
     * Joins the characters in list order; an empty list gives "".
     */
    public static String charstostring(ArrayList<Character> array) {
        String totstr="";
        Integer sz=array.size();
        for (Integer i=0;i!=sz;i=i+1) {
            totstr=totstr+array.get(i);
        }
        return totstr;
    }

    /**
     * Rebuilds config.yml from the bundled default while keeping the token and the two display
     * settings. The old values are read first because the file is deleted afterward. Deleting is
     * needed because saveDefaultConfig writes only when no file exists.
     */
    public void updateconfigyml() {
        Boolean hassap=false;
        Boolean hasspn=false;
        Boolean dataspn=false;
        Boolean datasap=false;
        if (getConfig().contains(sap)) {
            hassap=true;
            datasap=getConfig().getBoolean(sap);
        }
        if (getConfig().contains(spn)) {
            hasspn=true;
            dataspn=getConfig().getBoolean(spn);
        }
        File configFile=new File(this.getDataFolder(),"config.yml");
        configFile.delete();
        saveDefaultConfig();
        reloadConfig();
        // Puts back the token field, not the old file's entry, so a settoken made in this session
        // survives.
        getConfig().set("BotToken",token);
        // A setting is restored only if it was present before, so a missing key takes the
        // default's value instead of false.
        if (hassap) {
            getConfig().set(sap,datasap);
        }
        if (hasspn) {
            getConfig().set(spn,dataspn);
        }
        saveConfig();
        reloadConfig();
    }

    /**
     * Case-sensitive: only the exact string "true" maps to true. A null argument would throw
     * NullPointerException.
     */
    public static Boolean strtobool(String bool) {
        if (bool.equals("true")) {
            return true;
        } else {
            return false;
        }
    }
}
