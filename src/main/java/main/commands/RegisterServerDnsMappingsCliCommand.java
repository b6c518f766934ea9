/*
 * Reads a JSON file named on the command line, parses it into an array of ServerDnsMapping and
 * hands the resulting list to ServerDnsMappingManager.updateMapping. The path is checked for null
 * and for existence before the injector is used. Reading, parsing and updating share one try
 * block, so an IOException raised anywhere in it prints to stderr and ends the command with -1.
 */
package main.commands;

import com.google.inject.Injector;

import dcv.sm.business.ServerDnsMappingManager;
import dcv.sm.model.ServerDnsMapping;
import dcv.sm.utils.JsonUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "register-server-dns-mappings",
        description = "Updates the server DNS names mappings by providing a JSON file.")
public class RegisterServerDnsMappingsCliCommand extends BaseCliCommand {

    @Option(names = {"-p", "--file-path"}, required = true, description = "The mapping file path.")
    private Path mFilePath;

    @Override
    public Integer callCommand() {
        // On a bad path the command returns -1 without getting the injector.
        if (!checkFilePath(mFilePath)) return -1;

        final Injector injector = getInjector();
        final ServerDnsMappingManager serverDnsMappingManager = injector.getInstance(ServerDnsMappingManager.class);

        List<ServerDnsMapping> list;
        try {
            // Uses the platform default charset, so how non-ASCII text in the file decodes depends
            // on the JVM's settings.
            final String json = FileUtils.readFileToString(mFilePath.toFile(), Charset.defaultCharset());
            final ServerDnsMapping[] serverDnsMappings = JsonUtils.toObject(json, ServerDnsMapping[].class);
            // Arrays.asList returns a fixed-size list backed by the parsed array.
            list = Arrays.asList(serverDnsMappings);

            serverDnsMappingManager.updateMapping(list);
        } catch (IOException e) {
            printlnErr("Exception while executing register-server-dns-mappings command: " + e);
            return -1;
        }

        // The count is the number of entries parsed from the file, e.g. a JSON array of three
        // objects reports 3.
        printlnOut("Successfully loaded " + list.size() + " server id - dns name mappings from file " + mFilePath);

        return 0;
    }

    /**
     * Prints the reason to stderr and returns false for a null or nonexistent path.
     */
    private boolean checkFilePath(Path filePath) {
        if (filePath == null) {
            printlnErr("filePath cannot be null.");
            return false;
        }

        // Only existence is checked; a directory passes here and then fails at the read.
        if (!filePath.toFile().exists()) {
            printlnErr(filePath + " does not exist.");
            return false;
        }

        return true;
    }
}
