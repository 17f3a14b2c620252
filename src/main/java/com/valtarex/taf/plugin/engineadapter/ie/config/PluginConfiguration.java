/*
 * Registers the adapter's handlers, actions, services and installer configuration as named Spring
 * beans. Each method only constructs an object; wiring between them happens through Spring, not
 * here.
 */
package com.valtarex.taf.plugin.engineadapter.ie.config;

import com.valtarex.taf.commons.monitoring.AdapterPluginStartup;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.DatapointCollectorCommand;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.DeleteDeviceAction;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.EngineHandler;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.EngineMonitorAction;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.EngineWorkHandler;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.HandlerHelper;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.IEDataPointAddedHandler;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.IEEventAddedHandler;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.IEStartupHandler;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.IETextDataPointAddedHandler;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.InstallerRegistrationHandler;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.RegisterEngineAction;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.UnregisterEngineAction;
import com.valtarex.taf.plugin.engineadapter.ie.service.DatapointService;
import com.valtarex.taf.plugin.engineadapter.ie.service.TsdDatapointService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration {

	/**
	 * The explicit name replaces the default derived from the method name, so lookups by name must
	 * use this string.
	 */
	@Bean(name = "ieHandlerHelper")
	public HandlerHelper getHandlerHelper() {
		return new HandlerHelper();
	}

	@Bean(name = "engineWorkHandler")
	public EngineWorkHandler getEngineWorkHandler() {
		return new EngineWorkHandler();
	}

	@Bean(name = "engineHandler")
	public EngineHandler getEngineHandler() {
		return new EngineHandler();
	}

	@Bean(name = "registerEngineAction")
	public RegisterEngineAction getRegisterEngineAction() {
		return new RegisterEngineAction();
	}

	@Bean(name = "unregisterEngineAction")
	public UnregisterEngineAction getUnregisterEngineAction() {
		return new UnregisterEngineAction();
	}

	@Bean(name = "ieDataPointAddedHandler")
	public IEDataPointAddedHandler getIEDataPointAddedHandler() {
		return new IEDataPointAddedHandler();
	}

	@Bean(name = "ieTextDataPointAddedHandler")
	public IETextDataPointAddedHandler getIETextDataPointAddedHandler() {
		return new IETextDataPointAddedHandler();
	}

	@Bean(name = "ieEventAddedHandler")
	public IEEventAddedHandler getIEEventAddedHandler() {
		return new IEEventAddedHandler();
	}

	@Bean(name = "ieDefaultRegistrationHandler")
	public InstallerRegistrationHandler getIEDefaultRegistrationHandler() {
		return new InstallerRegistrationHandler();
	}

	@Bean (name = "ieInstallerConfiguration")
	public InstallerConfiguration getInstallerConfiguration() {
		return new InstallerConfiguration();
	}

	@Bean(name = "engineMonitorAction")
	public EngineMonitorAction getEngineMonitorAction() {
		return new EngineMonitorAction();
	}

	@Bean(name = "deleteDeviceAction")
	public DeleteDeviceAction getDeleteDeviceAction() {
		return new DeleteDeviceAction();
	}

	/**
	 * The bean is exposed under the AdapterPluginStartup type, so injection by type sees the
	 * interface rather than IEStartupHandler; the string argument is passed unchanged to its
	 * constructor.
	 */
	@Bean(name = "adapterPluginStartupHandler")
	public AdapterPluginStartup getAdapterPluginStartup(){
		return new IEStartupHandler("intelligentEngine");
	}

	@Bean(name = "datapointCollectorCommand")
	public DatapointCollectorCommand getDatapointCollectorCommand() {
		return new DatapointCollectorCommand();
	}

	@Bean(name = "datapointService")
	public DatapointService getDatapointService() {
		return new DatapointService();
	}

	/**
	 * DatapointService and TsdDatapointService are registered as two separate beans with distinct
	 * names.
	 */
	@Bean(name = "tsdDatapointService")
	public TsdDatapointService getTsdDatapointService() {
		return new TsdDatapointService();
	}
}
