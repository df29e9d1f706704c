// Stand-in for the server API (not the real one): the console, which prints what it is sent.
package org.bukkit.command;

public final class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        System.out.println(message.replaceAll("§.", ""));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
