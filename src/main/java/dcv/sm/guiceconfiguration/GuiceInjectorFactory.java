package dcv.sm.guiceconfiguration;

import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Injector;

import main.commands.ConfigurationProperties;

/**
 * Creates a Guice injector using Guice modules.
 */
public final class GuiceInjectorFactory
{
	
	private static Injector injector;
	private static Injector cliInjector;

	private GuiceInjectorFactory()
	{
	}

	/**
	 * Builds a server injector.
	 * 
	 * @param props configuration properties to build ignite instance.
	 */
	public synchronized static void buildInjector(ConfigurationProperties props)
	{
		boolean clientMode = false;
		if (injector == null)
		{
			injector = buildInjector(clientMode, props);
		}
	}

	/**
	 * Builds a client injector for CLI requests.
	 * 
	 * @param props configuration properties to build ignite instance.
	 */
	public synchronized static void buildCliInjector(ConfigurationProperties props)
	{
		boolean clientMode = true;
		if (cliInjector == null)
		{
			cliInjector = buildInjector(clientMode, props);
		}
	}

	public synchronized static Injector getInjector()
	{
		Preconditions.checkState(injector != null, "injector not built.");
		return injector;
	}
	
	public synchronized static Injector getCliInjector()
	{
		Preconditions.checkState(cliInjector != null, "cliInjector not built.");
		return cliInjector;
	}

	private synchronized static Injector buildInjector(boolean clientMode, ConfigurationProperties props)
	{
		return Guice.createInjector
				(
						new SessionManagerIgniteModule(clientMode, props), 
						new SessionManagerBrokerModule(), 
						new SessionManagerDaoModule()
				);
	}
}
