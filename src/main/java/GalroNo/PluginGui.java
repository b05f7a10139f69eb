/*
 * Builds the two menu forms and records, for every form sent, the id the server returned against a
 * tag ("sendForm" or "addSpawn"), so the listener can tell which menu a response came from.
 */
package GalroNo;

import cn.nukkit.Player;
import cn.nukkit.form.element.ElementButton;
import cn.nukkit.form.element.ElementInput;
import cn.nukkit.form.window.FormWindowCustom;
import cn.nukkit.form.window.FormWindowSimple;

import java.util.HashMap;

/**
 * 用户交互窗口类
 */
class PluginGui {

    /**
     * Entries are added on every send and nothing here removes them.
     */
    private HashMap<Integer, String> formId = new HashMap<>();

    HashMap<Integer, String> getFormIdHashMap () {
        return formId;
    }

    void sendForm (Player player) {
        FormWindowSimple form = new FormWindowSimple("挂机池", "");
        form.addButton(new ElementButton("添加挂机池"));
        form.addButton(new ElementButton("删除挂机池"));
        formId.put(player.showFormWindow(form), "sendForm");
    }

    void addSpawn (Player player) {
        FormWindowCustom form = new FormWindowCustom("添加挂机池");
        form.addElement(new ElementInput("设置提示", "", "你已进入挂机池"));
        form.addElement(new ElementInput("设置范围", "", "3"));
        formId.put(player.showFormWindow(form), "addSpawn");
    }

}
