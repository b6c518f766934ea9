/*
 * Prints software statements as a JSON array. Each statement becomes a three-entry map holding its
 * string form from the manager, its UTC issue time and its active flag. Statements appear in the
 * order that getSoftwareStatements returns them.
 */
package main.commands;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;

import dcv.sm.oauth2.SoftwareStatementManager;
import dcv.sm.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;

@CommandLine.Command(name = "describe-software-statements", description = "Describe software statements.")
@Slf4j
public class DescribeSoftwareStatementsCliCommand extends BaseCliCommand {

  @Override
  public Integer callCommand() {
    // Pinned to UTC so that issue times print the same on any host, with the zone part rendered as
    // +0000.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    final Injector injector = getInjector();
    final SoftwareStatementManager softwareStatementManager = injector.getInstance(SoftwareStatementManager.class);
    // The issue time is turned into a Date through its epoch milliseconds because SimpleDateFormat
    // formats Date values. String concatenation turns the active flag into text, so every map
    // value is a String.
    final List<Map<String, String>> softwareStatements = softwareStatementManager.getSoftwareStatements().stream()
        .map(softwareStatement -> ImmutableMap.of(
            "software-statement", softwareStatementManager.toString(softwareStatement),
            "issued-at", sdf.format(new Date(softwareStatement.getIssuedAt().toEpochMilli())),
            "is-active", "" + softwareStatement.isActive()
        ))
        .collect(Collectors.toList());

    printlnOut("Software Statements");
    printlnOut(JsonUtils.toJsonString(softwareStatements));

    return 0;
  }

}
