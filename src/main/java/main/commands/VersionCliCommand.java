/*
 * Prints a banner with the broker version and build number and returns 0. It implements Callable
 * directly and never uses an injector. Its data come from a BrokerConfiguration built from a new
 * IgniteSpringBean and BrokerConfiguration's package.
 */
package main.commands;

import dcv.sm.BrokerConfiguration;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.IgniteSpringBean;

import picocli.CommandLine.Command;

@Command(name = "version",
        description = "Prints the broker version.")
@Slf4j
public class VersionCliCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        System.out.println(getDescription());
        return 0;
    }

    /**
     * Built once for each command instance, when the object is constructed.
     */
    private BrokerConfiguration brokerConf = new BrokerConfiguration(new IgniteSpringBean(),
            BrokerConfiguration.class.getPackage());

    private String getDescription() {
        // The text block starts with an empty line; the first %s takes the version, the second the
        // build number.
        return """

                Example DCV Session Manager %s (build %s)

                (C) 2021, Example Software Ltd. or its affiliates. All rights reserved.
                """.formatted(brokerConf.getBrokerVersion(), brokerConf.getBrokerBuildNumber());
    }
}
