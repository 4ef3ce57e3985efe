/*
 * Robolectric tests for MyARPaintPlugin on a plain Activity. Before each test, a fresh plugin gets
 * a listener that appends reported paths to got, runs OpenCVInit, and writes a four-coloured photo
 * into a temporary folder. The tests check the OpenCV load log, the error dialog from the private
 * loader callback, the box's corners mapped onto a square image, and that the listener still gets
 * the destination path when the write fails.
 */
package com.evronor.arpaintplugin;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyARPaintPluginTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	MyARPaintPlugin plugin;
	List<String> got = new ArrayList<>();
	String src;

	@Before
	public void setUp() {
		plugin = new MyARPaintPlugin(Robolectric.buildActivity(Activity.class).setup().get());
		plugin.setListener(got::add);
		// Called before the Mat below is built, since Mat and Imgcodecs calls run OpenCV native
		// code.
		plugin.OpenCVInit();
		// a 300 by 200 box at (50, 50): red, green / white, blue quarters (BGR)
		Mat img = Mat.zeros(300, 400, CvType.CV_8UC3);
		img.submat(50, 150, 50, 200).setTo(new Scalar(0, 0, 255));
		img.submat(50, 150, 200, 350).setTo(new Scalar(0, 255, 0));
		img.submat(150, 250, 50, 200).setTo(new Scalar(255, 255, 255));
		img.submat(150, 250, 200, 350).setTo(new Scalar(255, 0, 0));
		src = new File(dir.getRoot(), "photo.png").getPath();
		Imgcodecs.imwrite(src, img);
	}

	@Test
	public void openCVInitStartsBundledOpenCV() {
		assertTrue(ShadowLog.getLogsForTag("mark").stream().anyMatch(l -> l.msg.equals("OpenCV loaded successfully")));
	}

	@Test
	public void loaderCallbackShowsErrorOnActivityWhenLoadingFails() throws Exception {
		// Reflection reaches the private callback so INIT_FAILED can be delivered directly.
		java.lang.reflect.Field f = MyARPaintPlugin.class.getDeclaredField("mLoaderCallback");
		f.setAccessible(true);
		((BaseLoaderCallback) f.get(plugin)).onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void flattensQuadIntoSquare() {
		String des = new File(dir.getRoot(), "flat.png").getPath();
		// Corners are x, y pairs in the order top-left, top-right, bottom-right, bottom-left of
		// the 300 by 200 box, yet the output is 300 by 300.
		plugin.flatternImageHandler(0, 0, src, des, 50, 50, 350, 50, 350, 250, 50, 250);
		Mat out = Imgcodecs.imread(des);
		assertEquals(300, out.rows());
		assertEquals(300, out.cols());
		// Samples sit 10 pixels in from each corner, with a tolerance of 1 for interpolation.
		assertArrayEquals(new double[] {0, 0, 255}, out.get(10, 10), 1);
		assertArrayEquals(new double[] {0, 255, 0}, out.get(10, 290), 1);
		assertArrayEquals(new double[] {255, 0, 0}, out.get(290, 290), 1);
		assertArrayEquals(new double[] {255, 255, 255}, out.get(290, 10), 1);
		assertEquals(List.of(des), got);
	}

	@Test
	public void listenerGetsDesPathEvenWhenWriteFails() {
		// The folder "missing" is never created, so the image cannot be written there.
		String des = new File(dir.getRoot(), "missing/flat.png").getPath();
		plugin.flatternImageHandler(0, 0, src, des, 50, 50, 350, 50, 350, 250, 50, 250);
		assertFalse(new File(des).exists());
		assertEquals(List.of(des), got);
		// With no listener set, completeHandler must add nothing to got.
		plugin.setListener(null);
		plugin.completeHandler(des);
		assertEquals(List.of(des), got);
	}
}
