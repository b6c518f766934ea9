/*
 * Removes stale agent sessions: each sweep asks the injected AgentManager for every session and
 * deregisters the agent of any session that is no longer open, logging the start, each removal and
 * completion.
 */
package dcv.sm.sweeper;

import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentManager;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AgentSessionSweeper implements Sweeper
{
    private final AgentManager mAgentManager;

    @Inject
    public AgentSessionSweeper(AgentManager agentManager)
    {
        // Rejects a null manager at construction with IllegalArgumentException, so sweep never
        // meets a null field.
        Preconditions.checkArgument(agentManager != null, "agentManager is null.");

        mAgentManager = agentManager;
    }

    @Override
    public void sweep()
    {
        log.info("Starting to sweep.");

        mAgentManager.getAllAgentSessions().forEach(
                agentSession -> {
                    if (!agentSession.isOpen()) {
                        log.info("Sweeping stale agent session for {}.",
                                agentSession.getAgentId());
                        // Removal is by agent id, not by session object.
                        mAgentManager.deregisterAgent(agentSession.getAgentId());
                    }
                });

        log.info("Sweep completed.");
    }
}
