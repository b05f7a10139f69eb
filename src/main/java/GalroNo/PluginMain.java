/*
 * Plugin entry point. On enable it loads ToolSpawn.yml into a map keyed by position strings,
 * builds one pool object for each entry that has a commands map, schedules the pool updates every
 * 4 ticks, and registers the form listener. The config map, the pool map and the form object are
 * shared with the listener and the pools. Adding or deleting a pool writes the whole map back to
 * the file and updates the pool map in the same call. Position keys round-trip through the two
 * string conversion methods.
 */
package GalroNo;

import GalroNo.libs.GalroNo_2;
import GalroNo.scheduler.UpdateToolsTask;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.level.Level;
import cn.nukkit.level.Position;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.utils.Config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 挂机池插件主类
 */
public class PluginMain extends PluginBase {

    private Config config;
    private Map<String, Object> data;
    private PluginGui form;
    /**
     * Pool objects, keyed by the same position string as their config entries.
     */
    private HashMap<String, GalroNo_2> hangTools = new HashMap<>();

    /**
     * 获取所有挂机点信息
     */
    public HashMap<String, GalroNo_2> getAllGalroNo () {
        return hangTools;
    }

    /**
     * 获取配置文件数据
     */
    public Map<String, Object> getData () {
        return data;
    }

    /**
     * 获取交互窗口
     */
    PluginGui getForm () {
        return form;
    }

    /**
     * 获取玩家所在的挂机池
     * @param player  - 玩家对象
     * @return        - 玩家所在的挂机池, 不在任何挂机池内时为null
     */
    public GalroNo_2 getPlayerGalroNo (Player player) {
        // Scans the pools one by one and returns the first that tracks the player. The pool update
        // calls this for every online player.
        for (Map.Entry<String, GalroNo_2> entry : hangTools.entrySet()) {
            GalroNo_2 tool = entry.getValue();
            if (tool.hasPlayer(player)) return tool;
        }
        return null;
    }

    /**
     * 添加新的挂机池并在内存里创建实例
     * @param title     - 提示语
     * @param key       - 挂机点位置
     * @param scope     - 挂机池范围
     */
    void addGalroNo (String title, String key, double scope) {
        // New entries get a default commands map with one line that runs every tenth count.
        // GalroNo_2 splits each line at "!" into a subtitle and a console command.
        data.put(key, new HashMap<String, Object>(){
            {
                put("title", title);
                put("scope", scope);
                put("commands", new HashMap<String, Integer>() {
                    {
                        put("挂机池!say [GalroNo] Author by SampleDev.", 10);
                    }
                });
            }
        });
        // The whole map is written back and saved, so the file already holds the new entry when
        // the pool object is created.
        config.setAll((LinkedHashMap<String, Object>) data);
        config.save();
        // This must come after data.put, because the GalroNo_2 constructor reads its commands from
        // data by this key.
        hangTools.put(key, new GalroNo_2(this, scope, onStringToPosition(key)));
    }

    /**
     * 删除挂机池并在内存中销毁实例
     * @param key - 位置key
     */
    void delGalroNo (String key) {
        // The entry is removed from the file and from memory in the same call, so deletion does
        // not wait for a restart.
        data.remove(key);
        config.setAll((LinkedHashMap<String, Object>) data);
        config.save();
        hangTools.remove(key);
    }

    @Override
    public void onEnable () {

        //创建配置目录
        if (getDataFolder().mkdirs()) { getLogger().info("目录创建成功."); }
        // Config.YAML reads and writes the file as YAML.
        config = new Config(getDataFolder().toString()+"/ToolSpawn.yml", Config.YAML);
        data = config.getAll();

        //声明表单对象
        form = new PluginGui();
        //加载所有挂机池信息
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            //获取Key（位置）和Value(配置)
            String key = entry.getKey();
            Object object = entry.getValue();

            // Entries whose value is not a map, or that lack a commands map, get no pool object.
            if (object instanceof Map) {
                //初始化挂机池参数
                String title = String.valueOf(((HashMap<String, Object>) object).get("title"));
                // The scope is parsed from its string form, so both a YAML number and numeric text
                // are accepted.
                double scope = Double.valueOf(String.valueOf(((HashMap<String, Object>) object).get("scope")));
                Object commands = ((HashMap<String, Object>) object).get("commands");

                if (commands instanceof Map) {
                    //创建实例
                    hangTools.put(key, new GalroNo_2(this, scope, onStringToPosition(key)));
                    getLogger().info("挂机点 "+title+" 创建成功.");
                }
            }
        }

        //计划任务
        getServer().getScheduler().scheduleRepeatingTask(new UpdateToolsTask(this), 4);

        //注册事件监听
        getServer().getPluginManager().registerEvents(new PluginListener(this), this);
        getLogger().info("加载成功.");
    }

    @Override
    public boolean onCommand (CommandSender sender, Command command, String label, String[] args) {
        // Any command registered to this plugin opens the menu for players. Other senders get
        // nothing, and returning true suppresses a usage message.
        if (sender.isPlayer()) { form.sendForm((Player) sender); }
        return true;
    }

    /**
     * 位置参数转成String类型
     */
    public String onPositionToString (Position position) {
        // For example, x=10.5, y=64.0, z=-3.0 in folder "world" gives "10.5:64.0:-3.0:world".
        return position.x + ":" + position.y + ":" + position.z + ":" + position.level.getFolderName();
    }

    /**
     * String类型转成Position对象
     */
    private Position onStringToPosition (String string) {
        // Reverses onPositionToString: parts 0 to 2 are the coordinates and part 3 is the level
        // name.
        String[] temp = string.split(":");
        Level level = Server.getInstance().getLevelByName(temp[3]);
        return new Position(Double.valueOf(temp[0]), Double.valueOf(temp[1]), Double.valueOf(temp[2]), level);
    }

}
