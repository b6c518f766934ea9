/*
 * Deactivates one software statement from the command line once the user confirms on standard
 * input. callCommand rejects a blank option first, then prompts, and only after a yes resolves
 * SoftwareStatementManager from the injector and reports whether the deactivation happened.
 */
package main.commands;

import com.google.common.base.Charsets;
import com.google.inject.Injector;

import dcv.sm.oauth2.SoftwareStatementManager;

import java.util.Scanner;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "deactivate-software-statement", description = "Deactivate a software statement.")
@Slf4j
public class DeactivateSoftwareStatementCliCommand extends BaseCliCommand {

  private final static String WARNING_MESSAGE = "The software statement only will be deactivated. The client ids registered by using this software statement will not be deactivated.\n" +
      "You can deactivate any client by using the appropriate cli command.\nDo you want to proceed? (y/n)";

  @CommandLine.Option(names = "--software-statement", required = true, description = "The software statement to deactivate")
  private String mSoftwareStatement;

  @Override
  public Integer callCommand() {

    // A null, empty or whitespace-only value stops here with exit code -1, before any prompt is
    // shown.
    if (!checkSoftwareStatement(mSoftwareStatement)) {
      return -1;
    }

    if (!printWarningAndGetProceedFlag()) {
      // Declining is a normal outcome, so it exits with 0 and the manager is never created.
      return 0;
    }

    final Injector injector = getInjector();
    final SoftwareStatementManager softwareStatementManager = injector.getInstance(SoftwareStatementManager.class);

    // A false result is only reported; the exit code stays 0.
    final boolean deactivated = softwareStatementManager.deactivateSoftwareStatement(mSoftwareStatement);
    if (deactivated) {
      printlnOut("Software statement " + mSoftwareStatement + " deactivated.");
    } else {
      printlnOut("Software statement " + mSoftwareStatement + " was not deactivated.");
    }

    return 0;
  }

  private boolean checkSoftwareStatement(String softwareStatement) {
    if(StringUtils.isBlank(softwareStatement)) {
      printlnErr("software-statement cannot be blank.");
      return false;
    }

    return true;
  }

  private boolean printWarningAndGetProceedFlag() {
    final Scanner in = new Scanner(System.in, Charsets.UTF_8.name());

    // Null means no valid answer yet, so any other reply, such as "yes", shows the warning again
    // and asks once more.
    Boolean proceed = null;
    while (proceed == null) {
      printlnOut(WARNING_MESSAGE);
      // no more input answers no
      final String line = in.hasNextLine() ? in.nextLine() : "n";
      if ("y".equalsIgnoreCase(line)) {
        proceed = Boolean.TRUE;
      } else if ("n".equalsIgnoreCase(line)) {
        proceed = Boolean.FALSE;
      }
    }

    // Unboxing cannot fail because the loop only exits after proceed is set.
    return proceed;
  }

}
