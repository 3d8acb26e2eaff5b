/*
 * Reads the command-line arguments with Apache Commons CLI, picks one main action (validate,
 * transform, restart, rollback, list source or destination objects, or store passwords) and runs
 * it against a Spring context built from bdt-cli.xml. Each action builds its own context, pulls
 * the config and service beans from it, and loads the policy either from a JSON file or, with
 * -central, by name from the server through MasterMindClient. The -c path is published as a system
 * property and -e password storage runs before the main action is dispatched. Each action method
 * ends by closing its context and exiting the JVM with the shared static exit status.
 */
package com.pelvofen.bdt.cli;

import com.pelvofen.bdt.centralconfig.MasterMindClient;
import com.pelvofen.bdt.config.ConfigService;
import com.pelvofen.bdt.config.ConfigValidator;
import com.pelvofen.bdt.config.PolicyService;
import com.pelvofen.bdt.dto.config.AbstractCryptoInfo;
import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.config.DataProtectionPasswordConfig;
import com.pelvofen.bdt.dto.config.DataProtectionSslConfig;
import com.pelvofen.bdt.dto.config.JceConfig;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.dto.policy.data.JdbcDataInfo;
import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.exception.ValidationException;
import com.pelvofen.bdt.transform.TransformationService;
import com.pelvofen.bdt.util.Messages;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.PolicyUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.validator.PolicyValidator;
import com.pelvofen.bdt.validator.ValidatorResult;

import java.io.Console;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.Assert;

/**
 * Used once per process: main builds it with the raw arguments and calls parse, which dispatches
 * to a single private action method that ends the JVM.
 */
public class BDTCli {

    private String[] args;
    /**
     * Built by the field initializer when the object is created, so parse and help always see the
     * full option set without the constructor doing anything beyond storing the arguments.
     */
    private Options options = createOptions();

    private static final Logger logger = LoggerFactory.getLogger(BDTCli.class);

    private TransformationService transformationService;
    /**
     * Set from the freshly built context in each action method and read by later calls in that
     * method, such as getCentralConfig; it holds no value before an action runs.
     */
    private ConfigInfo config;
    /**
     * Shared by every action method and read only by their finally blocks, which pass it to
     * System.exit; it stays 0 unless a step sets it to 1 on failure or a validation error.
     */
    private static int exitStatus = 0;

    public static void main(String... args) throws Exception {

        logger.info("CipherTrust BDT");
        final BDTCli main = new BDTCli(args);
        main.parse();
    }

    public BDTCli(String... args) {
        this.args = args;
    }

    /**
     * Builds two mutually exclusive groups: the policy source (-p or -central) and the main action
     * (-h, -v, -t, -r, -rb, -ls, -ld). The remaining flags are plain options that may be combined
     * with either group.
     */
    private Options createOptions() {

        Options options = new Options();
        // Holding -p and -central in one group means giving both makes the parser throw a
        // ParseException, so a policy never comes from a file and the server at once.
        OptionGroup policyGroup = new OptionGroup();

        // -c (--configfile)
        Option config = Option.builder(CliOption.c.name()).required(false).longOpt("configfile")
                .desc("config file path").hasArg().argName("configfilepath").build();

        // -p (--policyfile)
        Option policy = Option.builder(CliOption.p.name()).required(false).longOpt("policyfile")
                .desc("policy file path").hasArg().argName("policyfilepath").build();

        // -central (--centralPolicy)
        Option centralProfile = Option.builder(CliOption.central.name()).required(false).longOpt("centralPolicy")
                .desc("policy name from server").hasArg().argName("centralPolicyName").build();

        // -sv (--skipvalidation)
        Option skipValidation = Option.builder(CliOption.sv.name()).required(false).longOpt("skipvalidation")
                .desc("skip validation").build();

        // -e (--encryptPassword)
        Option encryptPassword = Option.builder(CliOption.e.name()).required(false).longOpt("encryptPassword")
                .desc("Add encrypted pin and password in bdt.config").build();

        // -table (--table)
        Option table = Option.builder(CliOption.table.name()).required(false).longOpt("table")
                .desc("list column for this table").hasArg().argName("tableName").build();
        // -f (--populatePropertyFile)
        Option populatepropfile = Option.builder(CliOption.f.name()).required(false).longOpt("populatePropertyFile")
                .desc("populate property file").build();

        // The -p and -central options are added only through this group, which is how Options
        // registers them and enforces that only one is used.
        policyGroup.addOption(policy);
        policyGroup.addOption(centralProfile);

        // Options.addOptionGroup clears the required flag of each member, so the required(true) on
        // the main options below has no effect; the group itself is not marked required, so a run
        // with none of them falls through to help in parse.
        options.addOption(config);
        options.addOptionGroup(policyGroup);
        options.addOption(skipValidation);
        options.addOption(encryptPassword);
        options.addOption(populatepropfile);
        options.addOption(table);

        // -h (--help)
        Option help = Option.builder(CliOption.h.name()).required(true).longOpt("help").desc("show help").build();

        // -v (--validate)
        Option validate = Option.builder(CliOption.v.name()).required(true).longOpt("validate").desc("validate file")
                .build();

        // -t (--transform)
        Option transform = Option.builder(CliOption.t.name()).required(true).longOpt("transform").optionalArg(true)
                .argName("transformation Id").numberOfArgs(1).desc("run transformation").build();

        // -r (--restart)
        Option restart = Option.builder(CliOption.r.name()).required(true).longOpt("restart").optionalArg(true)
                .argName("transformation Id").numberOfArgs(1).desc("restart transformation").build();

        // -rb (--rollback)
        Option rollback = Option.builder(CliOption.rb.name()).required(true).longOpt("rollback").optionalArg(true)
                .argName("transformation Id").numberOfArgs(1).desc("rollback failed in-place transformation").build();

        // list option
        Option listSourceObjects = Option.builder(CliOption.ls.name()).hasArg().argName("type").required(true)
                .longOpt("listSource").desc("list data source objects. Object types [tables, columns]").build();

        // Like -ls, -ld takes one mandatory argument naming the object type, which the listing
        // method matches against its switch labels.
        Option listDestinationObjects = Option.builder(CliOption.ld.name()).hasArg().argName("type").required(true)
                .longOpt("listDestination")
                .desc("list data destination objects. Object types [tables, columns]").build();

        // Only one of these may appear per run; the parser rejects a second one, and parse checks
        // them in the order -t, -r, -rb, -v, -e, -ls, -ld.
        OptionGroup mainOptions = new OptionGroup();
        mainOptions.addOption(help);
        mainOptions.addOption(validate);
        mainOptions.addOption(transform);
        mainOptions.addOption(restart);
        mainOptions.addOption(rollback);
        mainOptions.addOption(listSourceObjects);
        mainOptions.addOption(listDestinationObjects);

        options.addOptionGroup(mainOptions);

        return options;
    }

    /**
     * Steps run in a fixed order: record -c as a system property, resolve the policy file or
     * central name, store passwords for -e, stop for -f, then dispatch the main action. Most
     * action methods end with System.exit, so at most one action runs per call.
     */
    public void parse() {

        logger.debug("Start parsing input command...");

        CommandLineParser parser = new DefaultParser();
        try {
            // Any unknown option, missing argument or two options from the same group raise a
            // ParseException, handled at the bottom by printing the error and help.
            CommandLine cmd = parser.parse(options, args);

            // registration option
            if (cmd.hasOption(CliOption.rg.name())) {
                String regToken = cmd.getOptionValue(CliOption.rg.name());
                String hostIP = cmd.getOptionValue(CliOption.ip.name());
                if (StringUtils.isEmpty(hostIP)) {
                    logger.error("Specify CipherTrust Manager IP");
                    help();
                } else if (!StringUtil.validateIPAddress(hostIP)) {
                    logger.error("Invalid CipherTrust Manager IP");
                } else {
                    registerAndTransform(regToken, hostIP);
                }
                return;
            }

            // configuration file
            String configfile = null;
            // The -c path is published as the config.file system property before any Spring
            // context is built, so anything read while the context loads sees it; it is also kept
            // locally for addpassword and the listing methods.
            if (cmd.hasOption(CliOption.c.name())) {
                configfile = cmd.getOptionValue(CliOption.c.name());
                //Set config file path property
                System.setProperty("config.file", configfile);
            }

            // policy file
            String policyfile = null;
            if (cmd.hasOption(CliOption.p.name())) {
                policyfile = cmd.getOptionValue(CliOption.p.name());
            }

            boolean centralConfigMode = false;

            // With -central the same variable carries a policy name rather than a file path, and
            // centralConfigMode tells the later steps to fetch it from the server instead of
            // parsing JSON.
            if (cmd.hasOption(CliOption.central.name())) {
                policyfile = cmd.getOptionValue(CliOption.central.name());
                centralConfigMode = true;
            }
            // encrypt password option
            if (cmd.hasOption(CliOption.e.name())) {
                // addpassword finishes with System.exit in its finally block, so when -e is given
                // the run ends there and no main action below is reached.
                addpassword(configfile, policyfile);
            }
            // Stops the process with status 0 right away, before any main action is dispatched.
            if (cmd.hasOption(CliOption.f.name())) {
                exitStatus = 0;
                System.exit(exitStatus);
            }

            // transform option
            if (cmd.hasOption(CliOption.t.name())) {

                boolean skipValidation = false;
                if (cmd.hasOption(CliOption.sv.name())) {
                    skipValidation = true;
                }

                // The transformation id is optional for -t, -r and -rb; when only the flag is
                // given, getOptionValue yields null and transform keeps the id from the policy.
                String transformationId = cmd.getOptionValue(CliOption.t.name());
                transform(policyfile, skipValidation, false, transformationId, centralConfigMode, false);

            } else if (cmd.hasOption(CliOption.r.name())) {

                boolean skipValidation = false;
                if (cmd.hasOption(CliOption.sv.name())) {
                    skipValidation = true;
                }

                String transformationId = cmd.getOptionValue(CliOption.r.name());
                // The three transform-style branches differ only in the flags passed: restart is
                // true only for -r, rollback is true only for -rb, and all of them honour -sv.
                transform(policyfile, skipValidation, true, transformationId, centralConfigMode, false);

            } else if (cmd.hasOption(CliOption.rb.name())) {

                boolean skipValidation = false;
                if (cmd.hasOption(CliOption.sv.name())) {
                    skipValidation = true;
                }

                String transformationId = cmd.getOptionValue(CliOption.rb.name());
                transform(policyfile, skipValidation, false, transformationId, centralConfigMode, true);

            }

            // validate option
            else if (cmd.hasOption(CliOption.v.name())) {

                // Validation runs with whatever policy source was resolved above; a missing policy
                // file is allowed and only config validation is reported.
                validate(policyfile, centralConfigMode);

            } else if (cmd.hasOption(CliOption.e.name())) {
                // not to invoke help when encrypt password option is used.
            } else if (cmd.hasOption(CliOption.ls.name())) {
                // The db value is read and forwarded, but the listing methods do not use it; the
                // table name matters only for the columns object type.
                String objectType = cmd.getOptionValue(CliOption.ls.name());
                String db = cmd.getOptionValue(CliOption.db.name());
                String tablename = cmd.getOptionValue(CliOption.table.name());
                listSource(objectType, configfile, policyfile, db, tablename, centralConfigMode);
            } else if (cmd.hasOption(CliOption.ld.name())) {
                String objectType = cmd.getOptionValue(CliOption.ld.name());
                String db = cmd.getOptionValue(CliOption.db.name());
                String tablename = cmd.getOptionValue(CliOption.table.name());
                listDestination(objectType, configfile, policyfile, db, tablename, centralConfigMode);
            } else {
                // Reached when no main option is present, for example when only -c or -sv was
                // given.
                help();
            }

        } catch (ParseException e) {
            // The message goes to the error log for the user and the full stack trace only to
            // debug, then help is printed and the process exits with status 1.
            logger.error(e.getMessage());
            logger.debug(e.getMessage(), e);
            help();
            System.exit(1);
        }

    }

    /**
     * Loads the policy, registers its data source with the transformation service under the policy
     * id, and prints either the source table names or the columns of one table. The finally block
     * always exits the JVM, even after an early return from a catch.
     */
    private void listSource(String objectType, String configfile, String policyfile, String db, String tablename,
            boolean centralConfigMode) {

        AbstractApplicationContext context = null;
        try {

            // Spring's Assert.notNull throws IllegalArgumentException, which the first catch turns
            // into an error line, help output and exit status 1.
            Assert.notNull(policyfile, "Policy filename is empty");
            Assert.notNull(objectType, "Invalid value for -ls option. Valid vaues: [tables, coumns]");

            // Initialize context
            context = initializeContext();

            // Beans are looked up by name, so bdt-cli.xml must define beans called config and
            // transformationService of these types.
            config = context.getBean("config", ConfigInfo.class);
            transformationService = context.getBean("transformationService", TransformationService.class);

            // Read json to policy object, or fetch the named policy from the server;
            PolicyInfo<AbstractDataInfo> policy = centralConfigMode ? getCentralConfig(policyfile, config)
                    : PolicyUtil.fromJsonFile(policyfile);

            // Save data source
            transformationService.saveDataSource(policy.getId(), policy.getDataSource(), centralConfigMode);

            // The "databses" label falls through to "tables", so either value prints the table
            // list; any other string, such as "column", reaches the default branch and exits with
            // 1.
            switch (objectType) {
            case "databses":
            case "tables": {
                List<String> tables = transformationService.getSourceTableNames(policy.getId());
                System.out.println("Table list: ");
                System.out.println("------------------------------------------------------------");
                MiscUtil.printList(tables);
                System.out.println("------------------------------------------------------------");
                break;
            }
            case "columns": {

                // Without -table there is nothing to look up, so the method logs, sets exit status
                // 1 and prints help instead of querying columns.
                if (MiscUtil.isEmpty(tablename)) {
                    logger.error("Empty tablename specified.");
                    exitStatus = 1;
                    help();
                    break;
                }

                List<String> columns = transformationService.getSourceColumns(policy.getId(), tablename);
                System.out.println("Column list: ");
                System.out.println("------------------------------------------------------------");
                MiscUtil.printList(columns);
                System.out.println("------------------------------------------------------------");
                break;
            }
            default:
                logger.error("Invalid value for -ls option. Valid vaues: [tables, coumns]");
                exitStatus = 1;
                help();
                break;
            }

        } catch (IllegalArgumentException e) {
            // The exit status is set after help, but because System.exit runs in finally the order
            // does not change the outcome of 1.
            logger.error(e.getMessage());
            help();
            exitStatus = 1;
            return;
        } catch (Exception e) {
            // Failures while reading the policy, reaching the server or querying the data source
            // all end here, with the stack trace logged and exit status 1.
            logger.error("Error occured. ", e);
            exitStatus = 1;
            return;
        } finally {

            // Closing the context before exiting releases the beans it created; the exit always
            // happens here, so control never returns to parse.
            closeContext(context);
            System.exit(exitStatus);
        }

    }

    /**
     * Mirrors listSource for the policy's data destination: it stores the destination under the
     * policy id, then lists the destination's tables or one table's columns, and always exits in
     * finally.
     */
    private void listDestination(String objectType, String configfile, String policyfile, String db, String tablename,
            boolean centralConfigMode) {

        AbstractApplicationContext context = null;
        try {

            Assert.notNull(policyfile, "Policy filename is empty");
            Assert.notNull(objectType, "Invalid value for -ld option. Valid vaues: [tables, coumns]");

            // Initialize context
            context = initializeContext();

            config = context.getBean("config", ConfigInfo.class);
            transformationService = context.getBean("transformationService", TransformationService.class);

            // Read json to policy object, or fetch the named policy from the server;
            PolicyInfo<AbstractDataInfo> policy = centralConfigMode ? getCentralConfig(policyfile, config)
                    : PolicyUtil.fromJsonFile(policyfile);

            // Save data destination
            transformationService.saveDataDestination(policy.getId(), policy.getDataDestination(), centralConfigMode);

            // Same object types as -ls: "databses" and "tables" list tables, "columns" needs
            // -table, and any other value logs an error, prints help and exits with 1.
            switch (objectType) {
            case "databses":
            case "tables": {
                List<String> tables = transformationService.getDestinationTableNames(policy.getId());
                System.out.println("Table list: ");
                System.out.println("------------------------------------------------------------");
                MiscUtil.printList(tables);
                System.out.println("------------------------------------------------------------");
                break;
            }
            case "columns": {
                if (MiscUtil.isEmpty(tablename)) {
                    logger.error("Empty tablename specified.");
                    exitStatus = 1;
                    help();
                    break;
                }
                List<String> columns = transformationService.getDestinationColumns(policy.getId(), tablename);
                System.out.println("Column list: ");
                System.out.println("------------------------------------------------------------");
                MiscUtil.printList(columns);
                System.out.println("------------------------------------------------------------");
                break;
            }
            default:
                logger.error("Invalid value for -ld option. Valid vaues: [tables, coumns]");
                exitStatus = 1;
                help();
                break;
            }

        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
            exitStatus = 1;
            help();
            return;
        } catch (Exception e) {
            logger.error("Error occured. ", e);
            exitStatus = 1;
            return;
        } finally {
            closeContext(context);
            System.exit(exitStatus);
        }

    }

    /**
     * Prints usage for all registered options under the command name bdt; the true argument makes
     * the formatter also print an automatic usage line.
     */
    private void help() {
        // This prints out some help
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("bdt", options, true);
    }

    /**
     * Prompts on the console for the secrets a config file and a policy file need, then hands them
     * to ConfigService and PolicyService together with the target path. Which prompts appear
     * depends on the crypto and data-protection types in the config and on the data source and
     * destination types in the policy.
     */
    private void addpassword(String configfile, String policyfile) {
        String DATAPROTECTION = "DATAPROTECTION";
        String VTS = "VTS";
        String NAE = "NAE";

        // With no -c, the default path ../conf/bdt.config is used only on a "y" answer; any other
        // answer skips the config passwords but still handles a policy file if one was given.
        if (StringUtils.isEmpty(configfile)) {
            boolean updateDefault = readConfirmation(
                    "Configuration file not specified. Update default configuration file - ../conf/bdt.config (y/n)?:");
            if (updateDefault) {
                configfile = "../conf/bdt.config";
            }
        }

        AbstractApplicationContext context = null;
        try {

            context = initializeContext();

            // The config is read through ConfigService rather than the config bean, and the
            // passwords are later written back to configfile, so an empty path means no config
            // prompts at all.
            if (StringUtils.isNotEmpty(configfile)) {
                ConfigService configService = context.getBean("configService", ConfigService.class);
                ConfigInfo config = configService.readConfig();

                // VAE PIN
                char[] pin = null;

                // NAE
                char[] naepwd = null;

                char[] mmUserPassword = null;
                char[] mmTrustStorePwd = null;
                char[] mmKeyStorePwd = null;
                char[] mmKeyPwd = null;

                // The VAE PIN prompt can appear twice when both getVae and a VaeConfig crypto
                // entry are set; the second answer replaces the first.
                if (config.getVae() != null) {
                    pin = readPassword(Messages.getString("USR-1001"));
                }

                // Only a JceConfig crypto entry leads to the NAE password and the data-protection
                // prompts; for a password-based data-protection config one password is asked, for
                // an SSL-based one three (trust store, key store and key).
                if (config.getCrypto() != null) {
                    if (config.getCrypto() instanceof VaeConfig) {
                        pin = readPassword(Messages.getString("USR-1001"));
                    } else if (config.getCrypto() instanceof JceConfig) {
                        naepwd = readPassword(Messages.getString("USR-1008", NAE));

                        if (config.getDataProtectionConfig() instanceof DataProtectionPasswordConfig) {
                            mmUserPassword = readPassword(Messages.getString("USR-1008", DATAPROTECTION));
                        } else if (config.getDataProtectionConfig() instanceof DataProtectionSslConfig) {
                            mmTrustStorePwd = readPassword(Messages.getString("USR-1003", DATAPROTECTION));
                            mmKeyStorePwd = readPassword(Messages.getString("USR-1004", DATAPROTECTION));
                            mmKeyPwd = readPassword(Messages.getString("USR-1005", DATAPROTECTION));
                        }
                    }
                }

                // VTS
                char[] vtsPassword = readPassword(Messages.getString("USR-1002"));

                // SSL
                char[] trustStorePwd = readPassword(Messages.getString("USR-1003", VTS));
                char[] keyStorePwd = readPassword(Messages.getString("USR-1004", VTS));
                char[] keyPwd = readPassword(Messages.getString("USR-1005", VTS));

                // Entries not prompted for stay null; readPassword also returns null when there is
                // no console, so every argument passed here may be null.
                configService.addPasswords(pin, naepwd, vtsPassword, trustStorePwd, keyStorePwd, keyPwd, mmUserPassword,
                        mmTrustStorePwd, mmKeyStorePwd, mmKeyPwd, configfile);
            }

            if (StringUtils.isNotEmpty(policyfile)) {
                PolicyInfo<AbstractDataInfo> policy = PolicyUtil.fromJsonFile(policyfile);
                PolicyService policyService = context.getBean("policyService", PolicyService.class);

                // Policy passwords default to empty arrays rather than null, so a non-JDBC source
                // or destination still passes a non-null value to addPasswords.
                char[] dsPwd = new char[0];
                char[] ddPwd = new char[0];

                if (policy.getDataSource() instanceof JdbcDataInfo) {
                    dsPwd = readPassword(Messages.getString("USR-1006"));
                }
                if (policy.getDataDestination() instanceof JdbcDataInfo) {
                    ddPwd = readPassword(Messages.getString("USR-1007"));
                }

                // The policy is always read from a JSON file here, even when -central set
                // policyfile to a server policy name.
                policyService.addPasswords(dsPwd, ddPwd, policy, policyfile);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            exitStatus = 1;
            return;
        } finally {
            closeContext(context);
            System.exit(exitStatus);
        }

    }

    /**
     * Resolves the policy from the file or the server, applies the hex-literal setting and the
     * optional transformation id, then calls TransformationService.transform with the skip,
     * restart and rollback flags. Any failure sets exit status 1, and the JVM always exits in
     * finally.
     */
    private void transform(String policyfile, boolean skipValidation, boolean restart, String transformationId,
            boolean centralConfigMode, boolean rollback) {

        if (restart) {
            logger.info("input option: -r --restart");
        } else if (rollback) {
            logger.info("input option: -rb --rollback");
        } else {
            logger.info("input option: -t --transform");
        }

        AbstractApplicationContext context = null;
        try {

            // An empty policy file or name is rejected before any context is built, so
            // closeContext in finally receives null and does nothing.
            if (StringUtils.isEmpty(policyfile)) {

                logger.error("Specify policy file path.");
                exitStatus = 1;
                help();

            } else {

                context = initializeContext();

                config = context.getBean("config", ConfigInfo.class);
                transformationService = context.getBean("transformationService", TransformationService.class);

                PolicyInfo<AbstractDataInfo> policy = null;
                // A server failure is logged with its cause and rethrown as a BDTException with a
                // short message, which the Throwable catch below logs again and turns into status
                // 1.
                if (centralConfigMode) {
                    try {
                        policy = getCentralConfig(policyfile, config);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw (new BDTException("Failed to get policy from server"));
                    }
                } else {
                    // Read json to policy object
                    policy = PolicyUtil.fromJsonFile(policyfile);
                }

                // getCentralConfig returns null for a VAE crypto config, so this also stops
                // central mode with VAE before the transformation starts.
                if (policy == null) {
                    throw (new BDTException("Failed to parse policy file."));
                }
                // StringUtil.enableHexLiteral is a static flag, so this policy setting applies to
                // everything that uses StringUtil for the rest of the run.
                StringUtil.enableHexLiteral = policy.isenableHexLiteral();

                // Rollback is checked against the policy before the id is replaced, so a policy
                // that is not in-place fails here no matter which id was given.
                if (rollback && !policy.isInPlaceUpdate()) {
                    throw (new BDTException("Rollback supported only for in-place transformation"));
                }

                // A given transformation id replaces the policy id.
                if (!MiscUtil.isEmpty(transformationId)) {
                    // For example, -r with an id hands the policy to the service under that id
                    // instead of the id stored in the policy file.
                    policy.setId(transformationId);
                }

                transformationService.transform(policy, skipValidation, restart, centralConfigMode, rollback);
            }

        } catch (ValidationException ve) {
            // A ValidationException sets exit status 1 and logs nothing here, unlike other
            // Throwables.
            exitStatus = 1;
            return;
        } catch (Throwable e) {
            exitStatus = 1;
            logger.error("Error occured. ", e);
            return;
        } finally {
            closeContext(context);
            System.exit(exitStatus);
        }
    }

    private void registerAndTransform(String regToken, String hostIP) {
        // TODO registerAndTransform
    }

    /**
     * Each call builds a new context from the classpath file bdt-cli.xml; each action method
     * builds one and closes it in its finally block.
     */
    private AbstractApplicationContext initializeContext() {
        return new ClassPathXmlApplicationContext("bdt-cli.xml");
    }

    /**
     * Null-safe because a failure before initializeContext returns leaves the local context
     * variable null.
     */
    private void closeContext(AbstractApplicationContext context) {
        if (context != null) {
            context.close();
        }
    }

    /**
     * Asks the server for the named protection profiles and converts them into a policy object. It
     * returns null instead of throwing when the crypto config is missing or is a VaeConfig, so
     * callers must handle a null policy.
     */
    private PolicyInfo<AbstractDataInfo> getCentralConfig(String policyName, ConfigInfo config) throws Exception {

        logger.info("input option: -central --central policy profile");

        AbstractCryptoInfo cryptoConfig = config.getCrypto();

        // Central mode needs a non-VAE crypto config; for example a JceConfig passes, while a null
        // crypto entry or a VaeConfig takes the else branch.
        if (cryptoConfig != null && !(cryptoConfig instanceof VaeConfig)) {

            MasterMindClient centralConfig = MasterMindClient.getCentralConfigObj(config.getDataProtectionConfig(),
                    config.getThreadCount());

            // The client is built from the data-protection settings and the configured thread
            // count, then the profiles fetched for policyName are mapped to a PolicyInfo.
            return centralConfig.getPolicyInfoObj(centralConfig.getProtectionProfiles(policyName));
        } else {
            logger.error("Central Config mode is not supported for vae crypto service");
            return null;
        }
    }

    /**
     * Validates the config always, and the policy only when one was given and could be loaded;
     * config and policy results are merged into one ValidatorResult, printed, and status 1 is set
     * when it holds errors.
     */
    private void validate(String policyfile, boolean centralConfigMode) {
        logger.info("input option: -v --validate");

        AbstractApplicationContext context = null;
        try {

            logger.info("validate config file");

            context = initializeContext();

            config = context.getBean("config", ConfigInfo.class);

            PolicyInfo<AbstractDataInfo> policy = null;
            boolean skipPolicyValidation = false;
            ValidatorResult result = null;
            // An empty policy file means no policy is loaded, so the config is validated for every
            // operation and policy validation is skipped with a warning.
            if (StringUtils.isNotEmpty(policyfile)) {

                // A server error does not abort validation: it is logged and only the policy part
                // is skipped, while the config is still checked.
                if (centralConfigMode) {
                    try {
                        policy = getCentralConfig(policyfile, config);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        skipPolicyValidation = true;
                    }
                } else {
                    // Read json to policy object;
                    policy = PolicyUtil.fromJsonFile(policyfile);
                }

            }
            ConfigValidator configValidator = new ConfigValidator();

            // The policy decides which parts of the config are checked; for example a policy with
            // only crypto operations passes true, false, false, so tokenization settings are not
            // required.
            if (policy != null) {
                result = configValidator.validate(config, PolicyUtil.hasCryptoOp(policy),
                        PolicyUtil.hasTokenizationOp(policy), PolicyUtil.hasDetokenizationOp(policy), centralConfigMode);
            } else {
                // Without a loaded policy all four flags are true, so the config is checked for
                // crypto, tokenization and detokenization, with central mode on.
                result = configValidator.validate(config, true, true, true, true);
            }

            // Falls back to the separate VAE entry when no crypto entry is set, so the policy
            // validator still receives the crypto service the config declares.
            AbstractCryptoInfo cryptoConfig = config.getCrypto();
            if (cryptoConfig == null && config.getVae() != null) {
                cryptoConfig = config.getVae();
            }

            // Policy validation needs both a policy argument and no earlier server failure;
            // otherwise only the config results are printed.
            if (StringUtils.isNotEmpty(policyfile) && !skipPolicyValidation) {
                PolicyValidator policyValidator = context.getBean(PolicyValidator.class);

                // auto fill fields
                PolicyUtil.autofillDestinationInfo(policy.getDataDestination(), policy.getDataSource());
                // Destination fields are auto-filled from the source before validation, so values
                // left blank in the destination are checked as filled rather than as missing.
                result.putAll(policyValidator.validate(policy, cryptoConfig, centralConfigMode));
            } else {
                logger.warn("Policy file not provided. Skipped policy file validation.");
            }

            MiscUtil.printValidationResult(result);

            // Errors turn into exit status 1 while warnings alone keep 0, so a script can test the
            // result of -v.
            if (result != null && result.hasErrors()) {
                exitStatus = 1;
            }

        } catch (Exception e) {
            logger.error("Validation failed.", e);
            exitStatus = 1;
            return;

        } finally {
            // The context is closed and the JVM exits on every path, including the return from the
            // catch block.
            closeContext(context);

            System.exit(exitStatus);
        }
    }

    /**
     * Reads a line without echoing it; when no console is attached, for example when input is
     * piped, it logs an error and returns null instead of prompting.
     */
    private char[] readPassword(String msg) {

        Console console = System.console();
        if (console == null) {
            logger.error("Couldn't get console instance to read input.");
            return null;
        }
        return console.readPassword(msg);
    }

    /**
     * Only a case-insensitive "y" counts as yes, so "Y" returns true while "yes", an empty line,
     * end of input or a missing console all return false.
     */
    private boolean readConfirmation(String msg) {

        Console console = System.console();
        if (console == null) {
            logger.error("Couldn't get console instance to read input.");
            return false;
        }
        String input = console.readLine(msg);
        if (input != null && input.equalsIgnoreCase("y")) {
            return true;
        }
        return false;
    }
}
