package com.pridebex.customtalk.ingester.util;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
* A UNIX style job which is to be performed if a specific file system event takes place. 
* The job consists of
* 
*   - A file or directory which should be monitored
*   - An event which should be recognized 
*   - An OS command which should be run when the given event takes place
*   
*  
* Plus String Substitutions to improve the OS Command
* 
*  - ${URI}         The URI of the file which caused the event
*  - ${FILENAME}    The file name who caused the event.
*  - ${ABSOLUTEPATH} The absolute path of the file which caused the event
*  - ${PARENTNAME} The path of the parent of the file which caused the event
*
*/
public class Job {

    public enum FILE_EVENT { ON_CREATE, ON_MODIFY, ON_DELETE, ON_ALL, ON_CREATE_OR_MODIFY } ;

    
    private FILE_EVENT event;
    private String file;
    private String osCommand;
    
    /**
     * Expects path, event name and command separated by tabs. Adjacent tabs collapse, fields past
     * the third are ignored, and the command may hold spaces but not tabs.
     */
    public Job(String jobline) {
        
        String[] args = StringUtils.split(jobline,"\t");
        this.file = args[0];
        this.event = FILE_EVENT.valueOf(args[1]);
        this.osCommand = args[2];
    }
    
	public Job(String file, String event, String osCommand) {
		this(file,FILE_EVENT.valueOf(event),osCommand);
	}
	
	public Job(String file, FILE_EVENT event, String osCommand) {
		this.file = file;
		this.event = event;
		this.osCommand = osCommand;
	}
	
	private String fillOsCommand(FileObject file) {
		
	    String cmd = StringUtils.replace(this.getOsCommand(),"${FILENAME}",file.getName().getBaseName());
	    cmd = StringUtils.replace(cmd,"${URI}",file.getName().toString());
	    cmd = StringUtils.replace(cmd,"${ABSOLUTEPATH}",file.getName().getPath());
	    try {
            // If the parent cannot be resolved, the error is printed and ${PARENTNAME} stays in
            // the command literally.
            cmd = StringUtils.replace(cmd,"${PARENTNAME}",file.getParent().getName().getPath());
        } catch (FileSystemException e) {
            e.printStackTrace();
        }
	    return cmd;
	}
	
	@Override
	public String toString() {
		// Tab-separated like a config line, so the output can be read back by Job(String).
		return String.format("%s\t%s\t%s",this.getFile(),this.getEvent(),this.getOsCommand());
	}

	public String toString(FileObject file) {
		return String.format("%s %s %s",this.getFile(), this.getEvent(), fillOsCommand(file));
	}

	public FILE_EVENT getEvent() {
		return this.event;
	}

	public String getFile() {
		return this.file;
	}

	public String getOsCommand() {
		return this.osCommand;
	}
	
    public String getOsCommand(FileObject file) {
        return fillOsCommand(file);
    }
}
