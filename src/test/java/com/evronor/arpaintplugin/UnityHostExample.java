package com.evronor.arpaintplugin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Plays the Unity app that loads the plug-in; Unity itself is not rebuilt. No test: it asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		String[] c = System.getProperty("corners").split(",");
		float[] f = new float[8];
		for (int i = 0; i < 8; i++) f[i] = Float.parseFloat(c[i]);
		MyARPaintPlugin plugin = new MyARPaintPlugin(Robolectric.buildActivity(Activity.class).setup().get());
		plugin.setListener(desPath -> System.out.println("onFlatternComplete: " + desPath));
		plugin.OpenCVInit();
		plugin.flatternImageHandler(0, 0, System.getProperty("src"), System.getProperty("des"),
				f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
	}
}
