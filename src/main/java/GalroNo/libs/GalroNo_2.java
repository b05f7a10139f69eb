/*
 * Represents one hang pool: a position plus a radius. On each update it spawns a particle and
 * tracks which online players are inside. A player who enters gets regeneration and a title.
 * Players who stay have a counter raised every fifth update, and whenever that counter is a
 * multiple of a configured interval, the matching console command runs with @p replaced by the
 * player's name. Membership lives in playerTools, which PluginMain.getPlayerGalroNo reads so that
 * each player is counted by only one pool.
 */
package GalroNo.libs;

import GalroNo.PluginMain;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.level.Position;
import cn.nukkit.level.particle.GenericParticle;
import cn.nukkit.potion.Effect;
import cn.nukkit.utils.TextFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 挂机点实例
 * - 实例属性：位置、范围、池内玩家、挂机时间
 */
public class GalroNo_2 extends Position {

    private PluginMain main;
    private double scope;

    /**
     * Cycles through 1, 2, 3, 4, 0 across update calls.
     */
    private int cd = 0;
    /**
     * Maps each member to the number of five-update rounds spent inside.
     */
    private HashMap<Player, Integer> playerTools = new HashMap<>();
    private HashMap<Player, String> playerSubtitle = new HashMap<>();
    /**
     * Maps each command line to its interval. It stays null when the config entry has no commands
     * map.
     */
    private HashMap<String, Integer> commands;

    /**
     * 初始化实例
     * @param main     - 插件主类
     * @param scope    - 挂机池范围
     * @param position - 挂机池位置
     */
    public GalroNo_2 (PluginMain main, double scope, Position position) {
        this.main = main;
        this.scope = scope;

        x = position.x;
        y = position.y;
        z = position.z;
        level = position.level;
        // The coordinates must be set before this line, because the lookup key is built from this
        // object's own position.
        Object object = this.main.getData().getOrDefault(this.main.onPositionToString(this), null);
        if (object instanceof Map) {
            commands = (HashMap<String, Integer>) ((Map<String, Object>) object).get("commands");
        }
    }

    /**
     * 挂机点update函数
     * 播放云雾特效
     */
    public void onUpdateTool () {
        //循环计数, 每5次执行一次挂机计时
        cd++;
        // Count actions run only when cd is 0, which is every fifth call. With the 4-tick schedule
        // that is every 20 ticks.
        if (cd >= 5) cd = 0;

        //生成云雾
        level.addParticle(new GenericParticle(getRandomPos(), 64));

        //挂机池里的玩家与挂机时间动作
        for (Map.Entry<UUID, Player> entry : main.getServer().getOnlinePlayers().entrySet()) {
            Player player = entry.getValue();

            // Players tracked by another pool are skipped. Only players in this pool or in no pool
            // are handled.
            GalroNo_2 tool = main.getPlayerGalroNo(player);
            if (tool != null) {
                if (!this.equals(tool)) continue;
            }

            //存在池里，超出范围移除，否则正常进行挂机计时
            if (hasPlayer(player)) {
                // Leaving the level or the radius drops the player's membership and their count,
                // so re-entering starts again from 0.
                if (player.getLevel() != level || distance(player) > scope) {
                    playerTools.remove(player);
                } else {
                    if (cd == 0) {
                        // The 80-tick effect outlasts the 20-tick refresh, so regeneration stays
                        // on without a gap.
                        player.addEffect(Effect.getEffect(Effect.REGENERATION).setAmplifier(0).setDuration(80).setVisible(false));
                        // The subtitle is reset each round, so text appears only in a round where
                        // a command fires.
                        playerSubtitle.put(player, "");
                        int newTime = playerTools.get(player) + 1;
                        playerTools.replace(player, newTime);
                        if (commands != null) {
                            for (Map.Entry<String, Integer> en : commands.entrySet()) {
                                // An interval of 10 fires at counts 10, 20, 30 and so on.
                                if (newTime % en.getValue() == 0) {
                                    // Text before the first "!" becomes the subtitle and the
                                    // second part becomes the command. Any text after a further
                                    // "!" is dropped, and lines with no "!" never run.
                                    String[] strings = en.getKey().split("!");
                                    if (strings.length > 1) {
                                        playerSubtitle.put(player, strings[0]);

                                        Server.getInstance().dispatchCommand(Server.getInstance().getConsoleSender(),
                                                strings[1].replace("@p", player.getName()));
                                    }
                                }
                            }
                        }
                        player.sendTitle(TextFormat.BOLD + "" + TextFormat.GREEN + "挂机中", TextFormat.BOLD + "" + TextFormat.WHITE +
                                playerSubtitle.get(player), -1, 20, -1);
                    }
                }
            } else if (player.getLevel() == level && distance(player) <= scope) {
                // A new member starts at count 0, and their first count action comes at a later cd
                // of 0.
                playerTools.put(player, 0);
                playerSubtitle.put(player, "");
                player.addEffect(Effect.getEffect(Effect.REGENERATION).setAmplifier(0).setDuration(80).setVisible(false));
                player.sendTitle(TextFormat.BOLD + "" + TextFormat.GREEN + "挂机中", TextFormat.BOLD + "", -1, 20, -1);
            }
        }
    }

    /**
     * 获取随机坐标
     */
    private Position getRandomPos () {
        // Both offsets use the range scope-0.35 on either side, keeping the particle 0.35 inside
        // the square's edge.
        return new Position(x+getRand(-scope+0.35, scope-0.35), y-1, z+getRand(-scope+0.35, scope-0.35), level);
    }

    /**
     * 获取随机数
     */
    private static Double getRand (double min, double max) {
        // Returns a value in [min, max), drawn from nextDouble's [0, 1) range.
        return min + ThreadLocalRandom.current().nextDouble() * (max - min);
    }

    /**
     * 检测目标玩家是否在挂机池子里
     */
    public boolean hasPlayer (Player player) {
        return playerTools.containsKey(player);
    }

    @Override
    public boolean equals (Object obj) {
        // Two pools are equal when they share coordinates and level name, regardless of scope or
        // members.
        if (!(obj instanceof GalroNo_2)) return false;
        GalroNo_2 other = (GalroNo_2) obj;
        return (this.x == other.x && this.y == other.y && this.z == other.z && this.level.getName().equals(other.level.getName()));
    }
}
