/*
 * Entry point of the command-line tool. main wraps an empty root command in a picocli CommandLine,
 * removes the root's name and synopsis from the help text, and runs the subcommand chosen by the
 * arguments. It then ends the JVM with the integer that run produced. Subcommands extending
 * BaseCliCommand return 0 on success and -1 on failure, and that value becomes the process exit
 * status.
 */
package main;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import lombok.extern.slf4j.Slf4j;

import main.commands.DeactivateSoftwareStatementCliCommand;
import main.commands.DescribeAgentClientsCliCommand;
import main.commands.DescribeApiClientsCliCommand;
import main.commands.DescribeServerDnsMappingsCliCommand;
import main.commands.DescribeSoftwareStatementsCliCommand;
import main.commands.GenerateSoftwareStatementCliCommand;
import main.commands.ListAuthorizationServersCliCommand;
import main.commands.RegisterApiClientCliCommand;
import main.commands.RegisterAuthorizationServerCliCommand;
import main.commands.RegisterAuthorizationServerPubKeyCliCommand;
import main.commands.RegisterServerDnsMappingsCliCommand;
import main.commands.RenewAuthServerApiKeysCliCommand;
import main.commands.RenewConnectSessionKeysCliCommand;
import main.commands.RunBrokerCommand;
import main.commands.UnregisterAgentClientCliCommand;
import main.commands.UnregisterApiClientCliCommand;
import main.commands.UnregisterAuthorizationServerCliCommand;
import main.commands.VersionCliCommand;

import picocli.CommandLine;

@Slf4j
@OpenAPIDefinition(info = @Info(title = "Swagger Server", version = "1.0.0", description = "This is a sample server SessionManager server." +
    "For this sample, you can use the api key `special-key` to test the authorization filters."))
public final class RestEasyApplication {

  /**
   * The private constructor stops instances from being created, since the class only hosts main
   * and the nested root command.
   */
  private RestEasyApplication() {}

  @CommandLine.Command(subcommands = {
      RunBrokerCommand.class,
      RegisterAuthorizationServerCliCommand.class,
      RegisterAuthorizationServerPubKeyCliCommand.class,
      RenewConnectSessionKeysCliCommand.class,
      ListAuthorizationServersCliCommand.class,
      UnregisterAuthorizationServerCliCommand.class,
      RenewAuthServerApiKeysCliCommand.class,
      GenerateSoftwareStatementCliCommand.class,
      DescribeSoftwareStatementsCliCommand.class,
      DeactivateSoftwareStatementCliCommand.class,
      RegisterApiClientCliCommand.class,
      DescribeApiClientsCliCommand.class,
      UnregisterApiClientCliCommand.class,
      DescribeAgentClientsCliCommand.class,
      UnregisterAgentClientCliCommand.class,
      DescribeServerDnsMappingsCliCommand.class,
      RegisterServerDnsMappingsCliCommand.class,
      VersionCliCommand.class,
  })
  public static class AllCommands { }

  public static void main(String[] args) throws Exception {
    CommandLine cmd = new CommandLine(new AllCommands());
    // An empty name keeps a program-name prefix out of the generated usage text.
    cmd.setCommandName("");
    // Removing both synopsis sections leaves the help output with only the remaining sections,
    // such as the subcommand list.
    cmd.getHelpSectionMap().remove("synopsis");
    cmd.getHelpSectionMap().remove("synopsisHeading");

    // execute returns the subcommand's Integer result, or picocli's own nonzero code when parsing
    // fails, for example when a required option is missing.
    int exitCode = cmd.execute(args);
    System.exit(exitCode);
  }
}
