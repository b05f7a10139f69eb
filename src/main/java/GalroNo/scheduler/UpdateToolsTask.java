/*
 * Nukkit scheduler task that, on each run, calls onUpdateTool on every value in the plugin's
 * getAllGalroNo map.
 */
package GalroNo.scheduler;

import GalroNo.PluginMain;
import GalroNo.libs.GalroNo_2;

import cn.nukkit.scheduler.Task;

import java.util.Map;

public class UpdateToolsTask extends Task{

	private PluginMain main;
	
	public UpdateToolsTask(PluginMain main){
		this.main = main;
	}
	
	@Override
	public void onRun(int currentTick) {
		// Map keys go unused, and values are visited in the map's own iteration order.
		for(Map.Entry<String, GalroNo_2> entry : main.getAllGalroNo().entrySet()){
			entry.getValue().onUpdateTool();
		}
		
	}

}
