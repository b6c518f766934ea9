/*
 * Runs the picocli version command in process with System.out captured, then checks for exit code
 * 0 and a line built from the project.version and build.number system properties.
 */
package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import main.RestEasyApplication;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class VersionCliCommandIT {

    @Test
    void printsTheVersionAndBuildOfTheJarManifest() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, new CommandLine(new RestEasyApplication.AllCommands()).execute("version"));
        } finally {
            // Restored even when execute throws, so later tests print normally.
            System.setOut(out);
        }
        // The printed text serves as the failure message.
        assertTrue(printed.toString().contains("Example DCV Session Manager " + System.getProperty("project.version")
                + " (build " + System.getProperty("build.number") + ")"), printed.toString());
    }
}
