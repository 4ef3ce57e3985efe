/*
 * Receives the output file path once a flatten call has finished.
 */
package com.evronor.arpaintplugin;

public interface MyPluginCallBack {
	public void onFlatternComplete(String desPath);
}
