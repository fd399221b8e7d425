/*
 * Runs as a Commons Daemon service that watches files according to a config file. init reads that
 * file, builds a Job from each line and registers one FileMonitorJob per watched path; start and
 * stop then walk the same monitors in load order. The config path and the monitor map are static,
 * so every instance shares them.
 */
package com.pridebex.customtalk.ingester.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.io.FileUtils;
import org.apache.commons.vfs2.FileSystemException;

public class FileMonitor implements Daemon { 
	   
	/**
	 * Keyed by the watched path, so a later config line with the same path replaces the earlier
	 * monitor.
	 */
	private static Map<String, FileMonitorJob> FileMonitorJobs = new LinkedHashMap<>();
	private static String MonitorConfigFile="./monitors.cfg";
		
	public FileMonitor() {
		// The configFile system property overrides the default; being static, it affects every
		// instance.
		MonitorConfigFile = System.getProperty("configFile", MonitorConfigFile);
	}

	@Override
	public void destroy() {
		System.out.println("Destroying File Monitor Service");
	}

	@Override
	public void init(DaemonContext context) throws Exception {
		System.out.println("Initializing File Monitor Service");
		System.out.println("Reading monitor configuration file: " + MonitorConfigFile);
		File configFile = new File(MonitorConfigFile);
		List<String> jobs = FileUtils.readLines(configFile);
		
		// line is zero-based, so a logged Job[2] is the file's third line.
		for (int line = 0; line < jobs.size(); line++) {
			
			    String s = jobs.get(line).trim();
			    // Skip blank lines and comments
			    if (s.isEmpty() || s.startsWith("#")) { continue; }
			    
				// Only FileSystemException is caught below, so a line with fewer than three
				// tab-separated fields or an unknown event name throws out of init.
				Job job = new Job(s);
				try {
					FileMonitorJobs.put(job.getFile(),new FileMonitorJob(job));
					System.out.println(
							String.format("Loading Job[%d]: %s",line,s)
							);
				} catch (FileSystemException e) {
					System.err.println(
							String.format("Unable to Process Config Job [line %d]: %s \nError\n%s",line,s,e.getMessage())
							);
				}
		}
	}

	@Override
	public void start() throws Exception {
		System.out.println("Starting File Monitor Service");
		int jobCounter=0;
		for (FileMonitorJob fmj : FileMonitorJobs.values() ) {
			fmj.start();
			// jobCounter counts started monitors, not config lines, so its numbers can differ from
			// those logged by init.
			System.out.println(
					String.format("Starting Job[%d]: %s",jobCounter++,fmj.getJob())
					);
		}
		System.out.println("Service Started.");
	}

	@Override
	public void stop() throws Exception {
		System.out.println("Stopping File Monitor Service");
		int jobCounter=0;
		for (FileMonitorJob fmj : FileMonitorJobs.values() ) {
			fmj.stop();
			System.out.println(
					String.format("Stopping Job[%d]: %s",jobCounter++,fmj.getJob())
					);
		}
	}
}
