/*
 * Warps a four-cornered region of an image file onto a square with OpenCV and reports the written
 * file's path to a listener. The constructor builds the loader callback that OpenCVInit uses to
 * load the native OpenCV library, which the OpenCV calls need. flatternImageHandler reads the
 * source, maps the corners onto a square, writes it to desPath, then passes that path through
 * completeHandler to the callback set with setListener.
 */
package com.evronor.arpaintplugin;

import android.app.Activity;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class MyARPaintPlugin {
	public final String tag = "mark";
	MyPluginCallBack callback;
	private Activity mActivity = null;
	
	/**
	 * Uses the OpenCV library bundled in the app when it loads. Otherwise it falls back to
	 * asynchronous loading through OpenCV Manager, whose result arrives later on mLoaderCallback.
	 * In the bundled case the callback is invoked directly with SUCCESS, so both paths end in the
	 * same handler.
	 */
	public void OpenCVInit() {
		if (!OpenCVLoader.initDebug()) {
			Log.d(tag,"Internal OpenCV library not found. Using OpenCV Manager for initialization");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, mActivity, mLoaderCallback);
		} else {
		    Log.d(tag, "OpenCV library found inside package. Using it!");
		    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}
	}
	
	/**
	 * Assigned in the constructor, so it is already set whenever OpenCVInit runs.
	 */
	private BaseLoaderCallback mLoaderCallback;
	
	public MyARPaintPlugin(Activity currentActivity) {
		this.mActivity = currentActivity;
		mLoaderCallback = new BaseLoaderCallback(mActivity) {
		    @Override
		    public void onManagerConnected(int status) {
		        switch (status) {
		            case LoaderCallbackInterface.SUCCESS:
		            {
		                Log.i(tag, "OpenCV loaded successfully");
		            } break;
		            default:
		            {
		                // Any non-success status is left to the base class's handling.
		                super.onManagerConnected(status);
		            } break;
		        }
		    }
		};
		
	}
	
	public void setListener(MyPluginCallBack _callback) {
        callback = _callback;
    }
	
	/**
	 * Corners are given in the order left-top, right-top, right-bottom, left-bottom, in the source
	 * image's pixel coordinates.
	 */
	public void flatternImageHandler(int screenWidth,int screenHeight,String srcPath,String desPath,
			float ltx,float lty,float rtx,float rty,float rbx,float rby,float lbx,float lby) {
		Log.d(tag,ltx+","+lty+","+rtx+","+rty+","+rbx+","+rby+","+lbx+","+lby);
		
		//
		// convert target rectangle
		//
		double w1 = Math.sqrt( Math.pow(Math.abs(ltx - rtx), 2) + Math.pow(Math.abs(rty - lty), 2) );
		// Each length is the distance between two corners: w1 and w2 are the top and bottom edges,
		// h1 and h2 the left and right edges.
		double w2 = Math.sqrt( Math.pow(Math.abs(lbx - rbx), 2) + Math.pow(Math.abs(lby - rby), 2) );
		double h1 = Math.sqrt( Math.pow(Math.abs(ltx - lbx), 2) + Math.pow(Math.abs(lby - lty), 2) );
		double h2 = Math.sqrt( Math.pow(Math.abs(rtx - rbx), 2) + Math.pow(Math.abs(rty - rby), 2) );
		double maxW = Math.max(w1, w2);
		double maxH = Math.max(h1, h2);
		// The longest edge sets the square's side. For example, corners (0,0), (100,10), (110,90),
		// (5,80) give edges of about 100.5, 105.5, 80.2 and 80.6, so desf is about 105.5 and the
		// output is 105 by 105.
		double desf = Math.max(maxW, maxH) ;
		
		//
		// convert source and target images' format 
		//
		org.opencv.core.Mat mIn = Imgcodecs.imread(srcPath,Imgcodecs.IMREAD_ANYCOLOR);
		
		org.opencv.core.Mat mOut = new org.opencv.core.Mat((int)Math.round(desf),(int)Math.round(desf),org.opencv.core.CvType.CV_32F);
		
		org.opencv.core.Mat src_mat = new org.opencv.core.Mat(4,1,org.opencv.core.CvType.CV_32FC2);
		org.opencv.core.Mat dst_mat = new org.opencv.core.Mat(4,1,org.opencv.core.CvType.CV_32FC2);
		
		//Application Space
		double srcArr[] = {ltx,lty,rtx,rty,rbx,rby,lbx,lby};
		//Target Space
		double dstArr[] = {0,0,desf,0,desf,desf,0,desf};
		
		src_mat.put(0,0,srcArr);
		// Both arrays use the same corner order, so left-top maps to (0,0), right-top to (desf,0),
		// right-bottom to (desf,desf) and left-bottom to (0,desf).
		dst_mat.put(0,0,dstArr);
		
		org.opencv.core.Mat H = org.opencv.imgproc.Imgproc.getPerspectiveTransform(src_mat,dst_mat);
		Imgproc.warpPerspective(mIn, mOut, H, mOut.size());
		
		
		boolean flag = Imgcodecs.imwrite(desPath,mOut);
		
		Log.d(tag,"convert flag:"+flag);
		
		// Runs whether or not the write succeeded, since flag is only logged.
		completeHandler(desPath);
		
	}
	
	/**
	 * Does nothing when no listener is set. The listener runs on the calling thread.
	 */
	public void completeHandler(String desPath) {
		if(null!= callback){
			callback.onFlatternComplete(desPath);
        }
	}
}
