/*
 * Stand-in for a Minecraft Bedrock client and its network link, which these machines lack.
 * Not part of GalroNo: the start script loads it into the real server as a second plugin.
 * Console command `client`: join NAME | move NAME X Y Z [WORLD] | run NAME COMMAND... | answer NAME VALUE...
 * Players log in through the server's own packet handling; what the server sends them is logged.
 */
import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.entity.data.Skin;
import cn.nukkit.level.Level;
import cn.nukkit.level.Position;
import cn.nukkit.network.SourceInterface;
import cn.nukkit.network.protocol.*;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.utils.BinaryStream;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class BedrockClientStandIn extends PluginBase implements SourceInterface {

    private final Map<String, Player> players = new HashMap<>();
    private final Map<Player, Integer> lastForm = new HashMap<>();
    private int port = 20000;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) return false;
        if (args[0].equals("join")) {
            join(args[1]);
            return true;
        }
        Player player = players.get(args[1]);
        if (player == null) {
            sender.sendMessage("No stand-in client named " + args[1]);
        } else if (args[0].equals("move") && (args.length == 5 || args.length == 6)) {
            Level level = args.length == 6 ? getServer().getLevelByName(args[5]) : player.getLevel();
            player.teleport(new Position(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]), level));
        } else if (args[0].equals("run") && args.length > 2) {
            CommandRequestPacket packet = new CommandRequestPacket();
            packet.command = "/" + String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            player.handleDataPacket(packet);
        } else if (args[0].equals("answer") && args.length > 2 && lastForm.containsKey(player)) {
            ModalFormResponsePacket packet = new ModalFormResponsePacket();
            packet.formId = lastForm.get(player);
            packet.data = args.length == 3 ? args[2]
                    : new Gson().toJson(Arrays.copyOfRange(args, 2, args.length));
            player.handleDataPacket(packet);
        } else {
            return false;
        }
        return true;
    }

    private void join(String name) {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port++);
        Player player = new Player(this, (long) address.getPort(), address);
        getServer().addPlayer(address, player);
        players.put(name, player);

        LoginPacket login = new LoginPacket();
        login.username = name;
        login.protocol = ProtocolInfo.CURRENT_PROTOCOL;
        login.clientUUID = UUID.randomUUID();
        login.skin = new Skin();
        login.skin.setSkinId("standard_custom");
        login.skin.setSkinData(new byte[Skin.SINGLE_SKIN_SIZE]);
        BinaryStream chain = new BinaryStream();
        // A real Bedrock client logs in with a chain of signed tokens; here the chain is empty and
        // the next length field is 0, so no verified identity is sent.
        byte[] json = "{\"chain\":[]}".getBytes(StandardCharsets.UTF_8);
        chain.putLInt(json.length);
        chain.put(json);
        chain.putLInt(0);
        login.setBuffer(chain.getBuffer());
        player.handleDataPacket(login);

        ResourcePackClientResponsePacket response = new ResourcePackClientResponsePacket();
        response.responseStatus = ResourcePackClientResponsePacket.STATUS_COMPLETED;
        player.handleDataPacket(response);
    }

    @Override
    public Integer putPacket(Player player, DataPacket packet, boolean needACK, boolean immediate) {
        String name = player.getName();
        if (packet instanceof ModalFormRequestPacket) {
            ModalFormRequestPacket form = (ModalFormRequestPacket) packet;
            lastForm.put(player, form.formId);
            getLogger().info(name + " <- form " + form.formId + ": " + form.data);
        } else if (packet instanceof TextPacket) {
            getLogger().info(name + " <- message: " + ((TextPacket) packet).message);
        } else if (packet instanceof SetTitlePacket) {
            SetTitlePacket title = (SetTitlePacket) packet;
            if (title.type == SetTitlePacket.TYPE_TITLE) {
                getLogger().info(name + " <- title: " + title.text);
            } else if (title.type == SetTitlePacket.TYPE_SUBTITLE) {
                getLogger().info(name + " <- subtitle: " + title.text);
            }
        } else if (packet instanceof MobEffectPacket) {
            MobEffectPacket effect = (MobEffectPacket) packet;
            getLogger().info(name + " <- effect " + effect.effectId + " (event " + effect.eventId
                    + ", amplifier " + effect.amplifier + ", " + effect.duration + " ticks)");
        }
        return null;
    }

    @Override
    public Integer putPacket(Player player, DataPacket packet) {
        return putPacket(player, packet, false, false);
    }

    @Override
    public Integer putPacket(Player player, DataPacket packet, boolean needACK) {
        return putPacket(player, packet, needACK, false);
    }

    @Override
    public Integer putResourcePacket(Player player, DataPacket packet) {
        return putPacket(player, packet, false, false);
    }

    @Override
    public int getNetworkLatency(Player player) {
        // Always 0 here, whereas a real interface reports the measured ping.
        return 0;
    }

    @Override
    public void close(Player player) {
        close(player, "");
    }

    @Override
    public void close(Player player, String reason) {
        players.values().remove(player);
        lastForm.remove(player);
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean process() {
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void emergencyShutdown() {
    }
}
