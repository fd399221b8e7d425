/*
 * Ties one Job to a Commons VFS DefaultFileMonitor that sends changes to a FileListenerOsCommand;
 * watching begins only on start.
 */
package com.pridebex.customtalk.ingester.util;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;

public class FileMonitorJob {

	private FileObject listendir;
	private DefaultFileMonitor fm;
	private Job job;
	
	public FileMonitorJob(Job job) throws FileSystemException {
		this.job = job;
		// Resolving here makes a bad path fail in the constructor.
		this.listendir = VFS.getManager().resolveFile(job.getFile());
		this.fm = new DefaultFileMonitor(new FileListenerOsCommand(job));
		// Subdirectories are not descended into.
		this.fm.setRecursive(false);
	}
	
	public void start() {
		this.fm.addFile(listendir);
		this.fm.start();
	}
	
	public void stop() {
		this.fm.stop();
	}

	public Job getJob() {
		return this.job;
	}

}
