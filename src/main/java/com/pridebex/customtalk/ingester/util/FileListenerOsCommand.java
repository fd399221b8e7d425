package com.pridebex.customtalk.ingester.util;

import java.util.StringTokenizer;

import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileObject;

/**
* Class which listens to Apache Commons VFS Events and runs a Job in reaction on a File System change on
* a given file or directory.
* 
*/
class FileListenerOsCommand implements FileListener
{
    private final Job job;

    /**
     * @param job the OS Command which should be run in case the job's fileevent takes 
     *            place on the listened directory
     */
    public FileListenerOsCommand(Job job)
    {
        this.job = job;
    }

    /**
     * Fires ON_MODIFY for ON_MODIFY or ON_ALL jobs, then falls through to the ON_CREATE_OR_MODIFY
     * check. A job holds one event, so at most one of the two runs per change.
     */
    public void fileChanged(FileChangeEvent event) throws Exception
    {
        if (  ( job.getEvent().equals(Job.FILE_EVENT.ON_MODIFY   ) ) 
            ||( job.getEvent().equals(Job.FILE_EVENT.ON_ALL      ) ) )
        {
            fireJob(job, event, Job.FILE_EVENT.ON_MODIFY);
        }
        // Check for on create or on modify
        fileCreatedOrChanged(event);   
    }

    public void fileCreated(FileChangeEvent event) throws Exception
    {
        if (  ( job.getEvent().equals(Job.FILE_EVENT.ON_CREATE   ) ) 
            ||( job.getEvent().equals(Job.FILE_EVENT.ON_ALL      ) ) )
        {
            fireJob(job, event, Job.FILE_EVENT.ON_CREATE);
        }
        // Check for on create or on modify
        fileCreatedOrChanged(event);
    }
    
    /**
     * Only ON_CREATE_OR_MODIFY matches here, not ON_ALL, so an ON_ALL job runs once per create or
     * modify, not twice.
     */
    public void fileCreatedOrChanged(FileChangeEvent event) throws Exception
    {
        if (  ( job.getEvent().equals(Job.FILE_EVENT.ON_CREATE_OR_MODIFY   ) ) )
            {
                fireJob(job, event, Job.FILE_EVENT.ON_CREATE_OR_MODIFY);
            }
    }

    public void fileDeleted(FileChangeEvent event) throws Exception
    {
        if (  ( job.getEvent().equals(Job.FILE_EVENT.ON_DELETE  ) ) 
            ||( job.getEvent().equals(Job.FILE_EVENT.ON_ALL     ) ) )
        {
            fireJob(job, event, Job.FILE_EVENT.ON_DELETE);
        }
    }
    
    private void fireJob( Job job, FileChangeEvent event, Job.FILE_EVENT fileEvent)
    {
        int retval = 0;
        logEvent("NEW", job, event, fileEvent);
        
        // This string is only printed; the arguments actually run come from buildCommand.
        String cmd = job.getOsCommand(event.getFile());
        
        System.out.println("OS Command: " + cmd);
        try
        {
            // The argument list starts the program directly without a shell, so pipes,
            // redirection and quoting in the command are not interpreted. Its output is discarded
            // and its input closed, so neither a full pipe nor a wait for input can block it.
            Process p = new ProcessBuilder(buildCommand(job, event.getFile())).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            // Blocks the calling thread until the command exits, so later events wait behind a
            // slow command.
            p.waitFor();
            retval = p.exitValue();
            if (retval != 0)
            {
                logEvent("FAIED", job, event, fileEvent, retval);
                return;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logEvent("FAIED", job, event, fileEvent,retval);
            return;
        }
        
        logEvent("SUCCESS", job, event, fileEvent);
    }
    
    /**
     * Splits the raw command on whitespace before substituting, so a file name containing spaces
     * stays one argument. Example: "cp ${ABSOLUTEPATH} /tmp" for "/in/a b.wav" gives ["cp", "/in/a
     * b.wav", "/tmp"].
     */
    private String[] buildCommand(Job job, FileObject file)
    {
        StringTokenizer st = new StringTokenizer(job.getOsCommand());
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++)
        {
            // A temporary Job wraps each token so placeholders are filled in that token alone.
            cmdarray[i] = new Job(job.getFile(), job.getEvent(), st.nextToken()).getOsCommand(file);
        }
        return cmdarray;
    }
    
    private void logEvent(String description, Job job, FileChangeEvent event, Job.FILE_EVENT fileEvent)
    {
        System.out.println(String.format("%s EVENT[%s] FILE[%s] JOB[%s] ", 
                description,
                fileEvent.toString(),
                event.getFile().getName(),
                job.toString(event.getFile())));
    }
    
    private void logEvent(String description, Job job, FileChangeEvent event, Job.FILE_EVENT fileEvent, int returnValue)
    {
        System.out.println(String.format("%s EVENT[%s] FILE[%s] JOB[%s] RETURN_VALUE[%d]", 
                description,
                fileEvent.toString(),
                event.getFile().getName(),
                job.toString(event.getFile()),
                returnValue));
    }
}
