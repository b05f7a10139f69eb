/*
 * Routes form responses back into the plugin. It looks up the response's form id in the gui's id
 * map and acts on its tag. The main menu either opens the add form or deletes the pool the player
 * is standing in. The add form creates a pool at the player's exact position from its two text
 * inputs. All changes go through the main class, which updates both the config file and the
 * in-memory pools.
 */
package GalroNo;

import GalroNo.libs.GalroNo_2;

import cn.nukkit.Player;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerFormRespondedEvent;
import cn.nukkit.form.response.FormResponse;
import cn.nukkit.form.response.FormResponseCustom;
import cn.nukkit.form.response.FormResponseSimple;

/**
 * 事件监听类
 */
public class PluginListener implements Listener {

    private PluginMain main;

    PluginListener (PluginMain main) { this.main = main; }

    @EventHandler
    public void onPlayerFormResponded (PlayerFormRespondedEvent event) {
        Player player = event.getPlayer();
        FormResponse response = event.getResponse();
        int formId = event.getFormID();

        PluginGui form = main.getForm();
        // Ids missing from the map belong to other forms or plugins and are ignored.
        if (form.getFormIdHashMap().containsKey(formId)) {
            switch (form.getFormIdHashMap().get(formId)) {
                //主界面操作
                case "sendForm" :
                    if (response instanceof FormResponseSimple) {
                        // Buttons are matched by their text, so these labels must stay identical
                        // to the ones in PluginGui.sendForm.
                        switch (((FormResponseSimple) response).getClickedButton().getText()) {
                            case "添加挂机池":
                                form.addSpawn(player);
                                break;
                            case "删除挂机池":
                                // The pool is found through tracked membership, not by distance,
                                // so a pool's update must already have picked the player up.
                                GalroNo_2 tool = main.getPlayerGalroNo(player);
                                if (tool != null) {
                                    // The key is rebuilt from the pool's own coordinates in the
                                    // same format used to store it, so it matches the config entry
                                    // unless that entry is already gone.
                                    String key = main.onPositionToString(tool);
                                    if (main.getData().containsKey(key)) {
                                        main.delGalroNo(key);
                                        player.sendMessage("[GalroNo] 挂机池删除成功.");
                                    } else {
                                        player.sendMessage("[GalroNo] 挂机池删除失败, 请重启重服务器后再尝试.");
                                    }
                                } else {
                                    player.sendMessage("[GalroNo] 请进入你所需要删除的挂机池内, 再使用删除挂机池吧.");
                                }
                                break;
                            default: break;
                        }
                    }
                    break;
                //添加挂机池
                case "addSpawn" :
                    if (response instanceof FormResponseCustom) {
                        // The key uses the raw coordinates, for example "10.5:64.0:-3.2:world", so
                        // moving even slightly produces a different key.
                        String key = player.x + ":" + player.y + ":" + player.z + ":" + player.getLevel().getFolderName();
                        if (main.getData().containsKey(key)) {
                            player.sendMessage("[GalroNo] 同一个位置不能设置两个挂机池，稍微蠕动一下吧，位置坐标以Float类型判断.");
                            break;
                        }

                        String title = ((FormResponseCustom) response).getInputResponse(0);
                        double scope;
                        try {
                            // "3" parses to 3.0. Text such as "three" lands in the catch, whose
                            // break leaves the switch before anything is written.
                            scope = Double.valueOf(((FormResponseCustom) response).getInputResponse(1));
                        } catch (NumberFormatException e) {
                            player.sendMessage("[GalroNo] 挂机池添加失败, 范围需要填写数字.");
                            break;
                        }

                        // The first input is stored as the pool's title unchanged, even when
                        // empty.
                        main.addGalroNo(title, key, scope);
                        player.sendMessage("[GalroNo] 挂机池添加成功, 配置修改重启生效.");
                    }
                    break;
                default: break;
            }
        }
    }

}
