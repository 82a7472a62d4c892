/*
 * Runs the application's startup sequence as a Spring SmartLifecycle bean, created only after the
 * "permissionCheckerHolder" bean. It publishes the API services to a static holder and to Jython
 * bindings, logs the script sandbox mode and checks whether the stored "xl-release" data version
 * has pending upgrades. Unless an upgrade is rejected, it then initializes the databases,
 * repository components, upgrade files, the OSGi runtime, event listeners and datacenter
 * monitoring, in that order. start() sets the running flag only after startServices() returns, and
 * stop() cancels the datacenter state check and stops the service manager.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.UpgradeRejectedException;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.config.TypedWebhookFeatureToggleCondition;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.events.EventListenerRegister;
import com.torrotro.xlrelease.initialize.TutorialsFolderInitializer;
import com.torrotro.xlrelease.osgi.OsgiRuntimeLifecycleManager;
import com.torrotro.xlrelease.script.bindings.SecurityApiBinding;
import com.torrotro.xlrelease.script.security.ScriptSandboxRuntime;
import com.torrotro.xlrelease.upgrade.liquibase.BeforeLiquibaseUpgrade;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Bootstraps all services once beans get created.
 */
@Component
@DependsOn({"permissionCheckerHolder"})
public class ServiceStarter implements SmartLifecycle {
    /**
     * Use very low phase, so that it is started first.
     */
    public static final int LIFECYCLE_PHASE = -1;

    // Set by start() only after startServices() returns normally, and cleared by stop();
    // startServices() checks it so a second start only logs an error.
    private boolean running = false;

    private final Upgrader upgrader;
    private final RepositoryInitializer repositoryInitializer;
    private final XlrServiceManager serviceManager;
    private final XlrConfig xlrConfig;
    private final MissingTypesChecker missingTypesChecker;
    private XLReleaseDbInitializer xlrMigrationsDbInitializer;
    private XLReleaseDbInitializer xlrRepositoryDbInitializer;
    private XLReleaseDbInitializer reportingDbInitializer;
    private EventListenerRegister eventListenerRegister;
    private BeforeLiquibaseUpgrade beforeLiquibaseUpgrade;
    // Filled by setApiServices() after construction rather than by the constructor, and read first
    // thing by startServices().
    private List<? extends ApiService> apiServices;
    private SecurityApiBinding securityApiBinding;
    private DatacenterService datacenterService;
    private final OsgiRuntimeLifecycleManager osgiRuntimeLifecycleManager;
    private final TutorialsFolderInitializer tutorialsFolderInitializer;

    // Three initializers share the XLReleaseDbInitializer type, so each one is chosen by its bean
    // name qualifier; the order they run in is set in startServices(), not here.
    @Autowired
    public ServiceStarter(Upgrader upgrader, RepositoryInitializer repositoryInitializer, XlrServiceManager serviceManager, XlrConfig xlrConfig, MissingTypesChecker missingTypesChecker
        , BeforeLiquibaseUpgrade beforeLiquibaseUpgrade
        , @Qualifier("xlrMigrationsDbInitializer") XLReleaseDbInitializer xlrMigrationsDbInitializer
        , @Qualifier("xlrRepositoryDbInitializer") XLReleaseDbInitializer xlrRepositoryDbInitializer
        , @Qualifier("reportingDbInitializer") XLReleaseDbInitializer reportingDbInitializer
        , EventListenerRegister eventListenerRegister
        , SecurityApiBinding securityApiBinding
        , DatacenterService datacenterService
        , OsgiRuntimeLifecycleManager osgiRuntimeLifecycleManager
        , TutorialsFolderInitializer tutorialsFolderInitializer
    ) {
        this.upgrader = upgrader;
        this.repositoryInitializer = repositoryInitializer;
        this.serviceManager = serviceManager;
        this.xlrConfig = xlrConfig;
        this.missingTypesChecker = missingTypesChecker;
        this.beforeLiquibaseUpgrade = beforeLiquibaseUpgrade;
        this.xlrMigrationsDbInitializer = xlrMigrationsDbInitializer;
        this.xlrRepositoryDbInitializer = xlrRepositoryDbInitializer;
        this.reportingDbInitializer = reportingDbInitializer;
        this.eventListenerRegister = eventListenerRegister;
        this.securityApiBinding = securityApiBinding;
        this.datacenterService = datacenterService;
        this.osgiRuntimeLifecycleManager = osgiRuntimeLifecycleManager;
        this.tutorialsFolderInitializer = tutorialsFolderInitializer;
    }

    /** Hook method from Spring to set service instances (auto-wired) */
    @Autowired
    public void setApiServices(List<? extends ApiService> apiServices) {
        this.apiServices = apiServices;
    }

    // The upgrade check runs before any database work, so a rejected upgrade sets shutdown and
    // skips every later step. The method still returns normally in that case.
    public void startServices() {
        if (!running) {

            boolean shutdown = false;

            // Init service singletons
            XLReleaseServiceHolder.init(apiServices);
            // Bindings and the service holder are set up before any database or upgrade step, so
            // both are already in place if a later step fails.
            initEndpointsJythonBindings(apiServices);
            logScriptSecurityOptions();

            // check if new nuggets have arrived and run repo upgrade only when necessary
            Version xlrDataVersion;
            // Any RuntimeException while reading the version is treated as no stored version. A
            // null version skips the pending-upgrade check and later triggers tutorials
            // initialization.
            try {
                xlrDataVersion = upgrader.getComponentVersion("xl-release");
            } catch (RuntimeException ex) {
                xlrDataVersion = null;
            }
            if (xlrDataVersion != null) {
                // findUpgrades() is keyed by component name, and only the "xl-release" entry is
                // considered here.
                List<Upgrade> allUpgrades = upgrader.findUpgrades().get("xl-release");
                List<Upgrade> upgrades = UpgraderHelper.filterApplicable(allUpgrades, xlrDataVersion);  // get only upgrades that may be applied
                allUpgrades.clear(); // release any internal references

                if (!upgrades.isEmpty()) {
                    // In verify mode any pending upgrade aborts startup with a RuntimeException,
                    // which start() logs and rethrows.
                    if (xlrConfig.isVerifyUpgraderMode()) {
                        throw new RuntimeException("Upgrade verification failed, run upgrader in apply mode.");
                    }

                    try {
                        upgrader.askForUpgrade();
                    } catch (UpgradeRejectedException e) {
                        // upgrade rejected: skip starting the services
                        shutdown = true;
                    }
                }
            }

            if (!shutdown) {
                // Runs before the three database initializers below.
                beforeLiquibaseUpgrade.init();

                logger.info("Initializing databases.");
                // Initialization order is migrations, then repository, then reporting.
                xlrMigrationsDbInitializer.run();
                xlrRepositoryDbInitializer.run();
                reportingDbInitializer.run();

                repositoryInitializer.initializeComponents();
                // A new repository (no data version stored before) gets the samples and tutorials.
                if (xlrDataVersion == null) {
                    tutorialsFolderInitializer.initialize();
                }

                // Upgrade files run after the databases and repository components exist, and after
                // tutorials are created for a new repository.
                runUpgradeFiles();

                // The OSGi runtime starts only after every upgrade has been applied or verified.
                osgiRuntimeLifecycleManager.start();

                missingTypesChecker.cleanup();
                // Missing webhook event types are disabled only when the typed-webhook toggle
                // condition matches; cleanup() runs either way.
                if (new TypedWebhookFeatureToggleCondition().matches()) {
                    missingTypesChecker.disableMissingWebhookEventTypes();
                }

                eventListenerRegister.registerEventListeners();

                datacenterService.registerDatacenter();
                datacenterService.monitorDatacenterTargetState();
            }

        } else {
            logger.error("ServiceStarter is already running. Please check configuration and report a bug.");
        }
    }

    // Passes the verify flag to autoUpgrade(). In verify mode a rejection is logged and turned
    // into a RuntimeException with a fixed message, and otherwise it is rethrown unchanged.
    // Throwing it without a throws clause means UpgradeRejectedException is unchecked.
    private void runUpgradeFiles() {
        boolean isVerifyMode = xlrConfig.isVerifyUpgraderMode();

        try {
            upgrader.autoUpgrade(isVerifyMode);
        } catch (UpgradeRejectedException exception) {
            if (isVerifyMode) { // in verification mode throws exception
                logger.error("Upgrade files verification failed: ", exception);
                throw new RuntimeException("Upgrade verification failed, run upgrader in apply mode.");
            } else {
                throw exception;
            }
        }
    }

    /**
     * Init Jython bindings to API services, by directly registering them to {@link JythonBindingsHolder}.
     */
    private void initEndpointsJythonBindings(final List<? extends ApiService> apiServices) {
        // The security binding goes in first and each service then goes in under serviceName(). A
        // service whose name equals SecurityApiBinding.NAME or another service's name overwrites
        // the earlier entry.
        final Map<String, Object> bindings = new HashMap<>();
        bindings.put(SecurityApiBinding.NAME, securityApiBinding);
        apiServices.forEach(apiService -> bindings.put(apiService.serviceName(), apiService));

        // The holder receives a read-only view, so later changes to the bindings cannot be made
        // through it.
        JythonBindingsHolder.setBindings(Collections.unmodifiableMap(bindings));
    }

    private void logScriptSecurityOptions() {
        // feature() is the major version, for example 17 for a 17.0.x runtime.
        int jvmVersion = Runtime.version().feature();
        final boolean smAvailable = ScriptSandboxRuntime.isSecurityManagerAvailable();
        final boolean smActive = ScriptSandboxRuntime.isSandboxActive();
        final boolean scriptSandboxEnabled = xlrConfig.isScriptSandboxEnabled();
        String mode;
        // Enforced only when the sandbox is active and the config flag is on. For example, an
        // active SecurityManager with sandbox.enabled=false is not enforced and, being available,
        // falls to the last branch.
        if (smActive && scriptSandboxEnabled) {
            mode = "enforced (SecurityManager)";
        } else if (!smAvailable) {
            mode = "disabled (JVM version=" + jvmVersion + ", Security Manager not used)";
        } else {
            mode = "disabled (SecurityManager not installed or sandbox flag off)";
        }
        logger.info("Script sandbox: JVM version={}, SM available={}, SM active={}, sandbox.enabled={}, effective mode={}.",
                jvmVersion, smAvailable, smActive, scriptSandboxEnabled, mode);
    }

    private static final Logger logger = LoggerFactory.getLogger(ServiceStarter.class);

    /* =============================================================
     * SmartLifecycle implementation
     */

    public void start() {
        // If startServices() throws, running stays false and the exception is logged and rethrown
        // so the context sees the failure.
        try {
            startServices();
            running = true;
        } catch (Exception e) {
            logger.error("Failed to start services", e);
            throw e;
        }
    }

    // Cancels the datacenter state check before stopping the services.
    public void stop() {
        datacenterService.cancelStateCheck();
        serviceManager.stop();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    // Spring starts lower phases first and stops them last, so phase -1 comes before beans in the
    // default phase 0 and stops after them.
    public int getPhase() {
        return LIFECYCLE_PHASE;
    }
}
