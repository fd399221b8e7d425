/*
 * Tests a service that reads tab-separated config lines of directory, event name and shell
 * command, watches each directory, and runs the command when a matching file event occurs. Every
 * job's command runs rec.sh, so the log's lines show which commands ran, in order, and with which
 * arguments. The tests cover several layers: the service's init, start, stop and destroy calls;
 * the per-job directory monitor; the listener that chooses jobs by event and fills placeholders;
 * and the Job's one-line text form.
 */
package com.pridebex.customtalk.ingester.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FileMonitorTest {

    /**
     * JUnit gives each test a fresh directory; the watched directory, the log and the scripts all
     * live under it.
     */
    @TempDir
    Path tmp;
    private Path in;
    private Path log;
    private FileMonitorJob monitor;

    /** Each job's command runs rec.sh, which appends its arguments to the log as one line, each in brackets. */
    @BeforeEach
    void setUp() throws Exception {
        in = Files.createDirectory(tmp.resolve("in"));
        log = Files.createFile(tmp.resolve("log"));
        // printf repeats its format for each argument, so arguments a and b log [a][b]; the echo
        // then ends the line.
        Files.writeString(tmp.resolve("rec.sh"), "printf '[%s]' \"$@\" >> " + log + "; echo >> " + log + "\n");
    }

    @AfterEach
    void tearDown() {
        // Only tests that build a FileMonitorJob set monitor, and stopping it ends its watching
        // once the test is done.
        if (monitor != null) {
            monitor.stop();
        }
    }

    private String line(String event, String args) {
        // Builds a config line of directory, event and command joined by tabs, e.g.
        // line("ON_CREATE", "x") gives in, ON_CREATE and sh rec.sh x.
        return in + "\t" + event + "\tsh " + tmp.resolve("rec.sh") + " " + args;
    }

    /** A file in the watched directory, older than the test, so that a change gives it a new time. */
    private Path preexisting(String name) throws Exception {
        Path file = Files.writeString(in.resolve(name), "old");
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 60000));
        return file;
    }

    private FileChangeEvent event(Path file) throws Exception {
        // Wraps the path as a Commons VFS file, the form the listener methods take.
        return new FileChangeEvent(VFS.getManager().resolveFile(file.toString()));
    }

    /** The monitor polls about once a second: waits up to ten seconds for the log to reach count lines. */
    private List<String> awaitLog(int count) throws Exception {
        // 100 rounds of 100 ms make the ten-second limit; the loop ends as soon as count lines
        // exist, and a short log is still returned so the assertion shows what arrived.
        for (int i = 0; i < 100 && Files.readAllLines(log).size() < count; i++) {
            Thread.sleep(100);
        }
        return Files.readAllLines(log);
    }

    // FileMonitor: the service

    @Test
    void serviceLoadsConfigThenStartsAndStopsItsJobs() throws Exception {
        Path old = preexisting("old.txt");
        // The comment and blank line must be skipped, and two lines name the same directory; the
        // assertion shows only the later one runs, so the ON_ALL line is replaced.
        Path config = Files.write(tmp.resolve("monitors.cfg"), List.of("# comment", "", "relative/dir\tON_CREATE\ttrue",
                line("ON_ALL", "replaced"), line("ON_CREATE_OR_MODIFY", "+%s ${FILENAME}")));
        // init takes the path from this system property, which stays set for the rest of the JVM.
        System.setProperty("configFile", config.toString());
        FileMonitor service = new FileMonitor();
        service.init(null);
        service.start();
        Files.writeString(old, "changed");
        // The literal +%s passes through unchanged while ${FILENAME} becomes old.txt.
        assertEquals(List.of("[+%s][old.txt]"), awaitLog(1));
        service.stop();
        Files.writeString(in.resolve("new.txt"), "new");
        // 2.5 s spans more than two polls, so an unchanged log shows stop really ended the
        // watching.
        Thread.sleep(2500);
        assertEquals(List.of("[+%s][old.txt]"), Files.readAllLines(log));
        service.destroy();
    }

    @Test
    void unknownEventOrTooFewFieldsEndsInit() throws Exception {
        Path config = tmp.resolve("bad.cfg");
        System.setProperty("configFile", config.toString());
        // ON_RENAME is no FILE_EVENT name, and the exception from resolving it must leave init.
        Files.write(config, List.of(in + "\tON_RENAME\ttrue"));
        assertThrows(IllegalArgumentException.class, () -> new FileMonitor().init(null));
        // With only two fields, reading the command is past the end of the split line.
        Files.write(config, List.of(in + "\tON_CREATE"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new FileMonitor().init(null));
    }

    // FileMonitorJob: watching a directory

    @Test
    void monitorRunsCommandOnCreateAndOnChangeAndDeleteOfFilePresentAtStart() throws Exception {
        Path old = preexisting("old.txt");
        // old.txt exists before start, so its change and delete each log one line rather than
        // counting as a creation.
        monitor = new FileMonitorJob(new Job(line("ON_ALL", "${FILENAME}")));
        monitor.start();
        Files.writeString(in.resolve("new.txt"), "new");
        assertEquals(List.of("[new.txt]"), awaitLog(1));
        Files.writeString(old, "changed");
        assertEquals(List.of("[new.txt]", "[old.txt]"), awaitLog(2));
        Files.delete(old);
        assertEquals(List.of("[new.txt]", "[old.txt]", "[old.txt]"), awaitLog(3));
    }

    // FileListenerOsCommand: which event runs which job, and how

    @Test
    void eachJobRunsOnlyOnItsEvents() throws Exception {
        FileChangeEvent event = event(preexisting("a.txt"));
        // One listener per FILE_EVENT, each logging its own event name, so each log line names the
        // job that ran.
        Job.FILE_EVENT[] events = Job.FILE_EVENT.values();
        FileListenerOsCommand[] listeners = new FileListenerOsCommand[events.length];
        for (int i = 0; i < events.length; i++) {
            listeners[i] = new FileListenerOsCommand(new Job(line(events[i].name(), events[i].name())));
        }
        for (FileListenerOsCommand listener : listeners) {
            listener.fileCreated(event);
        }
        // Marker lines split the log into the create, change and delete rounds.
        Files.writeString(log, "changed\n", StandardOpenOption.APPEND);
        for (FileListenerOsCommand listener : listeners) {
            listener.fileChanged(event);
        }
        Files.writeString(log, "deleted\n", StandardOpenOption.APPEND);
        for (FileListenerOsCommand listener : listeners) {
            listener.fileDeleted(event);
        }
        // Create runs ON_CREATE, ON_ALL and ON_CREATE_OR_MODIFY; change runs ON_MODIFY, ON_ALL and
        // ON_CREATE_OR_MODIFY; delete runs ON_DELETE and ON_ALL, each finished before its call
        // returns.
        assertEquals(List.of("[ON_CREATE]", "[ON_ALL]", "[ON_CREATE_OR_MODIFY]",
                "changed", "[ON_MODIFY]", "[ON_ALL]", "[ON_CREATE_OR_MODIFY]",
                "deleted", "[ON_DELETE]", "[ON_ALL]"), Files.readAllLines(log));
    }

    @Test
    void placeholdersAreFilledFromTheFileAndANameWithSpacesStaysOneArgument() throws Exception {
        Path file = preexisting("a b.txt");
        new FileListenerOsCommand(new Job(line("ON_CREATE", "${URI} ${FILENAME} ${ABSOLUTEPATH} ${PARENTNAME}")))
                .fileCreated(event(file));
        // a b.txt landing in one bracket shows the command is split into arguments before the name
        // is filled in.
        assertEquals(List.of("[file://" + file + "][a b.txt][" + file + "][" + in + "]"), Files.readAllLines(log));
    }

    @Test
    void commandThatCannotStartIsNotReportedAsSuccess() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures the listener's printed report; finally restores System.out even if the call
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            new FileListenerOsCommand(new Job(in + "\tON_DELETE\tno-such-program ${FILENAME}"))
                    .fileDeleted(event(preexisting("a.txt")));
        } finally {
            System.setOut(stdout);
        }
        // The text must match the listener's failure message exactly as it prints it.
        assertTrue(out.toString().contains("FAIED EVENT[ON_DELETE]"));
        assertFalse(out.toString().contains("SUCCESS"));
    }

    @Test
    @Timeout(10)
    void commandThatWritesMoreThanAPipeHoldsOrReadsItsInputStillFinishes() throws Exception {
        // A megabyte each goes to stdout and stderr, beyond a usual pipe buffer, then cat reads
        // stdin to its end; the ten-second Timeout passes only if both outputs are read and the
        // input is closed.
        Files.writeString(tmp.resolve("loud.sh"), "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2; cat; sh "
                + tmp.resolve("rec.sh") + " \"$@\"\n");
        new FileListenerOsCommand(new Job(in + "\tON_CREATE\tsh " + tmp.resolve("loud.sh") + " ${FILENAME}"))
                .fileCreated(event(preexisting("a.txt")));
        assertEquals(List.of("[a.txt]"), Files.readAllLines(log));
    }

    // Job

    @Test
    void toStringReadsBackAsTheSameJob() {
        Job job = new Job(in.toString(), "ON_CREATE_OR_MODIFY", "cp ${ABSOLUTEPATH} /srv/out");
        Job read = new Job(job.toString());
        // The command holds spaces and a placeholder, which the text form must keep intact.
        assertEquals(List.of(job.getFile(), job.getEvent(), job.getOsCommand()),
                List.of(read.getFile(), read.getEvent(), read.getOsCommand()));
    }
}
