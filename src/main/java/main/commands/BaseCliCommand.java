/*
 * Shared base for the subcommands. call() first checks that the required hidden
 * --configuration-file path exists and loads ConfigurationProperties from it. It then sets two
 * system properties, builds the Guice CLI injector, points BrokerConfiguration at the working
 * path, and only after that runs the subclass's callCommand(). Subclasses reach the injector and
 * configuration through the getters, which return null until this setup has run. Any exception is
 * logged, its message is printed in red to stderr, and -1 is returned.
 */
package main.commands;

import com.google.common.base.Joiner;
import com.google.inject.Injector;

import dcv.sm.BrokerConfiguration;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;

@Slf4j
public abstract class BaseCliCommand implements Callable<Integer> {

  /**
   * ANSI escape sequences, so terminals that interpret them show error text in red.
   */
  private static final String COLOR_RED = "\u001B[31m";
  private static final String COLOR_RESET = "\u001B[0m";
  private static final String PREFIX = " ";

  /**
   * picocli rejects the command before call() when this option is absent. Because the option is
   * hidden, it does not appear in help output.
   */
  @CommandLine.Option(names = {"-cf", "--configuration-file"}, description = "Path to configuration file", required = true, hidden = true)
  private Path configurationFilePath;

  /**
   * When --help is given, picocli prints usage and does not invoke call().
   */
  @CommandLine.Option(names = "--help", usageHelp = true, description = "Show this help message and exit.")
  private boolean help;

  private ConfigurationProperties conf;
  private Injector injector;

  @Override
  public Integer call() {
    try {
      return callWorker();
    } catch (Exception e) {
      log.error("An error occurred.", e);
      printlnErr(e.getMessage());
      return -1;
    }
  }

  private Integer callWorker() throws Exception {
    // Checked up front so that a missing file gives a short readable message instead of a failure
    // deeper in configuration loading.
    if (!configurationFilePath.toFile().exists()) {
      throw new IOException(configurationFilePath + " does not exist");
    }

    conf = new ConfigurationProperties(configurationFilePath);
    // These properties are set before the injector is built, so objects created during injection
    // can already read them.
    System.setProperty("WORKING_PATH", conf.getWorkingPath().toString());
    System.setProperty("IGNITE_QUIET", "true");

    GuiceInjectorFactory.buildCliInjector(conf);
    // getCliInjector returns the injector that buildCliInjector created, so the build call must
    // come first.
    injector = GuiceInjectorFactory.getCliInjector();

    final BrokerConfiguration brokerConfiguration = injector.getInstance(BrokerConfiguration.class);
    brokerConfiguration.setBrokerHomePath(conf.getWorkingPath());

    return callCommand();
  }

  void printlnOut(String msg) {
    println(System.out, msg);
  }

  void printlnErr(String msg) {
    println(System.err, COLOR_RED + msg + COLOR_RESET);
  }

  private void println(PrintStream out, String msg) {
    out.println(toPrefixed(msg));
  }

  private String toPrefixed(String msg) {
    final BufferedReader bufReader = new BufferedReader(new StringReader(msg));
    // Splitting into lines and joining with newline plus space indents every line. For example,
    // "a\nb" becomes " a\n b". An empty message produces just the single space.
    return PREFIX + Joiner.on("\n " ).join(bufReader.lines().iterator());
  }

  /**
   * Hook that runs once setup has finished; its return value becomes the exit code.
   */
  abstract Integer callCommand() throws Exception;

  protected Injector getInjector() {
    return injector;
  }

  protected ConfigurationProperties getConf() {
    return conf;
  }

}
