/*
 * Asks SoftwareStatementManager for a new software statement and prints the returned string after
 * a "software-statement:" label. It returns 0 once that call completes. An exception instead
 * reaches BaseCliCommand.call(), which reports it and returns -1.
 */
package main.commands;

import com.google.inject.Injector;

import dcv.sm.oauth2.SoftwareStatementManager;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;

@CommandLine.Command(name = "generate-software-statement", description = "Generate a new software statement.")
@Slf4j
public class GenerateSoftwareStatementCliCommand extends BaseCliCommand {

  @Override
  public Integer callCommand() {
    final Injector injector = getInjector();
    final SoftwareStatementManager softwareStatementManager = injector.getInstance(SoftwareStatementManager.class);

    final String softwareStatement = softwareStatementManager.generateAndRegisterNewSoftwareStatement();
    printlnOut("software-statement: " + softwareStatement);

    return 0;
  }

}
