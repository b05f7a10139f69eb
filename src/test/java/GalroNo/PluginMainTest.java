/*
 * Tests the plugin's hang-out pools (挂机池) with Mockito mocks of the server, world and players.
 * Server.getInstance is mocked statically so the plugin reaches the mocked server. The plugin is
 * started from real plugin.yml text and a ToolSpawn.yml written to a temporary folder. The tests
 * then drive it the way the server would: they run the command, answer the captured forms through
 * the registered listener, and call the captured repeating task once per simulated run. Each test
 * checks the messages, titles, effects and commands dispatched, the in-memory pools and the saved
 * ToolSpawn.yml.
 */
package GalroNo;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.*;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerFormRespondedEvent;
import cn.nukkit.form.element.ElementButton;
import cn.nukkit.form.window.*;
import cn.nukkit.level.Level;
import cn.nukkit.plugin.*;
import cn.nukkit.potion.Effect;
import cn.nukkit.scheduler.*;
import cn.nukkit.utils.Config;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/**
 * 各项功能测试: 插件经 init 与 setEnabled 启动, 服务器、世界与玩家为 Mockito 模拟对象.
 */
class PluginMainTest {

    /**
     * Pool key is x:y:z:world joined by colons; it equals Steve's spawn position 10.5, 64, 20.5 in
     * "world", so a pool added where Steve stands gets this key.
     */
    private static final String POOL = "10.5:64.0:20.5:world";

    @TempDir
    Path dir;
    private MockedStatic<Server> serverStatic;
    private final Server server = mock(Server.class);
    private final PluginManager pluginManager = mock(PluginManager.class);
    private final ServerScheduler scheduler = mock(ServerScheduler.class);
    private final ConsoleCommandSender console = mock(ConsoleCommandSender.class);
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final PluginMain main = new PluginMain();
    private Level level;
    private Player player;
    private int lastFormId;

    @BeforeEach
    void setUp() {
        serverStatic = mockStatic(Server.class);
        serverStatic.when(Server::getInstance).thenReturn(server);
        // getConfig(key, default) hands back the default, so the plugin sees default server
        // settings.
        when(server.getConfig(anyString(), any())).thenAnswer(call -> call.getArgument(1));
        when(server.getConfig()).thenReturn(new Config());
        when(server.getPluginManager()).thenReturn(pluginManager);
        when(server.getScheduler()).thenReturn(scheduler);
        when(server.getConsoleSender()).thenReturn(console);
        when(server.getOnlinePlayers()).thenReturn(online);
        level = mock(Level.class);
        when(level.getFolderName()).thenReturn("world");
        when(level.getName()).thenReturn("world");
        when(server.getLevelByName("world")).thenReturn(level);
        // Fills Nukkit's static effect table so effects the plugin builds and the REGENERATION id
        // checked in the tick test resolve.
        Effect.init();
        player = player("Steve", 10.5, 64, 20.5);
    }

    @AfterEach
    void tearDown() {
        serverStatic.close();
    }

    private Player player(String name, double x, double y, double z) {
        Player player = mock(Player.class);
        // Position is read from the public fields x, y, z, which a mock cannot stub, so they are
        // set directly and tests move players by reassigning them.
        player.x = x;
        player.y = y;
        player.z = z;
        when(player.getName()).thenReturn(name);
        when(player.getLevel()).thenReturn(level);
        when(player.isPlayer()).thenReturn(true);
        // Each shown form gets the next id; answer() sends that id back so the listener can match
        // the response to the form.
        when(player.showFormWindow(any())).thenAnswer(call -> ++lastFormId);
        // Added to the map returned by getOnlinePlayers, so every player made here is scanned by
        // the plugin's tick.
        online.put(UUID.randomUUID(), player);
        return player;
    }

    /**
     * With null no ToolSpawn.yml is written and the plugin starts with an empty folder; init must
     * come before setEnabled, which triggers loading.
     */
    private void enable(String toolSpawn) throws Exception {
        Path folder = dir.resolve("GalroNo");
        if (toolSpawn != null) {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("ToolSpawn.yml"), toolSpawn);
        }
        String description = Files.readString(Path.of("src/main/resources/plugin.yml"));
        main.init(null, server, new PluginDescription(description), folder.toFile(), null);
        main.setEnabled(true);
    }

    private static String pool(String key, String title, String commands) {
        // Every entry gets scope 3.0; with null commands the key is left out, and the loading test
        // shows such an entry gives no pool.
        return key + ":\n  title: " + title + "\n  scope: 3.0\n" + (commands == null ? "" : "  commands: " + commands + "\n");
    }

    private void command(CommandSender sender) {
        // PluginCommand forwards to main's onCommand; the assertion requires that it reports the
        // command as handled.
        assertTrue(new PluginCommand<>("galrono", main).execute(sender, "galrono", new String[0]));
    }

    private FormWindow lastForm() {
        ArgumentCaptor<FormWindow> form = ArgumentCaptor.forClass(FormWindow.class);
        // getValue gives the last captured argument, so this is the most recently shown form.
        verify(player, atLeastOnce()).showFormWindow(form.capture());
        return form.getValue();
    }

    /** 玩家回应最后显示的表单, 与服务器一样交给已注册的监听器 */
    private void answer(String response) {
        FormWindow form = lastForm();
        form.setResponse(response);
        ArgumentCaptor<Listener> listener = ArgumentCaptor.forClass(Listener.class);
        // Plain verify means exactly one registerEvents call for main, so a second registered
        // listener fails here.
        verify(pluginManager).registerEvents(listener.capture(), eq(main));
        ((PluginListener) listener.getValue()).onPlayerFormResponded(new PlayerFormRespondedEvent(player, lastFormId, form));
    }

    private void tick(int times) {
        ArgumentCaptor<Task> task = ArgumentCaptor.forClass(Task.class);
        // The plugin must schedule its task every 4 ticks; the task is then run by hand with i as
        // the tick number.
        verify(scheduler).scheduleRepeatingTask(task.capture(), eq(4));
        for (int i = 0; i < times; i++) task.getValue().onRun(i);
    }

    private Map<String, Object> savedPools() {
        return new Config(dir.resolve("GalroNo/ToolSpawn.yml").toFile(), Config.YAML).getAll();
    }

    @Test
    void loadingMakesOnePoolPerEntryWithCommands() throws Exception {
        // The third entry has no commands map, so only the first two keys are expected.
        enable(pool(POOL, "一", "{a!say hi: 10}") + pool("30.5:64.0:20.5:world", "二", "{}")
                + pool("50.5:64.0:20.5:world", "三", null));

        assertEquals(new HashSet<>(Arrays.asList(POOL, "30.5:64.0:20.5:world")), main.getAllGalroNo().keySet());
        verify(scheduler).scheduleRepeatingTask(any(Task.class), eq(4));
        verify(pluginManager).registerEvents(any(PluginListener.class), eq(main));
    }

    @Test
    void menuCommandShowsPoolFormToPlayersOnly() throws Exception {
        enable(null);
        command(console);
        // lastFormId still 0 shows no form reached the console, and it gets no message either.
        assertEquals(0, lastFormId);
        verify(console, never()).sendMessage(anyString());

        command(player);
        FormWindowSimple form = (FormWindowSimple) lastForm();
        assertEquals("挂机池", form.getTitle());
        assertEquals(Arrays.asList("添加挂机池", "删除挂机池"),
                form.getButtons().stream().map(ElementButton::getText).collect(Collectors.toList()));
    }

    @Test
    void addingPoolAtPlayerPositionAndRefusingTheSamePosition() throws Exception {
        enable(null);
        command(player);
        answer("0");
        assertEquals("添加挂机池", ((FormWindowCustom) lastForm()).getTitle());
        // Custom form response is a JSON array of the inputs: title "hello" and scope "3", saved
        // as 3.0.
        answer("[\"hello\",\"3\"]");

        verify(player).sendMessage("[GalroNo] 挂机池添加成功, 配置修改重启生效.");
        assertTrue(main.getAllGalroNo().containsKey(POOL));
        Map<?, ?> saved = (Map<?, ?>) savedPools().get(POOL);
        assertEquals("hello", saved.get("title"));
        assertEquals(3.0, saved.get("scope"));
        // New pools get one default command entry with value 10.
        assertEquals(Collections.singletonMap("挂机池!say [GalroNo] Author by SampleDev.", 10), saved.get("commands"));

        command(player);
        answer("0");
        answer("[\"again\",\"5\"]");
        // A second add at the same position is refused and the saved title stays "hello".
        verify(player).sendMessage("[GalroNo] 同一个位置不能设置两个挂机池，稍微蠕动一下吧，位置坐标以Float类型判断.");
        assertEquals("hello", ((Map<?, ?>) savedPools().get(POOL)).get("title"));
    }

    @Test
    void deletingOnlyThePoolThePlayerStandsIn() throws Exception {
        enable(pool(POOL, "一", "{}"));
        // x 60 is 49.5 from the pool's 10.5, outside scope 3; the tick updates membership before
        // the delete request.
        player.x = 60;
        tick(1);
        command(player);
        answer("1");
        verify(player).sendMessage("[GalroNo] 请进入你所需要删除的挂机池内, 再使用删除挂机池吧.");

        // x 11 is 0.5 from 10.5, inside scope 3, so delete now succeeds and the entry is removed
        // from the file.
        player.x = 11;
        tick(1);
        command(player);
        answer("1");
        verify(player).sendMessage("[GalroNo] 挂机池删除成功.");
        assertTrue(main.getAllGalroNo().isEmpty());
        assertFalse(savedPools().containsKey(POOL));
    }

    @Test
    void tickTakesInPlayersCountsTimeAndRunsCommands() throws Exception {
        // Alex at 11.5 is 1.0 from both the first pool (10.5) and the second (12.5), both with
        // scope 3, yet the check below expects exactly one pool to hold him.
        enable(pool(POOL, "一", "{奖励!say @p 得奖: 2}") + pool("12.5:64.0:20.5:world", "二", "{}")
                + "40.5:64.0:20.5:world:\n  title: 小\n  scope: 0.2\n  commands: {}\n");
        Player other = player("Alex", 11.5, 64, 20.5);
        tick(1);
        verify(player).sendTitle("§l§a挂机中", "§l", -1, 20, -1);
        verify(player).addEffect(argThat(effect -> effect.getId() == Effect.REGENERATION));
        assertEquals(1, main.getAllGalroNo().values().stream().filter(tool -> tool.hasPlayer(other)).count());

        // Together with the first tick, nine runs dispatch nothing and the tenth sends the command
        // after "!", with @p replaced by the player's name; the text before "!" becomes the
        // subtitle.
        tick(8);
        verify(server, never()).dispatchCommand(any(), anyString());
        tick(1);
        verify(server).dispatchCommand(console, "say Steve 得奖");
        verify(player).sendTitle("§l§a挂机中", "§l§f奖励", -1, 20, -1);

        // x 20 is 9.5 from 10.5 and 7.5 from 12.5, beyond scope 3 of both, so Steve leaves every
        // pool.
        player.x = 20;
        tick(1);
        assertNull(main.getPlayerGalroNo(player));

        // 换到另一个世界的同一坐标: 移出挂机池, 也不再被收入
        when(other.getLevel()).thenReturn(mock(Level.class));
        // Clears earlier calls so the never-sendTitle check covers only ticks after the world
        // change.
        clearInvocations(other);
        tick(2);
        assertNull(main.getPlayerGalroNo(other));
        verify(other, never()).sendTitle(anyString(), anyString(), anyInt(), anyInt(), anyInt());
    }
}
