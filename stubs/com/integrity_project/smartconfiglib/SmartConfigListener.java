/*
 * Stand-in for the SmartConfig library's listener, which no registry serves.
 */
package com.integrity_project.smartconfiglib;

public interface SmartConfigListener {
	public enum SmtCfgEvent {
		SEND_FAILED
	}

	public void onSmartConfigEvent(SmtCfgEvent event, Exception e);
}
